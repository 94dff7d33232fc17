/*
 * Binds HomeBean entries into a quick-adapter cell showing each entry's name and icon, tinted gray
 * when flagged and white otherwise.
 */
package svs.meeting.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

import svs.meeting.app.R;
import svs.meeting.data.HomeBean;

public class MyFragmentAdapter extends BaseQuickAdapter<HomeBean, com.chad.library.adapter.base.BaseViewHolder> {

    Context context;
    public MyFragmentAdapter(int layoutResId, List<HomeBean> data, Context context) {
        super(layoutResId, data);
        this.context=context;
    }

    @Override
    protected void convert(com.chad.library.adapter.base.BaseViewHolder helper, HomeBean item) {
        LinearLayout ll_main=helper.getView(R.id.ll_main);
        TextView tv_item_name=helper.getView(R.id.tv_item_name);
        ImageView iv_main=helper.getView(R.id.iv_main);

        helper.setText(R.id.tv_item_name,item.getName());
        // The flag is inverted: isEnable() true disables the row container and grays text and
        // icon, while false enables it and tints both white. The color filter tints the whole
        // icon, so any colors in the drawable are replaced.
        if (item.isEnable()){
            ll_main.setEnabled(false);
            iv_main.setImageDrawable(context.getResources().getDrawable(item.getId()));
            tv_item_name.setTextColor(context.getResources().getColor(R.color.gray));
            iv_main.setColorFilter(context.getResources().getColor(R.color.gray));
        }else {
            ll_main.setEnabled(true);
            tv_item_name.setTextColor(context.getResources().getColor(R.color.white));
            iv_main.setImageDrawable(context.getResources().getDrawable(item.getId()));
            iv_main.setColorFilter(context.getResources().getColor(R.color.white));
        }

    }
}
