/*
 * A LinearLayoutManager that, after items are removed from the app list, shows the fragment's add
 * controls again when the first row is visible. Add controls that scrolling down had hidden come
 * back once the shortened list shows its top.
 */
package unnamed;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class ScrollLayoutManager extends LinearLayoutManager {

    @Override
    public final void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
        // The base handling runs first so the visible positions checked next reflect the removal.
        super.onItemsRemoved(recyclerView, positionStart, itemCount);
        if (this.findFirstVisibleItemPosition() == 0) {
            GlobalAppFilterFragment.showActions(this.fragment);
        }

    }

    public ScrollLayoutManager(GlobalAppFilterFragment fragment) {
        super(fragment.getContext());
        this.fragment = fragment;
    }

    final GlobalAppFilterFragment fragment;
}
