package svs.meeting.data;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Process-wide settings and state shared by the screens and services.
 */
public class Config {

    // server address: LOCAL_HOST is the server IP, WEB_HOST = LOCAL_HOST + ":8888", WEB_URL = "http://" + WEB_HOST
    public static String LOCAL_HOST;
    public static String WEB_HOST;
    public static String WEB_URL;
    public static String VIDEOPUSH_URL;
    // this device's seat IP
    public static String CLIENT_IP;

    public static boolean BINDEDMAC;
    public static String STOREPATH;
    public static String VERSION;
    public static String app_update;
    public static String video_plan;
    /** One colour per vote result row. */
    public static int[] colors = {0xFFE53935, 0xFF1E88E5, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA,
            0xFF00ACC1, 0xFFFDD835, 0xFF6D4C41, 0xFFD81B60, 0xFF546E7A};

    /** label → enabled, for this terminal's kind; set from the settings answer with func_config. */
    public static JSONObject clientButtons;
    public static JSONObject func_config;
    public static JSONObject meetingInfo;
    public static JSONObject clientInfo;
    public static JSONObject signSetting;
    public static JSONObject display_atts;

    public static boolean connectionIsBind;
    /** Connection for bindService(LocalService); keeps connectionIsBind up to date. */
    public static ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            connectionIsBind = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            connectionIsBind = false;
        }
    };

    public static int meetingId;
    public static String myid;
    public static String buffer_time;
    // "01" / "02"
    public static String isSign = "01";
    // "01" signing, "02" ended
    public static String meetingSignStatus = "";
    public static boolean isAllowSignAgain;
    public static int sign_statu;
    public static int vote_statu;
    public static String timeVoteId;
    public static int durationMinute_sign;
    public static int durationSenconds_sign;

    public static int isPushScreen;
    public static int isMeetingStatus;
    public static int isVideoThrow;
    public static int isPlayer;
    public static int isBroadStart;
    public static int isRequestScreenMain;
    public static int isRefresh_Contact;
    public static boolean isStartTimerService;
    public static boolean inMainActivity;
    public static boolean inServerActivity;
    public static boolean receiveVideo;
    public static boolean receiveExtVideo;

    public static String PID;
    public static String external;
    public static String filePath;
    public static String playType;
    public static String userLabel;
    public static String videoName;
    public static String publishLabel;
    public static String video_type;
    public static ExternalViedeoBean.RowsBean videoBean;

    /** A new, empty parameter map for a server request. */
    public static HashMap getParameters() {
        return new HashMap();
    }

    /**
     * Takes the video settings from the settings answer's config: video_plan, and whether this terminal receives
     * the shared videos (video_play_config) and the external sources (video_config) the host pushes.
     */
    public static void setVideoConfig(JSONObject config) throws JSONException {
        video_plan = config.optString("video_plan");
        if (config.has("video_config")) {
            receiveExtVideo = new JSONObject(config.getString("video_config")).getString("is_accept").equals("true");
        }
        if (config.has("video_play_config")) {
            receiveVideo = new JSONObject(config.getString("video_play_config")).getString("is_accept").equals("true");
        }
    }

    /**
     * Takes the buttons' settings from the settings answer's config: func_config whole, and clientButtons
     * from the kind of this terminal (clientInfo): func_05 for the leader, func_01 for a host, func_02 else.
     */
    public static void setFuncConfig(JSONObject config) throws JSONException {
        if (!config.has("func_config")) {
            return;
        }
        func_config = new JSONObject(config.getString("func_config"));
        String type = clientInfo.optString("isleader").equals("01") ? "func_05"
                : clientInfo.optString("dev_type").equals("01") ? "func_01" : "func_02";
        JSONObject buttons = new JSONObject();
        for (String group : new String[]{"btns01", "btns02", "btns05"}) {
            JSONArray list = func_config.getJSONObject(type).optJSONArray(group);
            for (int i = 0; list != null && i < list.length(); i++) {
                buttons.put(list.getJSONObject(i).getString("label"), list.getJSONObject(i).getString("enabled").equals("01"));
            }
        }
        clientButtons = buttons;
    }
}
