package svs.meeting.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings: server host, the last get_settings answer, and when the privacy
 * terms were accepted.
 */
public class SharePreferenceUtil {

    private static SharePreferenceUtil instance;

    private final Context context;
    private final SharedPreferences sp;

    private SharePreferenceUtil(Context context) {
        this.context = context;
        sp = context.getSharedPreferences("svs_meeting", Context.MODE_PRIVATE);
    }

    public static synchronized SharePreferenceUtil getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new SharePreferenceUtil(app);
        }
        return instance;
    }

    public String getHost() {
        return sp.getString("host", "");
    }

    public void setHost(String host) {
        sp.edit().putString("host", host).apply();
    }

    public String getMeetingInfo() {
        return sp.getString("meeting_info", "");
    }

    public void setMeetingInfo(String info) {
        sp.edit().putString("meeting_info", info).apply();
    }

    /** Records that the privacy terms were accepted, and when. */
    public void setIsFirst() {
        sp.edit().putBoolean("is_first", false).putLong("time", System.currentTimeMillis()).apply();
    }

    /** When setIsFirst() was called (ms since the epoch), 0 if never. */
    public long getTime() {
        return sp.getLong("time", 0);
    }
}
