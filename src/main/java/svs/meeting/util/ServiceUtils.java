package svs.meeting.util;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceUtils {

    /** Whether a service of this app with the given class name is running. */
    public static boolean isServiceWork(Context context, String serviceName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(100)) {
            if (info.service.getClassName().equals(serviceName)) {
                return true;
            }
        }
        return false;
    }
}
