/*
 * Draws one-pixel light grey dividers for a RecyclerView: getItemOffsets reserves one pixel after
 * each item, below it or to its right, and onDraw paints a rectangle into that gap for every
 * attached child. Both methods branch on the same orientation value, so the reserved space and the
 * drawn line always match.
 */
package svs.meeting.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A one-pixel grey line between the rows of a list: under each row for HORIZONTAL (lines that run
 * across), beside each item for VERTICAL.
 */
public class RecycleViewDivider extends RecyclerView.ItemDecoration {
    private final int orientation;
    private final Paint paint = new Paint();

    public RecycleViewDivider(Context context, int orientation) {
        this.orientation = orientation;
        paint.setColor(Color.LTGRAY);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // HORIZONTAL reserves the bottom pixel; any other value, VERTICAL included, reserves the
        // right pixel.
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            outRect.set(0, 0, 0, 1);
        } else {
            outRect.set(0, 0, 1, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (orientation == LinearLayoutManager.HORIZONTAL) {
                // The line spans the parent's width inside its padding, one pixel tall from
                // child.getBottom(): a child ending at y=120 gets the strip from 120 to 121.
                c.drawRect(parent.getPaddingLeft(), child.getBottom(), parent.getWidth() - parent.getPaddingRight(),
                        child.getBottom() + 1, paint);
            } else {
                c.drawRect(child.getRight(), parent.getPaddingTop(), child.getRight() + 1,
                        parent.getHeight() - parent.getPaddingBottom(), paint);
            }
        }
    }
}
