/*
 * Lists external video sources as tiles of one fixed size, each captioned with its 1-based number
 * and name.
 */
package svs.meeting.adapter;

import android.app.Activity;
import android.media.MediaCodec;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

import svs.meeting.app.R;
import svs.meeting.data.ExternalViedeoBean;

public class VideoExternalVideo2Adapter extends BaseQuickAdapter<ExternalViedeoBean.RowsBean, com.chad.library.adapter.base.BaseViewHolder> {
    /**
     * Tile width and height in pixels, applied to every row's ll_video so all tiles match.
     */
    private int tw;
    private int th;
    private Activity context;
    private String dev_type;
    private int mCount;
    private MediaCodec mCodec;
    private final String MIME_TYPE = "video/avc"; // H.264 Advanced Video

    public VideoExternalVideo2Adapter(Activity context, int layoutResId, List<ExternalViedeoBean.RowsBean> data, int tw, int th, String dev_type) {
        super(layoutResId, data);
        this.tw = tw;
        this.th = th;
        this.context=context;
        this.dev_type=dev_type;

    }

    @Override
    protected void convert(com.chad.library.adapter.base.BaseViewHolder helper, ExternalViedeoBean.RowsBean  item) {
        LinearLayout ll_video = helper.getView(R.id.ll_video);
        ViewGroup.LayoutParams params = ll_video.getLayoutParams();
        // The layout params are changed in place and then set back, which makes the view request a
        // new layout at the new size.
        params.width = tw;
        params.height = th;
        ll_video.setLayoutParams(params);
        // Concatenation runs left to right, so position + 1 is added as numbers first: row 0 named
        // "Cam" reads "1、Cam".
        helper.setText(R.id.tv_name, helper.getPosition()+1 + "、" + item.getName());


    }

}
