/*
 * Grid adapter for home menu entries, where each cell shows a HomeBean's name, uses its id as an
 * image resource and may show an unread badge. Only the entry named "呼叫服务" queries the database,
 * counting unread service messages for the seat and meeting read once from Config at construction.
 * Other entries always have their badge hidden.
 */
package svs.meeting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.HomeBean;
import svs.meeting.data.MsgType;
import svs.meeting.db.DBDao;
import svs.meeting.db.DBDaoImpl;

public class MineGridViewAdpter extends BaseAdapter{

    private Context context;
    private List<HomeBean> lists;
    private String seat_no;
    private String meeting_id;
    private DBDao dao;

    public MineGridViewAdpter(Context context, List<HomeBean> lists){
        super();
        this.context = context;
        this.lists = lists;

        // If client or meeting info cannot be read, the error is printed and seat_no and
        // meeting_id may stay null.
        this.dao = new DBDaoImpl(context);
        try {
            this.seat_no = Config.clientInfo.getString("tid");
            this.meeting_id = Config.meetingInfo.getString("id");
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public int getCount() {
        return lists.size();
    }

    @Override
    public Object getItem(int position) {
        return lists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // First use inflates item_mine and caches its three child views in the tag; recycled views
        // reuse those cached references.
        ViewHolder viewHolder = null;
        if (convertView == null){
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_mine, null);
            viewHolder.tv_name = convertView.findViewById(R.id.tv_item_name);
            viewHolder.iv_main = convertView.findViewById(R.id.iv_main) ;
            viewHolder.tv_count = convertView.findViewById(R.id.tv_count);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.tv_name.setText(""+lists.get(position).getName());
        // getId is used directly as a drawable resource id, so it must name a valid image.
        viewHolder.iv_main.setImageResource(lists.get(position).getId());
        int count = 0;
        if ("呼叫服务".equals(lists.get(position).getName())){
            // The database is queried on every getView call for this entry, so
            // notifyDataSetChanged refreshes the badge.
            count = dao.getTotalUnReadCount(seat_no, meeting_id, MsgType.MSG_SERVICE);
        }
        // A count of zero hides the badge with GONE; for example, 3 unread messages show "3".
        if (count > 0){
            viewHolder.tv_count.setVisibility(View.VISIBLE);
            viewHolder.tv_count.setText(""+count);
        }else {
            viewHolder.tv_count.setVisibility(View.GONE);
        }
        return convertView;
    }


    static class ViewHolder{
        private TextView tv_name;
        private ImageView iv_main;
        private TextView tv_count;
    }

}
