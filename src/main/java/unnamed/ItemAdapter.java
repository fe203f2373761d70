package unnamed;

import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's list adapters: a list of items, row click, long-press multi-select in an
 * ActionMode (or a single choice), and drag to reorder from a handle that calls startDrag.
 */
public abstract class ItemAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemClickListener<T> {
        void onItemClick(T item, int position);
    }

    public interface SelectionListener<T> {
        void onSelectionChanged();
    }

    public ArrayList<T> items = new ArrayList<>();

    /**
     * Selected rows by position.
     */
    public SparseArray<T> selectedItems = new SparseArray<>();

    /**
     * Selecting a row drops the one selected before.
     */
    public boolean singleSelect;

    public ItemClickListener<T> itemClickListener;

    private SelectionListener<T> selectionListener;
    private boolean singleChoice;
    private boolean selectionEnabled = true;
    private RecyclerView recyclerView;
    private ActionMode.Callback actionModeCallback;
    private ActionMode actionMode;
    private boolean dragging;

    final ItemTouchHelper.Callback dragRules = new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder holder) {
            // No drags while rows are being selected.
            return ((ItemHolder) holder).canDrag() && actionMode == null ? makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) : 0;
        }

        @Override
        public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
            // Only the target is checked here. The dragged row was already checked by
            // getMovementFlags.
            if (!((ItemHolder) to).canDrag())
                return false;
            // The helper calls onMove once per row passed, so each call swaps neighbours and keeps
            // adapter positions in step.
            moveItem(from.getAdapterPosition(), to.getAdapterPosition());
            return true;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState) {
            super.onSelectedChanged(holder, actionState);
            // Any other state clears the flag, including idle after a drop.
            dragging = actionState == ItemTouchHelper.ACTION_STATE_DRAG;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Long press selects; drags start from the row's handle.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
        }
    };
    /**
     * This must stay after dragRules, because field initializers run in order and dragRules is
     * only set once its initializer has run.
     */
    private final ItemTouchHelper touchHelper = new ItemTouchHelper(dragRules);

    protected abstract ItemHolder createHolder(ViewGroup parent);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemHolder itemHolder = (ItemHolder) holder;
        itemHolder.item = items.get(position);
        // The activated state is what marks a selected row on screen.
        itemHolder.itemView.setActivated(selectedItems.get(position) != null);
        itemHolder.bind();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public ArrayList<T> getItems() {
        return items;
    }

    /**
     * The adapter works on the given ArrayList itself, so its owner sees the rows added, moved or
     * removed here; another list is copied, and null empties the adapter. The selection is dropped.
     */
    public void setItems(List<T> list) {
        if (list instanceof ArrayList)
            items = (ArrayList<T>) list;
        else
            items = (list != null) ? new ArrayList<>(list) : new ArrayList<T>();
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void addItem(T item) {
        items.add(item);
        // The new item sits at the last index, so only that row is reported as inserted.
        notifyItemInserted(items.size() - 1);
    }

    public void setItem(int position, T item) {
        items.set(position, item);
        notifyItemChanged(position);
    }

    void moveItem(int from, int to) {
        // The remove shifts later items down before the add. For [a,b,c], moveItem(0,2) gives
        // [b,c,a].
        items.add(to, items.remove(from));
        notifyItemMoved(from, to);
    }

    /**
     * Attaches the drag helper to the list.
     */
    public void attachTo(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        touchHelper.attachToRecyclerView(recyclerView);
    }

    public void startDrag(ItemHolder holder) {
        touchHelper.startDrag(holder);
    }

    public boolean isDragging() {
        return dragging;
    }

    /**
     * A long press on a row then starts the given action mode with that row selected.
     */
    public void setActionModeCallback(RecyclerView recyclerView, ActionMode.Callback callback) {
        this.recyclerView = recyclerView;
        this.actionModeCallback = callback;
    }

    /**
     * A click selects its row alone (and still reaches the click listener).
     */
    public void enableSingleChoice() {
        singleChoice = true;
        singleSelect = true;
    }

    public void setSelectionEnabled(boolean enabled) {
        selectionEnabled = enabled;
        // Turning selection off also ends an open action mode.
        if (!enabled && actionMode != null)
            actionMode.finish();
    }

    public void setSelectionListener(SelectionListener<T> listener) {
        selectionListener = listener;
    }

    public boolean isSelectionMode() {
        return actionMode != null;
    }

    public boolean isEmptySelection() {
        return selectedItems.size() == 0;
    }

    public void setItemChecked(int position, boolean checked) {
        // If the state does not change, the row is not redrawn and the listener is not called.
        if (checked == (selectedItems.get(position) != null))
            return;
        if (checked) {
            if (singleSelect)
                clearSelectionQuietly();
            selectedItems.put(position, items.get(position));
        } else {
            selectedItems.remove(position);
        }
        notifyItemChanged(position);
        selectionChanged();
    }

    public void toggleSelection(int position) {
        setItemChecked(position, selectedItems.get(position) == null);
    }

    public void selectAll() {
        // Select-all is ignored in single-select mode.
        if (singleSelect)
            return;
        for (int i = 0; i < items.size(); i++)
            selectedItems.put(i, items.get(i));
        notifyDataSetChanged();
        selectionChanged();
    }

    public void clearSelection() {
        clearSelectionQuietly();
        selectionChanged();
    }

    /**
     * Removes the selected rows and ends the action mode.
     */
    public void removeSelected() {
        // Keys come in ascending order, so walking backwards removes higher positions first and
        // the lower ones stay valid. With rows [a,b,c,d] and 1 and 3 selected, removing 3 and then
        // 1 leaves [a,c].
        for (int i = selectedItems.size() - 1; i >= 0; i--) {
            int position = selectedItems.keyAt(i);
            items.remove(position);
            notifyItemRemoved(position);
        }
        clearSelection();
        if (actionMode != null)
            actionMode.finish();
    }

    private void clearSelectionQuietly() {
        for (int i = 0; i < selectedItems.size(); i++)
            notifyItemChanged(selectedItems.keyAt(i));
        selectedItems.clear();
    }

    private void selectionChanged() {
        if (selectionListener != null)
            selectionListener.onSelectionChanged();
        // The action mode ends with its last selected row.
        if (actionMode != null && selectedItems.size() == 0)
            actionMode.finish();
    }

    void onItemClicked(int position) {
        // In the action mode, a click only toggles its row and does not reach the click listener.
        if (actionMode != null) {
            toggleSelection(position);
            return;
        }
        if (singleChoice && selectionEnabled)
            setItemChecked(position, true);
        if (itemClickListener != null)
            itemClickListener.onItemClick(items.get(position), position);
    }

    boolean onItemLongClicked(int position) {
        // Returning false leaves the long press unconsumed.
        if (actionModeCallback == null || !selectionEnabled || recyclerView == null)
            return false;
        if (actionMode == null) {
            actionMode = recyclerView.startActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return actionModeCallback.onCreateActionMode(mode, menu);
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return actionModeCallback.onPrepareActionMode(mode, menu);
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return actionModeCallback.onActionItemClicked(mode, item);
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // The field is cleared before clearSelection, so selectionChanged does not
                    // finish the mode that is already ending.
                    actionMode = null;
                    actionModeCallback.onDestroyActionMode(mode);
                    clearSelection();
                    // Rows may look different in the mode (isSelectionMode).
                    notifyDataSetChanged();
                }
            });
            // startActionMode can return null when no mode is started. In that case the long press
            // is not consumed and nothing is selected.
            if (actionMode == null)
                return false;
            notifyDataSetChanged();
        }
        // The long-pressed row becomes the first selected row.
        toggleSelection(position);
        return true;
    }

    public abstract class ItemHolder extends RecyclerView.ViewHolder {

        T item;

        public ItemHolder(View view) {
            super(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // A row without an adapter position, such as one being removed, ignores the
                    // click.
                    if (position != RecyclerView.NO_POSITION)
                        onItemClicked(position);
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = getAdapterPosition();
                    return position != RecyclerView.NO_POSITION && onItemLongClicked(position);
                }
            });
        }

        public T getItem() {
            return item;
        }

        /**
         * Shows getItem() in the row's views.
         */
        public abstract void bind();

        /**
         * Rows that can't be dragged also can't be dropped on.
         */
        public boolean canDrag() {
            return true;
        }
    }
}
