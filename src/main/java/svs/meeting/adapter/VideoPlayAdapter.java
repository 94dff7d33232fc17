/*
 * Lists video files with their name, upload time and a video icon; setVisible forces the time view
 * visible on each row.
 */
package svs.meeting.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

import svs.meeting.app.R;
import svs.meeting.list.FileItem;

public class VideoPlayAdapter extends BaseQuickAdapter<FileItem, com.chad.library.adapter.base.BaseViewHolder> {
    public VideoPlayAdapter(int layoutResId, List<FileItem> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(com.chad.library.adapter.base.BaseViewHolder helper, FileItem item) {
        helper.setText(R.id.file_name, item.getFile_name());
        helper.setText(R.id.tv_time, item.getUpload_time());
        helper.setVisible(R.id.tv_time, true);
        helper.setBackgroundRes(R.id.image, R.drawable.file_video);
    }
}
