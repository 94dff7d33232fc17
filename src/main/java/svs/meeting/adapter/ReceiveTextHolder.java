/*
 * bindData casts its argument to MsgEntity, which is what ChatAdapter passes. The avatar bitmap is
 * built anew on every bind. The fields are protected rather than private so the binding class in
 * this package can assign them.
 */
package svs.meeting.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import svs.meeting.app.R;
import svs.meeting.data.MsgEntity;
import svs.meeting.util.AvatarUtil;

/**
 * Row for a received chat message: time, text and an avatar made of the last two characters of the
 * sender's name. Its views are bound by ReceiveTextHolder_ViewBinding.
 */
public class ReceiveTextHolder extends BaseViewHolder {

    protected ImageView iv_avatar;
    protected TextView tv_time;
    protected TextView tv_message;

    public ReceiveTextHolder(Context context, ViewGroup root, OnRecyclerViewListener onRecyclerViewListener) {
        super(context, root, R.layout.item_chat_received_message, onRecyclerViewListener);
    }

    @Override
    public void bindData(Object o) {
        MsgEntity message = (MsgEntity) o;
        tv_time.setText(message.getMsg_time());
        tv_message.setText(message.getMsg());
        String fromName = message.getFrom_name();
        String avatarText;
        if (TextUtils.isEmpty(fromName)) {
            avatarText = "未知";
        } else {
            // Example: a name of four characters "ABCD" gives substring(2), "CD". A one-character
            // name is used whole, and an empty or null name shows 未知.
            avatarText = fromName.length() >= 2 ? fromName.substring(fromName.length() - 2) : fromName;
        }
        Bitmap bitmap = AvatarUtil.getBuilder(context)
                .setData(avatarText)
                .setTextColor(R.color.white)
                .create();
        iv_avatar.setImageBitmap(bitmap);
    }
}
