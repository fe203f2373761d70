/*
 * Hides the add button while scrolling down and shows it while scrolling up, except in selection
 * mode.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

public final class ScrollListener extends RecyclerView.OnScrollListener {
    final CertificateListFragment fragment;

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (CertificateListFragment.getAdapter(this.fragment).isSelectionMode()) return;
        // Only moves beyond 2 pixels count: dy 5 hides the button, dy -5 shows it, and dy 1
        // changes nothing.
        if (dy > 2) {
            CertificateListFragment.hideFab(this.fragment);
        } else if (dy < -2) {
            CertificateListFragment.showFab(this.fragment);
        }
    }

    ScrollListener(CertificateListFragment certificateListFragment) {
        super();
        this.fragment = certificateListFragment;
    }
}
