/*
 * Runs the contextual delete mode of the app list in GlobalAppFilterFragment. Entering the mode
 * inflates the delete menu and hides the add controls. The remove item deletes the adapter's
 * selected entries and closes the mode. Leaving the mode, by that close or otherwise, asks the
 * fragment to show the add controls again.
 */
package unnamed;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

public final class AppListActionModeCallback implements ActionMode.Callback {
    final GlobalAppFilterFragment fragment;

    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.action_mode_delete, menu);
        GlobalAppFilterFragment.hideActions(this.fragment);
        return true;
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework that the menu was not changed, so it is not
        // refreshed.
        return false;
    }

    @Override
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() != R.id.action_remove) {
            return false;
        } else {
            GlobalAppFilterFragment.getAdapter(this.fragment).removeSelected();
            mode.finish();
            return true;
        }
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode) {
        GlobalAppFilterFragment.showActions(this.fragment);
    }

    AppListActionModeCallback(GlobalAppFilterFragment fragment) {
        this.fragment = fragment;
    }
}
