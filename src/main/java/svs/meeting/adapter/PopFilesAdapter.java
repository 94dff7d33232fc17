/*
 * Binds FileItem rows in a file popup list, showing the file name, a lock icon for
 * password-protected files and a type icon chosen by file extension.
 */
package svs.meeting.adapter;

import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

import svs.meeting.app.R;
import svs.meeting.list.FileItem;

public class PopFilesAdapter extends BaseQuickAdapter<FileItem, com.chad.library.adapter.base.BaseViewHolder> {

    public PopFilesAdapter(int layoutResId, List<FileItem> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(com.chad.library.adapter.base.BaseViewHolder helper, FileItem item) {
        helper.setText(R.id.file_name, item.getFile_name());
        ImageView imageView = helper.getView(R.id.image);

        ImageView lockImage=helper.getView(R.id.lockImage);

       // A password counts as set unless it is null or the literal text "null", so an empty string
       // still shows the lock.
       if (item.getPassword()!=null&&!item.getPassword().equals("null")){
           lockImage.setVisibility(View.VISIBLE);
       }else {
           lockImage.setVisibility(View.GONE);
       }

        // Extensions match case-sensitively, so "JPG" falls to the default icon, and a null
        // extension makes the switch throw NullPointerException. "catalog" gets the folder icon.
        switch (item.getFile_ext()) {
            case "jpg":
            case "png":
            case "gif":
                imageView.setBackgroundResource(R.drawable.file_img);
                break;
            case "doc":
            case "docx":
                imageView.setBackgroundResource(R.drawable.file_word);
                break;
            case "ppt":
            case "pptx":
                imageView.setBackgroundResource(R.drawable.file_ppt);
                break;
            case "xls":
            case "xlsx":
                imageView.setBackgroundResource(R.drawable.file_excel);
                break;
            case "pdf":
                imageView.setBackgroundResource(R.drawable.file_pdf);
                break;
            case "catalog":
                imageView.setBackgroundResource(R.drawable.folder);
                break;
            default:
                imageView.setBackgroundResource(R.drawable.file_other);
        }

    }


}
