/*
 * Fills a device check-in grid from MettingDeviceBean rows: a device with a bound IP shows the
 * ll_gone panel with its name and a role label, and one without shows the ll_show panel with just
 * the name. Clicks on ll_show are registered as child clicks, which BaseQuickAdapter reports to
 * the adapter's item child click listener.
 */
package svs.meeting.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

import svs.meeting.app.R;
import svs.meeting.data.MettingDeviceBean;

public class ShowCheckInAdapter extends BaseQuickAdapter<MettingDeviceBean.RowsBean, com.chad.library.adapter.base.BaseViewHolder> {
    private Context context;

    public ShowCheckInAdapter(Context context, int layoutResId, List<MettingDeviceBean.RowsBean> data) {
        super(layoutResId, data);
        this.context = context;
    }

    @Override
    protected void convert(com.chad.library.adapter.base.BaseViewHolder helper, MettingDeviceBean.RowsBean item) {
        helper.addOnClickListener(R.id.ll_show);
        LinearLayout llGone = helper.getView(R.id.ll_gone);
        LinearLayout llShow = helper.getView(R.id.ll_show);
        FrameLayout flItem = helper.getView(R.id.fl_item);
        ImageView ivFlag = helper.getView(R.id.iv_flag);
        // Both panels get an explicit visibility on each bind because recycled views keep the
        // state of their previous row.
        if (!TextUtils.isEmpty(item.getBind_ip())) {
            llGone.setVisibility(View.VISIBLE);
            llShow.setVisibility(View.GONE);

           helper.setText(R.id.tv_name2, item.getDisplay_name());
            // getDev_type must be non-null when an IP is bound; "01" shows the host label, "02"
            // the participant label, and any other code the service desk label.
            if (item.getDev_type().equals("01")) {
                helper.setText(R.id.tv_text, "会议主持人");
            } else if (item.getDev_type().equals("02")) {
                helper.setText(R.id.tv_text, "参会端");
            } else {
                helper.setText(R.id.tv_text, "服务台");
            }
        } else {
            llShow.setVisibility(View.VISIBLE);
            llGone.setVisibility(View.GONE);
          helper.setText(R.id.tv_name, item.getDisplay_name());
        }
        String terminal_type = item.getTerminal_type();
        // The flag always uses the android drawable, whatever the terminal type.
        ivFlag.setBackground(context.getResources().getDrawable(R.drawable.android));

    }
}
