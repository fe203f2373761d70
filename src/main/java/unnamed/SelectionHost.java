/*
 * Declares activation, validation, reload and commit calls that ItemListFragment implements for
 * its connection list.
 */
package unnamed;

public abstract interface SelectionHost {
    public abstract void setActive(boolean active);

    public abstract boolean isActive();

    public abstract boolean confirmDelete();

    public abstract void loadItems();

    public abstract void commitSelection();
}
