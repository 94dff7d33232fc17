// Stand-in for the flexbox library (com.google.android.flexbox) for the support library:
// a RecyclerView layout manager that wraps its items into rows, spaces each row's items around
// (JustifyContent.SPACE_AROUND) and centres them vertically in the row (AlignItems.CENTER).
// Only the members this app calls, and only the one arrangement it asks for; scrolling is vertical.
package com.google.android.flexbox;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class FlexboxLayoutManager extends RecyclerView.LayoutManager {
    private int scrollY, contentHeight;

    public FlexboxLayoutManager(Context context) {
    }

    public void setFlexDirection(int flexDirection) {
        requestLayout();
    }

    public void setFlexWrap(int flexWrap) {
        requestLayout();
    }

    public void setAlignItems(int alignItems) {
        requestLayout();
    }

    public void setJustifyContent(int justifyContent) {
        requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        List<View> row = new ArrayList<>();
        int rowWidth = 0, top = getPaddingTop();
        for (int i = 0; i < state.getItemCount(); i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int w = getDecoratedMeasuredWidth(child);
            if (!row.isEmpty() && rowWidth + w > width) {
                top += layoutRow(row, rowWidth, width, top);
                row.clear();
                rowWidth = 0;
            }
            row.add(child);
            rowWidth += w;
        }
        if (!row.isEmpty()) {
            top += layoutRow(row, rowWidth, width, top);
        }
        contentHeight = top + getPaddingBottom();
        scrollY = Math.max(0, Math.min(scrollY, contentHeight - getHeight()));
        offsetChildrenVertical(-scrollY);
    }

    /** Places one row: free space shared around each item, items centred on the row's height. */
    private int layoutRow(List<View> row, int rowWidth, int width, int top) {
        int height = 0;
        for (View v : row) {
            height = Math.max(height, getDecoratedMeasuredHeight(v));
        }
        float gap = Math.max(0, width - rowWidth) / (float) row.size();
        float left = getPaddingLeft() + gap / 2;
        for (View v : row) {
            int w = getDecoratedMeasuredWidth(v), h = getDecoratedMeasuredHeight(v);
            int t = top + (height - h) / 2;
            layoutDecorated(v, (int) left, t, (int) left + w, t + h);
            left += w + gap;
        }
        return height;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int max = Math.max(0, contentHeight - getHeight());
        int delta = Math.max(-scrollY, Math.min(dy, max - scrollY));
        scrollY += delta;
        offsetChildrenVertical(-delta);
        return delta;
    }
}
