/*
 * The constructor inflates the layout without attaching it to root, because RecyclerView attaches
 * rows itself. The subclass's view fields are set during construction, before bindData ever runs.
 * The listener may be null: then clicks do nothing and long clicks are not consumed.
 */
package svs.meeting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

/**
 * Row of a chat list: inflates its layout, binds the subclass's views through its _ViewBinding,
 * and reports clicks and long clicks on the row to the OnRecyclerViewListener.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    protected Context context;
    protected OnRecyclerViewListener onRecyclerViewListener;

    public BaseViewHolder(Context context, ViewGroup root, int layoutRes, OnRecyclerViewListener listener) {
        super(LayoutInflater.from(context).inflate(layoutRes, root, false));
        this.context = context;
        this.onRecyclerViewListener = listener;
        // Must run after super, since itemView exists only from then on. The binding is looked up
        // for the runtime class, so each subclass needs its own.
        ButterKnife.bind(this, itemView);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    public Context getContext() {
        return context;
    }

    public abstract void bindData(Object o);

    @Override
    public void onClick(View v) {
        if (onRecyclerViewListener != null) {
            onRecyclerViewListener.onItemClick(getAdapterPosition());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns false when there is no listener, so the long press is not consumed and falls
        // through.
        return onRecyclerViewListener != null && onRecyclerViewListener.onItemLongClick(getAdapterPosition());
    }
}
