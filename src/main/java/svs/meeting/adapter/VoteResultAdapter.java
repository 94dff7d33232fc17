/*
 * Shows each result as its name and total in a colour picked from Config.colors by row position.
 */
package svs.meeting.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.VoteResultBean;

public class VoteResultAdapter extends BaseQuickAdapter<VoteResultBean, com.chad.library.adapter.base.BaseViewHolder> {
    public VoteResultAdapter(int layoutResId, List<VoteResultBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(com.chad.library.adapter.base.BaseViewHolder helper, VoteResultBean item) {
        helper.setText(R.id.tv_text,item.getName()+"  "+item.getTotal());
        // Indexing by position means a list longer than Config.colors throws
        // ArrayIndexOutOfBoundsException; row 0 uses colors[0] for both the text and the swatch.
        helper.setTextColor(R.id.tv_text, Config.colors[helper.getPosition()]);
        helper.setBackgroundColor(R.id.img_text,Config.colors[helper.getPosition()]);
    }
}
