/*
 * Backs a chat RecyclerView with an in-memory list of MsgEntity, choosing a sent-text or
 * received-text holder for each row from the entity's type code. Callers prepend history with
 * addMessages and append new messages with addMessage, and each change calls notifyDataSetChanged,
 * so every visible row is rebound. The click listener given to the constructor goes only to
 * received-text holders. The OnRecyclerViewListener is handed to holders when they are created, so
 * holders made before setOnRecyclerViewListener runs get whatever value the field held then.
 */
package svs.meeting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import svs.meeting.data.MsgEntity;

public class ServerChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int TYPE_RECEIVER_TXT = 0; //接收到的文本
    private final int TYPE_SEND_TXT = 1;//发送的文本
    private final int TYPE_SEND_IMAGE = 2;//发送的图片
    private final int TYPE_RECEIVER_IMAGE = 3;//接收到的图片
    private final int TYPE_SEND_LOCATION = 4;//发送的地理位置
    private final int TYPE_RECEIVER_LOCATION = 5;//接收到的地理位置
    private final int TYPE_SEND_VOICE = 6;//发送的语音
    private final int TYPE_RECEIVER_VOICE = 7;//接收到的语音
    private final int TYPE_SEND_VIDEO = 8;//发送的视频
    private final int TYPE_RECEIVER_VIDEO = 9;//接收到于的视频
    private final int TYPE_AGREE = 10;

    /**
     * 10 * 60 * 1000 milliseconds is 600000 ms, or ten minutes.
     */
    private final long TIME_INTERVAL = 10 * 60 * 1000;

    private List<MsgEntity> msgs = new ArrayList<>();
    private String currentUid = "";

    private OnRecyclerViewListener onRecyclerViewListener;
    private View.OnClickListener listener;

    public ServerChatAdapter( Context ctx ,View.OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * 根据时间找索引
     *
     * @param time
     * @return 索引，找不到时为 -1
     */
    public int findPosition( String time) {
        // Scans from the last entry backwards, so when several messages share the same time string
        // the highest index is returned.
        for (int i = getCount() - 1; i >= 0; i--) {
            if (time.equals(getItem(i).getMsg_time())) {
                return i;
            }
        }
        return -1;
    }
    /**
     * 根据主键找索引
     *
     * @param id
     * @return 索引，找不到时为 -1
     */
    public int findPosition( long id) {
        // Searches from the last entry backwards, like the time lookup, comparing each row's
        // getItemId(i) with the given id.
        for (int i = getCount() - 1; i >= 0; i--) {
            if (getItemId(i) == id) {
                return i;
            }
        }
        return -1;
    }


    public int getCount() {
        return msgs == null ? 0 : msgs.size();
    }


    public void addMessages(List<MsgEntity> messages) {
        // Inserts the batch at index 0 in its given order, so older history loaded later sits
        // above the messages already shown.
        msgs.addAll(0, messages);
        notifyDataSetChanged();
    }

    public void addMessage(MsgEntity message) {
        // Appends the single message at the end of the list.
        msgs.addAll(Arrays.asList(message));
        notifyDataSetChanged();
    }

    public MsgEntity getItem( int position) {
        // A position at or past the end yields null instead of an exception.
        if (msgs == null || position >= msgs.size())
            return null;
        return msgs.get(position);
    }


    public void remove( int position) {
        msgs.remove(position);
        notifyDataSetChanged();
    }

    public MsgEntity getFirstMessage() {
        if(msgs != null && msgs.size() > 0) {
            return msgs.get(0);
        }
        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Entity type 1 maps to TYPE_SEND_TXT and type 2 to TYPE_RECEIVER_TXT in getItemViewType,
        // and only these two view types build a holder here.
        if (viewType == TYPE_SEND_TXT) {
            holder = new SendTextHolder(parent.getContext(), parent, onRecyclerViewListener);
        }else if (viewType == TYPE_RECEIVER_TXT) {
            holder = new ServerChatReceiverHolder(parent.getContext(), parent, onRecyclerViewListener,this.listener);
        }
        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((BaseViewHolder)holder).bindData(msgs.get(position));
        if(holder instanceof SendTextHolder){
            ((SendTextHolder)holder).showTime(shouldShowTime(position));
        }
    }

    private boolean shouldShowTime(int position){
        // Returns true for every position, so sent messages always show their time.
        if(position == 0){
            return true;
        }
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        MsgEntity msgEntity = msgs.get(position);
        int type = -1;
        // Example: an entity with type 2 yields TYPE_RECEIVER_TXT, which is 0; any type code other
        // than 1 or 2 leaves -1.
        switch (msgEntity.getType()) {
            case 1:
                type=TYPE_SEND_TXT;
                break;
            case 2:
                type = TYPE_RECEIVER_TXT;
                break;
        }
        return type;
    }

    @Override
    public int getItemCount() {
        return msgs.size();
    }

    public void setOnRecyclerViewListener( OnRecyclerViewListener onRecyclerViewListener) {
        this.onRecyclerViewListener = onRecyclerViewListener;
    }
}
