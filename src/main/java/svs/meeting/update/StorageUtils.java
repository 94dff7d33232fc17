package svs.meeting.update;

import android.content.Context;

import java.io.File;

public class StorageUtils {

    /** The app's cache folder on external storage, or its internal one when there is none. */
    public static File getCacheDirectory(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }
}
