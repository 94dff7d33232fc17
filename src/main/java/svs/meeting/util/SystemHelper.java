/*
 * Brings this app's task to the foreground by scanning the running tasks for one whose top
 * activity is in this package.
 */
package svs.meeting.util;

import android.app.ActivityManager;
import android.content.Context;

public class SystemHelper {

    /** Brings this app's task to the front (needs android.permission.REORDER_TASKS). */
    public static void setTopApp(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Stops at the first of at most 100 tasks that matches; if none matches, nothing happens.
        // On recent platforms getRunningTasks reports only the caller's own tasks.
        for (ActivityManager.RunningTaskInfo task : am.getRunningTasks(100)) {
            if (task.topActivity != null && context.getPackageName().equals(task.topActivity.getPackageName())) {
                am.moveTaskToFront(task.id, ActivityManager.MOVE_TASK_WITH_HOME);
                return;
            }
        }
    }
}
