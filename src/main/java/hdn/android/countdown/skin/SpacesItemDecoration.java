/*
 * Spaces the items of a horizontal list: every item gets the full spacing below it and half the
 * spacing on each inner edge. Neighbours end up a full spacing apart, while the first item's left
 * edge and the last item's right edge stay flush.
 */
package hdn.android.countdown.skin;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;
    private final int itemCount;

    public SpacesItemDecoration(int space, int itemCount) {

        this.spacing = space;
        this.itemCount = itemCount;
    }


    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = spacing;

        // The last item is found with the count given at construction, so it must match the
        // adapter; spacing 50 with 4 items gives item 0 left 0/right 25, items 1 and 2 25/25, and
        // item 3 25/0.
        if (parent.getChildLayoutPosition(view) == itemCount - 1) {
            outRect.right = 0;
        } else {
            outRect.right = spacing / 2;
        }

        if (parent.getChildLayoutPosition(view) == 0) {
            outRect.left = 0;
        } else {
            outRect.left = spacing / 2;
        }
    }
}
