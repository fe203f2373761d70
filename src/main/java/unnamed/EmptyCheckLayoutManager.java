/*
 * LinearLayoutManager built from only a context, so it uses its default vertical layout. After
 * items are removed, it passes control to ListActivity.throwUndeclared whenever position 0 is the
 * first visible item.
 */
package unnamed;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class EmptyCheckLayoutManager extends LinearLayoutManager {
    public EmptyCheckLayoutManager(Context context) {
        super(context);
    }

    @Override
    public final void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
        super.onItemsRemoved(recyclerView, positionStart, itemCount);
        // Runs after super has handled the change; if findFirstVisibleItemPosition() returns 0,
        // throwUndeclared always throws.
        if (findFirstVisibleItemPosition() == 0)
            ListActivity.throwUndeclared();
    }
}
