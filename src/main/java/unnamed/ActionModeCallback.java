/*
 * Runs the contextual action mode for the certificate list. It puts up a menu with a remove action
 * and hides the add button while the mode is open. The button is shown again when the mode ends.
 */
package unnamed;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

public final class ActionModeCallback implements ActionMode.Callback {
    final CertificateListFragment fragment;

    @Override
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Only the remove item is handled. It deletes the adapter's selected rows and then
        // finishes the mode, which leads to onDestroyActionMode restoring the button.
        if (item.getItemId() != R.id.action_remove) {
            return false;
        }
        CertificateListFragment.getAdapter(this.fragment).removeSelected();
        mode.finish();
        return true;
    }

    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.action_mode_delete, menu);
        CertificateListFragment.hideFab(this.fragment);
        return true;
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode) {
        CertificateListFragment.showFab(this.fragment);
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    ActionModeCallback(CertificateListFragment certificateListFragment) {
        super();
        this.fragment = certificateListFragment;
    }
}
