/*
 * When a view is clicked, inserts a captured item into an ItemAdapter's list at a fixed position
 * and tells the adapter about that one inserted row.
 */
package unnamed;

import android.view.View;

final class InsertOnClickListener implements View.OnClickListener {

    final ItemAdapter adapter;
    final Object item;
    final int position;

    InsertOnClickListener(ItemAdapter adapter, Object item, int position) {
        this.adapter = adapter;
        this.item = item;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        this.adapter.items.add(this.position, this.item);
        this.adapter.notifyItemInserted(this.position);
    }
}
