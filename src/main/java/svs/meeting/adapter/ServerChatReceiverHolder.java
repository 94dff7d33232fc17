/*
 * Renders one received chat row: the message time, an avatar bitmap built from the sender name,
 * and either the plain message text or, for six fixed request phrases, a button with a matching
 * icon. Its view fields are assigned by ServerChatReceiverHolder_ViewBinding from the
 * item_serverchat_received_message layout. Taps on the request button go to the click listener
 * passed in from ServerChatAdapter, while taps and long presses on the text are reported to
 * OnRecyclerViewListener with the row's adapter position.
 */
package svs.meeting.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import svs.meeting.app.R;
import svs.meeting.data.MsgEntity;
import svs.meeting.util.AvatarUtil;

public class ServerChatReceiverHolder extends BaseViewHolder {

    protected TextView tv_time;
    protected ImageView iv_avatar;
    protected TextView tv_message;
    protected TextView receive_btn;
    private View.OnClickListener clickListener;
    /**
     * Reused across binds; every branch of the name check below overwrites it before the avatar is
     * drawn.
     */
    private String avatarText;

    public ServerChatReceiverHolder(Context context, ViewGroup root, OnRecyclerViewListener onRecyclerViewListener, View.OnClickListener listener) {
        super(context, root, R.layout.item_serverchat_received_message, onRecyclerViewListener);
        this.clickListener = listener;
    }

    @Override
    public void bindData(Object o) {
        MsgEntity message = (MsgEntity) o;
        tv_time.setText(message.getMsg_time());
        // A switch on a String calls hashCode on the message, so getMsg must not be null here.
        // Only exact matches of the six request phrases turn the row into a button; any other
        // text, even a phrase with an extra space, is shown as ordinary text.
        switch (message.getMsg()) {
            case "请给我一支笔":
                tv_message.setVisibility(View.GONE);
                receive_btn.setVisibility(View.VISIBLE);
                Drawable drawable1=getContext().getDrawable(R.drawable.bi);
                // setCompoundDrawables draws with the bounds already set on the drawable, and a
                // freshly loaded drawable has empty bounds, so a 40 by 40 pixel box is set first
                // or the icon would not show.
                drawable1.setBounds(0,0,40,40);
                receive_btn.setCompoundDrawables(drawable1,null,null,null);
                receive_btn.setText("请给我一支笔");

                break;
            case "请给我一个麦克风":
                tv_message.setVisibility(View.GONE);
                receive_btn.setVisibility(View.VISIBLE);
                Drawable drawable2=getContext().getDrawable(R.drawable.mkf);
                drawable2.setBounds(0,0,40,40);
                receive_btn.setCompoundDrawables(drawable2,null,null,null);
                receive_btn.setText("请给我一个麦克风");
                break;
            case "请给我一杯白开水":
                tv_message.setVisibility(View.GONE);
                receive_btn.setVisibility(View.VISIBLE);
                Drawable drawable3=getContext().getDrawable(R.drawable.bks);
                drawable3.setBounds(0,0,40,40);
                receive_btn.setCompoundDrawables(drawable3,null,null,null);
                receive_btn.setText("请给我一杯白开水");
                break;
            case "请给我一杯茶水":
                tv_message.setVisibility(View.GONE);
                receive_btn.setVisibility(View.VISIBLE);
                Drawable drawable4=getContext().getDrawable(R.drawable.cs);
                drawable4.setBounds(0,0,40,40);
                receive_btn.setCompoundDrawables(drawable4,null,null,null);
                receive_btn.setText("请给我一杯茶水");
                break;
            case "请给我一些白纸":
                tv_message.setVisibility(View.GONE);
                receive_btn.setVisibility(View.VISIBLE);
                Drawable drawable5=getContext().getDrawable(R.drawable.bz);
                drawable5.setBounds(0,0,40,40);
                receive_btn.setCompoundDrawables(drawable5,null,null,null);
                receive_btn.setText("请给我一些白纸");
                break;
            case "请帮我呼叫工作人员":
                tv_message.setVisibility(View.GONE);
                receive_btn.setVisibility(View.VISIBLE);
                Drawable drawable6=getContext().getDrawable(R.drawable.gzry);
                drawable6.setBounds(0,0,40,40);
                receive_btn.setCompoundDrawables(drawable6,null,null,null);
                receive_btn.setText("请帮我呼叫工作人员");
                break;
               default:
                   // Both visibilities are set in every branch because holders are recycled, and a
                   // row last used for a request button must show its text view again.
                   receive_btn.setVisibility(View.GONE);
                   tv_message.setVisibility(View.VISIBLE);
                   tv_message.setText(message.getMsg());

        }
        // Attached on every bind, including when the button is hidden.
        receive_btn.setOnClickListener(clickListener);
        String fromName=message.getFrom_name();
        // 头像文字取名字的最后两个字
        if (!TextUtils.isEmpty(fromName)){
            // Example: the three-character name "ABC" gives "BC"; a one-character name is used
            // whole; a null or empty name falls back to "未知".
            if(fromName.length()>=2){
                 avatarText=fromName.substring(fromName.length()-2,fromName.length());
            }else {
                avatarText=fromName;
            }
        }else {
            avatarText="未知";
        }

        Bitmap bitmap = AvatarUtil.getBuilder(context)
                .setData(avatarText)
                .setTextColor(R.color.white)
                .create();
        iv_avatar.setImageBitmap(bitmap);
        tv_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRecyclerViewListener != null) {
                    onRecyclerViewListener.onItemClick(getAdapterPosition());
                }
            }
        });
        // Returning true consumes the long press, so the tap listener above does not also fire for
        // it.
        tv_message.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onRecyclerViewListener != null) {
                    onRecyclerViewListener.onItemLongClick(getAdapterPosition());
                }
                return true;
            }
        });
    }

    /**
     * GONE collapses the time view so the row leaves no blank gap.
     */
    public void showTime(boolean show) {
        tv_time.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void onAvatarClick(View view) {

    }
}
