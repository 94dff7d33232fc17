/*
 * Looks up the four views of a received chat row by id and stores them in the holder's fields, and
 * unbind clears those fields again. Each lookup uses findRequiredViewAsType, which fails when the
 * layout lacks the id; the button field is read from the id sever_receive_btn.
 */
package svs.meeting.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import svs.meeting.app.R;

public class ServerChatReceiverHolder_ViewBinding<T extends ServerChatReceiverHolder> implements Unbinder {

    protected T target;

    public ServerChatReceiverHolder_ViewBinding(T target, View source) {
        this.target = target;
        target.iv_avatar = Utils.findRequiredViewAsType(source, R.id.iv_avatar, "field 'iv_avatar'", ImageView.class);
        target.tv_time = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tv_time'", TextView.class);
        target.tv_message = Utils.findRequiredViewAsType(source, R.id.tv_message, "field 'tv_message'", TextView.class);
        target.receive_btn = Utils.findRequiredViewAsType(source, R.id.sever_receive_btn, "field 'receive_btn'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind throws, because the first one sets target to null at its end.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.iv_avatar = null;
        target.tv_time = null;
        target.tv_message = null;
        target.receive_btn = null;
        this.target = null;
    }
}
