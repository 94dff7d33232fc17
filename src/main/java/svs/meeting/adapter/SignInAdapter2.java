/*
 * Shows each User by username with a platform icon chosen from the terminal type.
 */
package svs.meeting.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

import svs.meeting.app.R;
import svs.meeting.data.User;

public class SignInAdapter2 extends BaseQuickAdapter<User, com.chad.library.adapter.base.BaseViewHolder> {
    private Context context;

    public SignInAdapter2(Context context, int layoutResId, List<User> data) {
        super(layoutResId, data);
        this.context = context;
    }

    @Override
    protected void convert( com.chad.library.adapter.base.BaseViewHolder helper, User item) {
        helper.setText(R.id.tv_name, item.getUsername());
        ImageView ivFlag = helper.getView(R.id.iv_flag);
        helper.setText(R.id.tv_name, item.getUsername());
        String terminal_type = item.getTerminal_type();
        // Only the exact code "02" gives the android icon; null, empty or any other value falls
        // back to the win icon, so every row gets an image.
        if (!TextUtils.isEmpty(terminal_type)) {
            if (terminal_type.equals("02")) {
                ivFlag.setImageResource(R.drawable.android);
            } else {
                ivFlag.setImageResource(R.drawable.win);
            }
        } else {
            ivFlag.setImageResource(R.drawable.win);
        }

    }
}
