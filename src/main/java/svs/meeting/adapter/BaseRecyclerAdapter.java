/*
 * Copies the starting rows into its own list, so later changes to the collection passed in are not
 * seen until bindDatas. The IMutlipleItem picks each row's view type from its position and data,
 * and then the layout for that type; onCreateViewHolder inflates that layout and stores its id in
 * the holder. A click reads the holder's position when the click happens, so a row that moved
 * since it was bound still reports its current index.
 */
package svs.meeting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import svs.meeting.widgets.IMutlipleItem;

/**
 * List adapter whose rows take the layout the IMutlipleItem gives their kind; subclasses fill a
 * row in bindView. Row clicks go to the OnRecyclerViewListener with the row's position.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseRecyclerHolder> {

    protected final Context context;
    protected final IMutlipleItem<T> mutlipleItem;
    /**
     * Owned by the adapter and never replaced. getDatas hands out this same list, so edits made
     * through it change the rows, but they are drawn only after a notify call such as bindDatas.
     */
    protected final List<T> lists = new ArrayList<>();
    private OnRecyclerViewListener onRecyclerViewListener;

    public BaseRecyclerAdapter(Context context, IMutlipleItem<T> mutlipleItem, Collection<T> datas) {
        this.context = context;
        this.mutlipleItem = mutlipleItem;
        if (datas != null) {
            lists.addAll(datas);
        }
    }

    public abstract void bindView(BaseRecyclerHolder holder, T t, int position);

    public List<T> getDatas() {
        return lists;
    }

    /** Replaces the rows by datas (which may be the list getDatas() returned). */
    public void bindDatas(List<T> datas) {
        // When datas is this list, clearing it first would empty it before addAll could read it
        // and leave no rows, so the copy is skipped and the rows are only redrawn. Null clears all
        // rows.
        if (datas != lists) {
            lists.clear();
            if (datas != null) {
                lists.addAll(datas);
            }
        }
        notifyDataSetChanged();
    }

    public void setOnRecyclerViewListener(OnRecyclerViewListener onRecyclerViewListener) {
        this.onRecyclerViewListener = onRecyclerViewListener;
    }

    @Override
    public int getItemViewType(int position) {
        return mutlipleItem.getItemViewType(position, lists.get(position));
    }

    @Override
    public BaseRecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = mutlipleItem.getItemLayoutId(viewType);
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        final BaseRecyclerHolder holder = new BaseRecyclerHolder(view, layoutId);
        view.setOnClickListener(v -> {
            // NO_POSITION while the row is being removed or before layout catches up with an
            // update; such clicks are dropped.
            int position = holder.getAdapterPosition();
            if (onRecyclerViewListener != null && position != RecyclerView.NO_POSITION) {
                onRecyclerViewListener.onItemClick(position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseRecyclerHolder holder, int position) {
        bindView(holder, lists.get(position), position);
    }

    @Override
    public int getItemCount() {
        return lists.size();
    }
}
