package unnamed;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class CertificateLayoutManager extends LinearLayoutManager {
    final CertificateListFragment fragment;

    @Override
    public final void onItemsRemoved(RecyclerView recyclerView, int direction, int state) {
        super.onItemsRemoved(recyclerView, direction, state);
        // When removed items leave the first item in view, the add button is shown again.
        if (this.findFirstVisibleItemPosition() == 0) CertificateListFragment.showFab(this.fragment);
    }

    public CertificateLayoutManager(CertificateListFragment certificateListFragment) {
        super(certificateListFragment.getContext());
        this.fragment = certificateListFragment;
    }
}
