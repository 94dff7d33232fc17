package svs.meeting.activity.external2;

import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Makes a RecyclerView page through its items one whole item at a time: a drag or fling settles on
 * one item, and the listener hears that item's index when it comes to rest on a new one.
 */
public class PagingScrollHelper {

    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private onPageChangeListener listener;
    private int page = 0;

    public interface onPageChangeListener {
        void onPageChange(int index);
    }

    public void setUpRecycleView(RecyclerView recyclerView) {
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return;
                }
                View view = snapHelper.findSnapView(rv.getLayoutManager());
                int index = view == null ? RecyclerView.NO_POSITION : rv.getChildAdapterPosition(view);
                if (index != RecyclerView.NO_POSITION && index != page) {
                    page = index;
                    if (listener != null) {
                        listener.onPageChange(index);
                    }
                }
            }
        });
    }

    public void setOnPageChangeListener(onPageChangeListener listener) {
        this.listener = listener;
    }
}
