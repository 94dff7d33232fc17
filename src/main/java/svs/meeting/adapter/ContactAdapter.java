/*
 * Binds each Friend into a row of a recent-contacts list built on BaseRecyclerAdapter, showing the
 * friend's name, a count badge and a selection highlight. Only holders using the item_contact
 * layout are filled in.
 */
package svs.meeting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import java.util.Collection;

import svs.meeting.app.R;
import svs.meeting.data.Friend;
import svs.meeting.widgets.IMutlipleItem;

/**
 * 最近联系人列表
 */

public class ContactAdapter extends BaseRecyclerAdapter<Friend> {

    public static final int TYPE_NEW_FRIEND = 0;
    public static final int TYPE_ITEM = 1;
    public ContactAdapter(Context context, IMutlipleItem<Friend> mutlipleItem, Collection<Friend> datas) {
        super(context, mutlipleItem, datas);
    }

    @Override
    public void bindView(BaseRecyclerHolder holder, Friend friend, int position) {
        if (holder.layoutId == R.layout.item_contact) {
            // A null friend shows a placeholder name and an empty badge instead of throwing.
            holder.setText(R.id.tv_recent_name, friend == null?"未知":friend.getUname());
            holder.setText(R.id.dpv_num, friend == null?"":friend.getNum()+"");
            // A missing or zero count hides the badge but keeps its space in the row.
            holder.setVisible(R.id.dpv_num, friend == null || friend.getNum() == 0?View.INVISIBLE:View.VISIBLE);

            // Selected friends get a light blue background and all others a fully transparent one,
            // so a recycled row drops an earlier highlight.
            holder.setBackGroundColor(R.id.contact_item, friend != null && friend.isSelect()?Color.parseColor("#87ceeb"):Color.argb(0,255,255,255));

        }
    }
}
