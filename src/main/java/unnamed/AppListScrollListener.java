/*
 * Hides the fragment's add controls while the app list scrolls down and shows them again on scroll
 * up, only outside selection mode. Moves of 2 pixels or less either way change nothing.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

public final class AppListScrollListener extends RecyclerView.OnScrollListener {
    final GlobalAppFilterFragment fragment;

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        boolean selecting = GlobalAppFilterFragment.getAdapter(this.fragment).isSelectionMode();
        if (!selecting) {
            // For example, dy = 3 hides the controls, dy = -3 shows them, and dy = 2 leaves them
            // as they are.
            if (dy > 2) {
                GlobalAppFilterFragment.hideActions(this.fragment);
            } else if (dy < -2) {
                GlobalAppFilterFragment.showActions(this.fragment);
            }
        }

    }

    AppListScrollListener(GlobalAppFilterFragment fragment) {
        this.fragment = fragment;
    }
}
