package svs.meeting.app;

import android.webkit.MimeTypeMap;

/**
 * The MIME type a viewer app is asked to open a downloaded file with.
 */
public class AndroidFileUtil {

    public static String getMIMEtype(String path) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(path);
        String type = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        return type == null ? "*/*" : type;
    }
}
