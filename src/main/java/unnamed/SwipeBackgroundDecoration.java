/*
 * Draws a background and an icon in the strip that an item uncovers while an ItemTouchHelper
 * swipes it sideways, then hands over to the base onChildDraw, which moves the item. The
 * background covers exactly the swiped distance from the edge the item moves away from. The icon
 * sits a fixed margin from that edge and is centred vertically. Subclasses supply the rest of the
 * callback.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public abstract class SwipeBackgroundDecoration extends ItemTouchHelper.Callback {

    private Drawable background;
    private Drawable icon;
    private int iconMargin;

    protected SwipeBackgroundDecoration(Drawable _background, Drawable _icon, float _iconMargin) {
        this.background = _background;
        this.icon = _icon;
        // The margin is cut to whole pixels.
        this.iconMargin = (int)_iconMargin;
    }

    @Override
    public final void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        int itemHeight = itemView.getBottom() - itemView.getTop();

        // nothing to draw for view holders without a position or without horizontal offset
        if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION || dX == 0) {
            return;
        }

        int itemLeft = itemView.getLeft();
        int itemRight = itemView.getRight();
        int itemTop = itemView.getTop();
        int itemBottom = itemView.getBottom();

        int iconWidth = this.icon.getIntrinsicWidth();
        int iconHeight = this.icon.getIntrinsicHeight();

        // Centres the icon vertically: in a 100 px item, a 48 px icon starts 26 px below the top.
        int iconTop = itemTop + (itemHeight - iconHeight) / 2;
        int iconBottom = iconTop + iconHeight;

        int iconLeft, iconRight;

        // Negative dX is a swipe to the left: with itemRight 1000 and dX -300 the background
        // covers 700..1000, and a 48 px icon with a 16 px margin spans 936..984.
        if (dX < 0) {
            iconRight = itemRight - this.iconMargin;
            iconLeft = iconRight - iconWidth;
            this.background.setBounds(itemRight + (int) dX, itemTop, itemRight, itemBottom);
        } else {
            // On a right swipe the icon starts iconMargin from the left edge, so iconRight is that
            // start plus the icon width.
            iconRight = itemLeft + iconWidth + this.iconMargin;
            // dX is positive here, so the background ends dX pixels to the right of the left edge.
            this.background.setBounds(itemLeft, itemTop, itemLeft + (int) dX, itemBottom);
            iconLeft = itemLeft + this.iconMargin;
        }

        this.background.draw(canvas);

        this.icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
        this.icon.draw(canvas);

        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
