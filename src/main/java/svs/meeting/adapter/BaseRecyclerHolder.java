/*
 * getView caches each id's view in a SparseArray, so a recycled row searches its view tree once
 * per id instead of on every bind. The setters return the holder, so calls can be chained in
 * bindView. layoutId tells bindView which of the adapter's layouts this row carries.
 */
package svs.meeting.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

/**
 * Row of a BaseRecyclerAdapter: remembers the layout it was inflated from and finds its views by id.
 */
public class BaseRecyclerHolder extends RecyclerView.ViewHolder {

    public final int layoutId;
    private final SparseArray<View> views = new SparseArray<>();

    public BaseRecyclerHolder(View itemView, int layoutId) {
        super(itemView);
        this.layoutId = layoutId;
    }

    private View getView(int viewId) {
        View view = views.get(viewId);
        // An id missing from the layout gives null, which SparseArray.get also returns for a miss,
        // so such an id is searched again each time.
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return view;
    }

    public BaseRecyclerHolder setText(int viewId, String text) {
        ((TextView) getView(viewId)).setText(text);
        return this;
    }

    /** visibility: View.VISIBLE, View.INVISIBLE or View.GONE. */
    public BaseRecyclerHolder setVisible(int viewId, int visibility) {
        getView(viewId).setVisibility(visibility);
        return this;
    }

    public BaseRecyclerHolder setBackGroundColor(int viewId, int color) {
        getView(viewId).setBackgroundColor(color);
        return this;
    }
}
