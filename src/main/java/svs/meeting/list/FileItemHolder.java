/*
 * Caches the widgets of one file-list row. FileItemListAdapter finds them once when a row view is
 * inflated and reuses them through the view's tag whenever that view is recycled for another item.
 */
package svs.meeting.list;

import android.widget.ImageView;
import android.widget.TextView;

public class FileItemHolder {
    private TextView fileName;
    private TextView fileNo;
    private ImageView fileIcon;
    private TextView fileTime;
    /**
     * Set to GONE or VISIBLE by the adapter depending on the item's password.
     */
    private ImageView lockIcon;
    private TextView progress;//下载进度
    /**
     * Shown only for fully downloaded items. The adapter attaches the click action that removes
     * the local copy.
     */
    private TextView delete;
    
    public TextView getDelete() {
        return delete;
    }

    public void setDelete(TextView delete) {
        this.delete = delete;
    }

    public TextView getProgress() {
        return progress;
    }

    public void setProgress(TextView progress) {
        this.progress = progress;
    }

    public ImageView getLockIcon() {
        return lockIcon;
    }

    public void setLockIcon(ImageView lockIcon) {
        this.lockIcon = lockIcon;
    }

    public TextView getFileTime() {
        return fileTime;
    }

    public void setFileTime(TextView fileTime) {
        this.fileTime = fileTime;
    }

    public ImageView getFileIcon() {
        return fileIcon;
    }

    public void setFileIcon(ImageView fileIcon) {
        this.fileIcon = fileIcon;
    }

    public TextView getFileName() {
        return fileName;
    }

    public void setFileName(TextView fileName) {
        this.fileName = fileName;
    }

    public TextView getFileNo() {
        return fileNo;
    }

    public void setFileNo(TextView fileNo) {
        this.fileNo = fileNo;
    }
}
