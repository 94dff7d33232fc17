/*
 * ListView adapter that shows each SceneControlBean in the given list as a row with its name in a
 * single text view; item ids are just list positions.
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
import svs.meeting.data.SceneControlBean;

public class DeviceControllAdapter extends BaseAdapter {

    private Context context;
    List<SceneControlBean> controlBeans;

    public DeviceControllAdapter(Context context, List<SceneControlBean> controlBeans){
        super();
        this.context = context;
        this.controlBeans = controlBeans;
    }

    @Override
    public int getCount() {
        // The list is kept by reference, so changes to it appear after notifyDataSetChanged.
        return controlBeans.size();
    }

    @Override
    public Object getItem(int position) {
        return controlBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // A new row is inflated on every call and convertView is ignored, so each request builds a
        // fresh view.
        View view = LayoutInflater.from(context).inflate(R.layout.item_devicecontroll,null);//获取样式
        TextView tv = view.findViewById(R.id.tv_devicecontroll);//将layout中的文本框和数据绑定
        tv.setText(controlBeans.get(position).getName());//向文本框中写入数据
        return view;
    }
}
