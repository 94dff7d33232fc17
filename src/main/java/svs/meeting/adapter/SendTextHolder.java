/*
 * Chat row holder for messages the local user sent. bindData fills the text and time from a
 * MsgEntity and draws an avatar bitmap from the text "我" through AvatarUtil. Taps and long presses
 * on the message bubble report the holder's adapter position to the listener given at
 * construction, and showTime lets the owning adapter hide the timestamp.
 */
package svs.meeting.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import svs.meeting.app.R;
import svs.meeting.data.MsgEntity;
import svs.meeting.util.AvatarUtil;

public class SendTextHolder extends BaseViewHolder implements View.OnClickListener, View.OnLongClickListener {
    protected ImageView iv_avatar;
    protected TextView tv_message;
    protected TextView tv_time;
    SendTextHolder(Context context, ViewGroup root, OnRecyclerViewListener onRecyclerViewListener) {
        super(context, root, R.layout.item_chat_sent_message, onRecyclerViewListener);

    }

    @Override
    public void bindData(Object o) {
        // The cast assumes the adapter passes a MsgEntity; any other type throws
        // ClassCastException.
        MsgEntity entity = (MsgEntity) o;
        tv_message.setText(entity.getMsg());
        tv_time.setText(entity.getMsg_time());

        // The avatar bitmap is rebuilt on every bind.
        Bitmap bitmap = AvatarUtil.getBuilder(context)
                .setData("我")
                .setTextColor(R.color.white)
                .create();
        iv_avatar.setImageBitmap(bitmap);

        tv_message.setOnClickListener(view -> {
            if (onRecyclerViewListener != null)
                onRecyclerViewListener.onItemClick(getAdapterPosition());
        });
        // Returning true consumes the long press whatever the listener returns, so no click
        // follows it.
        tv_message.setOnLongClickListener(view -> {
            if (onRecyclerViewListener != null)
                onRecyclerViewListener.onItemLongClick(getAdapterPosition());
            return true;
        });
    }

    void showTime(boolean show) {
        tv_time.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
