package svs.meeting.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.MsgType;
import svs.meeting.service.MqttManagerV3;
import svs.meeting.util.StatusBarHelper;
import svs.meeting.util.StringUtils;
import svs.meeting.widgets.TipsDialogFragment;

/**
 * Transparent host for an approve/refuse dialog about another participant's request. The answer
 * goes back to the requester over MQTT.
 */
public class TransparentActivity extends AppCompatActivity {
    private String agreeEndWithStr = "_agree";
    private String refuseEndWithStr = "_refuse";
    private int theme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarHelper.translucent(this, Color.TRANSPARENT);
        initTheme();
        setContentView(R.layout.activity_transparent);
        // "str" is a ";"-separated record: field 0 is JSON with "type", field 1 is the sender name
        // and field 4 is the sender IP. At least five fields are expected.
        Bundle bundle = getIntent().getExtras();
        String str = null;
        if (bundle != null) {
            str = bundle.getString("str", "");
        }
        String[] split = null;
        if (str != null) {
            split = str.split(";");
        } else {
            split = new String[0];
        }

        try {
            // A missing "dev_type" or other JSON key lands in the catch below, and no dialog is
            // shown.
            String deviceType = Config.clientInfo.getString("dev_type");

            String record = split[0];  // record参数
            JSONObject recordObj = new JSONObject(record);
            String senderName = Config.clientInfo.getString("display_name");  // 接收者名称
            String type = recordObj.getString("type");  // 数据类型
            String msgIp = split[4];  // 发送者IP
            String msgOwerName = split[1]; // 发送者名称
            String showStr = null;
            //0:表示无， 1:表示屏幕共享， 2:表示发言， 3:表示离开， 4:表示补签， 5:表示视频播放
            int msgTypeInt = 0;

            if ("shareScreen".equals(type)) {
                showStr = msgOwerName + "申请同屏共享";
                msgTypeInt = 1;
            } else if ("speaker".equals(type)) {
                showStr = msgOwerName + "申请发言";
                msgTypeInt = 2;
            } else if ("leave".equals(type)) {
                showStr = msgOwerName + "申请离开";
                msgTypeInt = 3;
            } else if ("sign".equals(type)) {
                showStr = msgOwerName + "申请补签";
                msgTypeInt = 4;
            } else if ("videoPlay".equals(type)) {
                // Stored in Config so sendInfo can echo it in a "videoPlay_agree" reply.
                Config.playType = recordObj.getString("playType"); // 同步参会端: 02, 同步大屏： 03, 同步所有： 04
                showStr = msgOwerName + "申请视频播放";
                msgTypeInt = 5;
            }

            // The dialog is shown only for requests from another IP, and only on devices whose
            // dev_type is "01".
            if (!msgIp.equals(Config.CLIENT_IP) && "01".equals(deviceType)) {
                String playTypeStr = "";
                if (msgTypeInt == 1) {
                    showStr = msgOwerName + "申请同屏共享，是否同意？";
                } else if (msgTypeInt == 2) {
                    showStr = msgOwerName + "申请发言，是否同意？";
                    type = "speaker";
                } else if (msgTypeInt == 3) {
                    showStr = msgOwerName + "申请离开，是否同意？";
                    type = "leave";
                } else if (msgTypeInt == 4) {
                    showStr = msgOwerName + "申请补签，是否同意？";
                    type = "sign";
                } else if (msgTypeInt == 5) {
                    // Adds a label to the prompt. For example, "03" gives "...申请视频播放(同步大屏)，是否同意？";
                    // other codes add nothing.
                    switch (Config.playType) { //同步参会端: 02, 同步大屏： 03, 同步所有： 04
                        case "02":
                            playTypeStr = "(同步参会端)";
                            break;
                        case "03":
                            playTypeStr = "(同步大屏)";
                            break;
                        case "04":
                            playTypeStr = "(同步所有)";
                            break;
                        default:
                            playTypeStr = "";
                            break;
                    }

                    showStr = msgOwerName + "申请视频播放" + playTypeStr + "，是否同意？";
                    type = "videoPlay";
                }
                showViews(type, showStr, msgIp);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // No dialog to answer: the invisible screen closes instead of covering the app.
        finish();
    }

    private void showViews(String type, String showStr, String msgIp) {
        TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(showStr, "拒绝", "同意", 10);
        dialogFragment.show(getSupportFragmentManager(), "NotifyViews");
        // This callback finishes the activity without sending a reply.
        dialogFragment.setWdxListenerListener(() -> {
            finish();
        });
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                // The reply type is the request type plus a suffix, e.g. "speaker_refuse" or
                // "leave_agree".
                sendInfo(type + refuseEndWithStr, msgIp);
                dialogFragment.dismissAllowingStateLoss();
                finish();
            }

            @Override
            public void onClickOk() {
                sendInfo(type + agreeEndWithStr, msgIp);
                dialogFragment.dismissAllowingStateLoss();
                finish();
            }
        });
    }

    private void sendInfo(String type, String msgIp) {
        MqttManagerV3 mqttManager = MqttManagerV3.getInstance();
        try {
            JSONObject recordObj = new JSONObject();
            recordObj.put("type", type);
            // Only an agreed video play carries playType; every other reply sends type alone.
            if (type.equals("videoPlay_agree")) {
                recordObj.put("playType", Config.playType); //同步参会端: 02, 同步大屏： 03, 同步所有： 04
            }
            String feedback = recordObj.toString();
            String subject = Config.clientInfo.getString("tid");
            // Fields are joined by the literal text \~^, since the Java escape yields one
            // backslash. The order is display name, tid, MSG_RESPONSE, feedback JSON, epoch
            // milliseconds, client IP. The message is addressed to the requester's IP.
            String send = Config.clientInfo.getString("display_name") + "\\~^" + subject + "\\~^" + MsgType.MSG_RESPONSE
                    + "\\~^" + feedback + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
            mqttManager.send(send, msgIp);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blue unless "flatTheme" contains "red". It runs before setContentView so the layout picks it
     * up.
     */
    private void initTheme() {
        try {
            String flatTheme;
            if (Config.meetingInfo == null) {
                flatTheme = "";
                theme = 1;
            } else {
                if (Config.meetingInfo.has("flatTheme")) {
                    flatTheme = Config.meetingInfo.getString("flatTheme");
                } else {
                    flatTheme = "";
                }
                if (StringUtils.isNotEmpty(flatTheme) && flatTheme.contains("red")) {
                    theme = 0;
                } else {
                    theme = 1;
                }
            }
            if (theme == 0) {
                this.setTheme(R.style.redTheme);
            } else {
                this.setTheme(R.style.blueTheme);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
