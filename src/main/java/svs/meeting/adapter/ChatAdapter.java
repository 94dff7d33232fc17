package svs.meeting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import svs.meeting.data.MsgEntity;

/**
 * Chat between attendees: message type 1 (sent by this terminal) as a sent row, type 2 (received)
 * as a received row.
 */
public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int TYPE_RECEIVER_TXT = 0;
    private final int TYPE_SEND_TXT = 1;

    private final Context context;
    private final List<MsgEntity> msgs = new ArrayList<>();
    private OnRecyclerViewListener onRecyclerViewListener;

    public ChatAdapter(Context context) {
        this.context = context;
    }

    /** A batch (the stored history) goes in front of the messages already shown. */
    public void addMessages(List<MsgEntity> messages) {
        msgs.addAll(0, messages);
        notifyDataSetChanged();
    }

    public void addMessage(MsgEntity message) {
        msgs.add(message);
        notifyItemInserted(msgs.size() - 1);
    }

    public MsgEntity getItem(int position) {
        return position >= 0 && position < msgs.size() ? msgs.get(position) : null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_SEND_TXT) {
            return new SendTextHolder(context, parent, onRecyclerViewListener);
        }
        return new ReceiveTextHolder(context, parent, onRecyclerViewListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((BaseViewHolder) holder).bindData(msgs.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        return msgs.get(position).getType() == 1 ? TYPE_SEND_TXT : TYPE_RECEIVER_TXT;
    }

    @Override
    public int getItemCount() {
        return msgs.size();
    }

    /** Holders get the listener when they are created, so set it before rows are built. */
    public void setOnRecyclerViewListener(OnRecyclerViewListener onRecyclerViewListener) {
        this.onRecyclerViewListener = onRecyclerViewListener;
    }
}
