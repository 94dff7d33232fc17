package svs.meeting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import svs.meeting.app.R;
import svs.meeting.data.Friend;

/**
 * Contacts of the chat (item_contact rows, as ContactAdapter fills them): name, unread count
 * (hidden at 0) and the selected row in sky blue.
 */
public class Contact2Adapter extends BaseQuickAdapter<Friend, BaseViewHolder> {

    public Contact2Adapter(Context context, int layoutResId, List<Friend> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Friend friend) {
        helper.setText(R.id.tv_recent_name, friend == null ? "未知" : friend.getUname());
        helper.setText(R.id.dpv_num, friend == null ? "" : friend.getNum() + "");
        helper.setVisible(R.id.dpv_num, friend != null && friend.getNum() != 0);
        helper.setBackgroundColor(R.id.contact_item, friend != null && friend.isSelect() ? Color.parseColor("#87ceeb") : Color.argb(0, 255, 255, 255));
    }
}
