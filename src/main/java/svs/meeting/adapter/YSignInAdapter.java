/*
 * Shows signed-in attendees in a list. Each row shows a SignInfoEntity's uname and a fixed 已签到
 * status in the action bar color. Rows are recycled through a ViewHolder stored as the view tag,
 * and setList swaps the backing list and redraws.
 */
package svs.meeting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import svs.meeting.app.R;
import svs.meeting.data.SignInfoEntity;

/**
 * signInInfo列表 Adapter
 */

public class YSignInAdapter extends BaseAdapter {

    private Context mContext;
    private List<SignInfoEntity> mList;

    public YSignInAdapter(List<SignInfoEntity> list, Context context) {
        mList = list;
        mContext = context;
    }

    public void setList(List<SignInfoEntity> list){
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows as empty, but getItem and getView still need a non-null list and a
        // position in range.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // Only a new row is inflated and has its two TextViews looked up; a recycled row reuses
        // the holder kept in its tag, so findViewById is not repeated.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.ysignin_item, null);
            holder.mTextName = view.findViewById(R.id.tv_name);
            holder.mTextStatu= view.findViewById(R.id.tv_statu);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        SignInfoEntity item = mList.get(i);
        holder.mTextName.setText(item.getUname());
        // The status text and color are the same for every row, whatever the entity holds.
        holder.mTextStatu.setText("已签到");
        holder.mTextStatu.setTextColor(mContext.getResources().getColor(R.color.actionbar_color));

        return view;
    }

    public static class ViewHolder {
        public TextView mTextName;
        public TextView mTextStatu;
    }
}
