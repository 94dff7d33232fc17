/*
 * Wraps the caller's list instead of copying it. setList swaps the reference and addMsg inserts
 * into that same list, so the list must be mutable for addMsg. getCount treats a null list as
 * empty, but getItem and addMsg need a non-null list. Rows are recycled through convertView, but
 * each text view is looked up again on every bind.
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
import svs.meeting.data.MsgEntity;

/**
 * Calls to the service desk and its replies, newest first: who, when and what.
 */
public class CallServiceAdapter extends BaseAdapter {

    private List<MsgEntity> list;
    private final LayoutInflater inflater;

    public CallServiceAdapter(List<MsgEntity> list, Context context) {
        this.list = list;
        this.inflater = LayoutInflater.from(context);
    }

    public void setList(List<MsgEntity> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    /** A new call or reply goes on top, as the history is shown newest first. */
    public void addMsg(MsgEntity msg) {
        // Index 0 shifts every existing message down by one; notifyDataSetChanged then redraws all
        // rows.
        list.add(0, msg);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public MsgEntity getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating with the parent but not attaching keeps item_call_service's layout params; a
        // recycled row skips inflation.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_call_service, parent, false);
        }
        MsgEntity msg = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(msg.getFrom_name());
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(msg.getMsg_time());
        ((TextView) convertView.findViewById(R.id.tv_content)).setText(msg.getMsg());
        return convertView;
    }
}
