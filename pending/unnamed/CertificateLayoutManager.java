package unnamed;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class CertificateLayoutManager extends LinearLayoutManager {
    final CertificateListFragment fragment;

    @Override
    public final void a(RecyclerView recyclerView, int direction, int state) {
        super.a(recyclerView, direction, state);
        // When the scroll state becomes 0 (idle), the add button is shown again.
        if (this.k() == 0) CertificateListFragment.showFab(this.fragment);
    }

    public CertificateLayoutManager(CertificateListFragment certificateListFragment) {
        super();
        this.fragment = certificateListFragment;
    }
}
