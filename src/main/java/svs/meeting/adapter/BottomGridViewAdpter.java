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

/**
 * One page of the bottom menu: the entries page*pageSize .. page*pageSize+pageSize-1 of the
 * shared list. "即时交流" and "呼叫服务" show their unread message count.
 */
public class BottomGridViewAdpter extends BaseAdapter {

    private Context context;
    private List<HomeBean> lists;
    private int page;
    private int pageSize;
    private DBDao dao;
    private String seat_no;
    private String meeting_id;

    public BottomGridViewAdpter(Context context, List<HomeBean> lists, int page, int pageSize, DBDao dao) {
        super();
        this.context = context;
        this.lists = lists;
        this.page = page;
        this.pageSize = pageSize;
        this.dao = dao;
        try {
            this.seat_no = Config.clientInfo.getString("tid");
            this.meeting_id = Config.meetingInfo.getString("id");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renames the recording entry ("开始录音" / "停止录音") to text. The list is shared by every
     * page, so the page holding the entry changes it and the others only redraw.
     */
    public void updateTxt(String text) {
        for (HomeBean bean : lists) {
            if ("开始录音".equals(bean.getName()) || "停止录音".equals(bean.getName())) {
                bean.setName(text);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The last page holds the remainder.
        return Math.min(pageSize, lists.size() - page * pageSize);
    }

    @Override
    public Object getItem(int position) {
        return lists.get(page * pageSize + position);
    }

    @Override
    public long getItemId(int position) {
        return page * pageSize + position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_mine, null);
            viewHolder.tv_name = convertView.findViewById(R.id.tv_item_name);
            viewHolder.iv_main = convertView.findViewById(R.id.iv_main);
            viewHolder.tv_count = convertView.findViewById(R.id.tv_count);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        HomeBean bean = (HomeBean) getItem(position);
        viewHolder.tv_name.setText(bean.getName());
        viewHolder.iv_main.setImageResource(bean.getId());
        // Read from the database on every redraw, so notifyDataSetChanged shows new messages.
        int count = 0;
        if ("即时交流".equals(bean.getName())) {
            count = dao.getTotalUnReadCount(seat_no, meeting_id, MsgType.MSG_CHAT);
        } else if ("呼叫服务".equals(bean.getName())) {
            count = dao.getTotalUnReadCount(seat_no, meeting_id, MsgType.MSG_SERVICE);
        }
        if (count > 0) {
            viewHolder.tv_count.setVisibility(View.VISIBLE);
            viewHolder.tv_count.setText("" + count);
        } else {
            viewHolder.tv_count.setVisibility(View.GONE);
        }
        return convertView;
    }

    static class ViewHolder {
        private TextView tv_name;
        private ImageView iv_main;
        private TextView tv_count;
    }
}
