/*
 * Fills a list of external video sources, each row holding an ExternalVideo view sized to the
 * fixed tw by th, a name label and two casting buttons. The buttons appear only when dev_type is
 * "01", and their labels follow the item's isScreen and isScreenAll flags. Presses on them go to
 * the child-click listener the owning screen sets on this BaseQuickAdapter. Double-tapping a video
 * opens VideoExternalVideo2Activity with the row item in a Bundle under the key "item".
 */
package svs.meeting.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

import svs.meeting.activity.external2.VideoExternalVideo2Activity;
import svs.meeting.app.R;
import svs.meeting.data.ExternalViedeoBean;
import svs.meeting.util.Helper;
import svs.meeting.widgets.ExternalVideo;
import svs.meeting.widgets.OnDoubleClickListener;

public class ExternalVideoAdapter extends BaseQuickAdapter<ExternalViedeoBean.RowsBean, com.chad.library.adapter.base.BaseViewHolder> {


    /**
     * Target width and height applied to every video view, both as layout size and through
     * setWidth and setHeight.
     */
    private int tw;
    private int th;
    private Activity activity;
    /**
     * Compared with "01" in convert to decide whether the casting buttons are shown.
     */
    private String dev_type;


    public ExternalVideoAdapter(Activity activity, int layoutResId, List<ExternalViedeoBean.RowsBean> data, int tw, int th, String dev_type) {
        super(layoutResId, data);
        this.tw = tw;
        this.th = th;
        this.activity = activity;
        this.dev_type = dev_type;
    }


    @Override
    protected void convert(com.chad.library.adapter.base.BaseViewHolder helper, ExternalViedeoBean.RowsBean item) {

        // Registering both ids lets the adapter's item-child click listener receive presses on
        // these buttons.
        helper.addOnClickListener(R.id.btn_all);
        helper.addOnClickListener(R.id.btn_screen);

        Button btn_all = helper.getView(R.id.btn_all);
        Button btn_screen = helper.getView(R.id.btn_screen);


        //大屏端设置按钮显示
        if (dev_type.equals("01")) {
            //大屏端
            btn_all.setVisibility(View.VISIBLE);
            btn_screen.setVisibility(View.VISIBLE);


            if (item.isScreen()) {
                btn_screen.setText("停止投屏大屏");

            } else {

                btn_screen.setText("投屏大屏终端");
            }


            if (item.isScreenAll()) {
                btn_all.setText("停止投屏全部");

            } else {

                btn_all.setText("投屏全部终端");
            }


        } else {

            // On any other device type both buttons are removed from the layout entirely rather
            // than just hidden.
            btn_all.setVisibility(View.GONE);
            btn_screen.setVisibility(View.GONE);


        }


        ExternalVideo view_connection = helper.getView(R.id.ev_video);

        ViewGroup.LayoutParams layoutParams = view_connection.getLayoutParams();

        layoutParams.height = th;
        layoutParams.width = tw;

        view_connection.setLayoutParams(layoutParams);
        view_connection.setHost(item.getIp_addr());
        view_connection.setName(item.getName());
        view_connection.setWidth(tw);
        view_connection.setHeight(th);
        try {
            // The stream is started only while its state reads "NEW", so rebinding a recycled row
            // does not start it twice; any exception from getState or start is swallowed and the
            // row still binds.
            if (view_connection.getState().equals("NEW")) {
                view_connection.start();
            }
        } catch (Exception e) {

        }


        helper.setText(R.id.tv_name, item.getName());

        // A new touch listener replaces the old one on each bind, so a double tap always opens the
        // item currently bound to this row.
        view_connection.setOnTouchListener(new OnDoubleClickListener(new OnDoubleClickListener.DoubleClickCallback() {
            @Override
            public void onDoubleClick() {
                Bundle bundle = new Bundle();
                bundle.putSerializable("item", item);
                System.out.println("双击xxxx2019年11月27日 18:59:01" + item.getName());
                Helper.switchActivity(activity, VideoExternalVideo2Activity.class, bundle);
            }
        }));


    }


}
