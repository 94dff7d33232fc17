/*
 * Binds each SceneControlBean into a button-like cell showing its name, with a background color
 * taken from the bean and a pressed state that mirrors its selection.
 */
package svs.meeting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

import svs.meeting.app.R;
import svs.meeting.data.SceneControlBean;

public class SceneControlAdapter extends BaseQuickAdapter<SceneControlBean, com.chad.library.adapter.base.BaseViewHolder> {
    Context context;

    public SceneControlAdapter(Context context, int layoutResId, List<SceneControlBean> data) {
        super(layoutResId, data);
        this.context = context;
    }

    @Override
    protected void convert(com.chad.library.adapter.base.BaseViewHolder helper, SceneControlBean item) {
        LinearLayout ll_con = helper.getView(R.id.ll_con);
        TextView btn_name = helper.getView(R.id.btn_name);
        btn_name.setText(item.getName());
        // getColor must be hex digits without '#'; for example, "ff0000" becomes "#ff0000", and
        // text that is not a valid color makes parseColor throw IllegalArgumentException.
        btn_name.setBackgroundColor(Color.parseColor("#"+item.getColor()));
        ll_con.setPressed(item.isSelect());
    }
}
