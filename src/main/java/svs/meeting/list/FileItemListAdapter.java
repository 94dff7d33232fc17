/*
 * Binds FileItem objects to rows of the file list, one row per item in list order. getView
 * inflates a row once, stores its widgets in a FileItemHolder tag and rebinds them on reuse. It
 * then sets the name, number, time, lock icon and type icon, and for download items the progress
 * text and a delete action. The delete action removes the local copy under the meeting folder of
 * external storage and resets the item's progress so the row reads as not downloaded.
 */
package svs.meeting.list;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import svs.meeting.app.R;

/**
 * 文档集适配器
 */
public class FileItemListAdapter extends AbstractListAdapter<FileItem> {
    private static final String TAG = "FileItemtListViewAdapter";
    private Handler handler;
    /**
     * Keeps the given Handler. The list and the inflater come from AbstractListAdapter through the
     * super call.
     */
    public FileItemListAdapter(Context context, ListView listView, Handler handler) {
        super(context, listView);
        this.handler = handler;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileItemHolder holder;
        if (convertView == null) {
            // Inflated with no parent ViewGroup. The holder is built only on this branch and is
            // reused through the tag for recycled views.
            convertView = mInflater.inflate(R.layout.lv_file_item, null);
            TextView fileName = convertView.findViewById(R.id.file_name);
            TextView fileNo = convertView.findViewById(R.id.file_no);
            TextView fileTime = convertView.findViewById(R.id.tv_time);
            fileTime.setVisibility(View.VISIBLE);
            ImageView fileIcon = convertView.findViewById(R.id.image);
            TextView progress = convertView.findViewById(R.id.file_progress);
            TextView delete = convertView.findViewById(R.id.file_delete);
            ImageView lockIcon = convertView.findViewById(R.id.lockImage);

            holder = new FileItemHolder();
            holder.setFileName(fileName);
            holder.setFileNo(fileNo);
            holder.setFileTime(fileTime);
            holder.setFileIcon(fileIcon);
            holder.setLockIcon(lockIcon);
            holder.setProgress(progress);
            holder.setDelete(delete);
            convertView.setTag(holder);
        } else {
            holder = (FileItemHolder) convertView.getTag();
        }
        FileItem item = list.get(position);
        // Progress applies only when pubOrPra is "download" and the entry is not a folder.
        // pubOrPra must be non-null, and for download items file_ext and process must be too,
        // since equals is called on them.
        if(item.getPubOrPra().equals("download") && !item.getFile_ext().equals("catalog")){//下载的文件要显示下载进度，文件夹除外
            holder.getProgress().setVisibility(View.VISIBLE);
            holder.getDelete().setVisibility(View.INVISIBLE);
            if (item.getProcess().equals("0"))
                holder.getProgress().setText("未下载");
            else if (item.getProcess().equals("100")) {
                holder.getProgress().setText("已下载");
                holder.getDelete().setVisibility(View.VISIBLE);
                // The listener captures this item and holder. The path is the external storage
                // root plus "/meeting/" plus the file name, for example ".../meeting/a.pdf". If no
                // file exists there, the click does nothing.
                holder.getDelete().setOnClickListener(v -> {
                    File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/meeting/" + item.getFile_name());
                    if (file.exists()){
                        file.delete();
                        // Resetting process to "0" keeps the model in step, so the next bind of
                        // this row shows "not downloaded" rather than "downloaded".
                        item.setProcess("0");
                        holder.getProgress().setText("未下载");
                        holder.getDelete().setVisibility(View.INVISIBLE);
                    }
                });
            }
            else
                holder.getProgress().setText(item.getProcess());
        }else {
            holder.getProgress().setVisibility(View.INVISIBLE);
            holder.getDelete().setVisibility(View.INVISIBLE);
        }

        holder.getFileName().setText(item.getFile_name());
        //设置是否有锁图标
        if(list.get(position).getPassword().equals("null")){
            // GONE takes the icon out of the layout entirely. The check above compares against the
            // string "null", not a null reference.
            holder.getLockIcon().setVisibility(View.GONE);
        }else {
            holder.getLockIcon().setVisibility(View.VISIBLE);
        }
        holder.getFileTime().setText(item.getUpload_time());
        // Row numbers are 1-based, so position 0 shows "1".
        holder.getFileNo().setText("" + (position+1));
        // Extensions are matched case-sensitively, so "PDF" or "MP4" falls to the default. Unknown
        // and empty extensions both get the PDF icon.
        if (!TextUtils.isEmpty(item.getFile_ext())) {
            switch (item.getFile_ext()) {
                case "flv":
                case "mp4":
                case "avi":
                    holder.getFileIcon().setBackgroundResource(R.drawable.file_video);
                    break;
                case "png":
                case "jpg":
                case "gif":
                    holder.getFileIcon().setBackgroundResource(R.drawable.file_img);
                    break;
                case "doc":
                case "docx":
                    holder.getFileIcon().setBackgroundResource(R.drawable.file_word);
                    break;
                case "ppt":
                case "pptx":
                    holder.getFileIcon().setBackgroundResource(R.drawable.file_ppt);
                    break;
                case "xls":
                case "xlsx":
                    holder.getFileIcon().setBackgroundResource(R.drawable.file_excel);
                    break;
                case "catalog":
                    holder.getFileIcon().setBackgroundResource(R.drawable.folder);
                    break;
                case "pdf":
                    holder.getFileIcon().setBackgroundResource(R.drawable.file_pdf);
                    break;
                case "txt":
                    holder.getFileIcon().setBackgroundResource(R.drawable.file_txt);
                    break;
                default:
                    holder.getFileIcon().setBackgroundResource(R.drawable.file_pdf);
                    break;
            }
        } else {
            holder.getFileIcon().setBackgroundResource(R.drawable.file_pdf);
        }
        return convertView;
    }
}
