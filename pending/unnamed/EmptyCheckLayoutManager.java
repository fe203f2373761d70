package unnamed;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class EmptyCheckLayoutManager extends LinearLayoutManager {
    @Override
    public final void a(RecyclerView recyclerView, int positionStart, int itemCount) {
        super.a(recyclerView, positionStart, itemCount);
        // Runs after super has handled the change; if k() returns 0, throwUndeclared always
        // throws.
        if (k() == 0)
            ListActivity.throwUndeclared();
    }
}
