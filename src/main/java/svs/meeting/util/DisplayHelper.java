/*
 * Reads the screen size from the resource display metrics, and the status bar and navigation bar
 * heights from the platform's own dimension resources looked up by name.
 */
package svs.meeting.util;

import android.content.Context;
import android.content.res.Resources;

public class DisplayHelper {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        return systemDimen(context, "status_bar_height");
    }

    public static int getNavMenuHeight(Context context) {
        return systemDimen(context, "navigation_bar_height");
    }

    /**
     * getIdentifier returns 0 when the "android" package has no dimen of that name, and 0 pixels
     * is returned then.
     */
    private static int systemDimen(Context context, String name) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
