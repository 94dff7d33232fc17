/*
 * The position in the grid is the index into the caller's list, which is held without copying.
 * HomeBean.getId supplies the drawable resource drawn as the icon, and getName supplies the label.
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
import svs.meeting.data.HomeBean;

/**
 * The centre menu of the main screen: one icon and label per entry.
 */
public class CenterGridViewAdpter extends BaseAdapter {

    private Context context;
    private List<HomeBean> lists;

    public CenterGridViewAdpter(Context context, List<HomeBean> lists) {
        super();
        this.context = context;
        this.lists = lists;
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
        if (convertView == null) {
            // Inflated without a parent, so the layout params on item_main's root are dropped and
            // the grid sizes the cell itself.
            convertView = View.inflate(context, R.layout.item_main, null);
        }
        // Views are found again on every call; a recycled cell only skips inflation.
        TextView tv_name = convertView.findViewById(R.id.tv_item_name);
        ImageView iv_main = convertView.findViewById(R.id.iv_main);
        tv_name.setText(lists.get(position).getName());
        iv_main.setImageResource(lists.get(position).getId());
        return convertView;
    }
}
