package svs.meeting.app;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.brivora.screenrecorder.service.RecordService2;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

import svs.meeting.activity.BaseActivity;
import svs.meeting.activity.CalculatorActivity;
import svs.meeting.activity.FilesShowOfPerson;
import svs.meeting.activity.NotesActivity;
import svs.meeting.activity.ServerActivity;
import svs.meeting.activity.ShowDesktopActivity;
import svs.meeting.activity.SignInShowActivity;
import svs.meeting.activity.VideoPlayActivity;
import svs.meeting.activity.VoteBallotActivity;
import svs.meeting.activity.VoteBallotDetailActivity;
import svs.meeting.activity.external.ExternalVideoListActivity;
import svs.meeting.adapter.MineGridViewAdpter;
import svs.meeting.data.Config;
import svs.meeting.data.HomeBean;
import svs.meeting.data.MsgType;
import svs.meeting.service.FloatMenuService;
import svs.meeting.service.MqttManagerV3;
import svs.meeting.service.TimeIntentService;
import svs.meeting.service.VoiceRecoderService;
import svs.meeting.shapediagram.MeetingAgendaActivity;
import svs.meeting.shapediagram.MyMeetingMap;
import svs.meeting.util.Helper;
import svs.meeting.util.ToastUtil;
import svs.meeting.widgets.TipsDialogFragment;

/**
 * Main screen that routes menu taps by their literal Chinese label text, so any change to a label
 * in the menu data must be matched in the switch cases below.
 */
public class MainActivitySec extends BaseActivity implements EasyPermissions.PermissionCallbacks, View.OnClickListener, PopupWindow.OnDismissListener, TimeIntentService.onUpdateListener {
    private List<HomeBean> mineMenu = new ArrayList<>();
    /**
     * Labels in this list are refused by both clickName and clickMineName with an "unavailable"
     * toast before any routing happens.
     */
    private List<String> enableLasels = new ArrayList<>();
    private MineGridViewAdpter mineAdapter;
    private VoiceRecoderService.PlayBinder playBinder;

    /**
     * True means sound is on; the "mine" menu label and the play binder are both kept in step with
     * this flag.
     */
    private boolean audioEnable = true;

    public static MainActivitySec instance;
    private String dev_type;
    private String isleader;

    //获取当前分辨率的宽
    public int getWidthSize(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    //获取当前分辨率的高
    public int getHeightize(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Device type "01" or leader "01" gets the full host menu. Otherwise only device type "02"
     * gets the attendee menu, so by then isleader is not "01".
     */
    private void clickName(String itemname) {
        if (enableLasels.contains(itemname)) {
            Toast.makeText(this, itemname + "不可用", Toast.LENGTH_SHORT).show();
            return;
        }
        if (dev_type.equals("01") || isleader.equals("01")) {
            switch (itemname) {
                case "返回桌面":
                    Log.e("====", Build.VERSION.SDK_INT + "");
                    // On API 23+ the floating menu needs overlay permission; without it the tap
                    // does nothing.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (!Settings.canDrawOverlays(this)) {
                            return;
                        } else {
                            Intent intent = new Intent(MainActivitySec.this, FloatMenuService.class);
                            intent.putExtra("type", 1);
                            // The floating menu service is started first, so the way back into the
                            // app exists before the home screen covers it.
                            startService(intent);
                            //返回桌面
                            Intent home = new Intent(Intent.ACTION_MAIN);
                            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            home.addCategory(Intent.CATEGORY_HOME);
                            startActivity(home);
                            // These returns stand in for break; removing them would fall through
                            // into the next cases.
                            return;
                        }
                    } else {
                        Intent intent = new Intent(MainActivitySec.this, FloatMenuService.class);
                        intent.putExtra("type", 1);
                        startService(intent);
                        //返回桌面
                        Intent home = new Intent(Intent.ACTION_MAIN);
                        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        home.addCategory(Intent.CATEGORY_HOME);
                        startActivity(home);
                        return;
                    }

                case "外部视频":
                case "公共白板":
                case "签到":
                case "同屏共享":
                case "屏幕共享":
                case "暂停会议":
                case "继续会议":
                case "结束会议":
                case "投票表决":
                case "桌牌显示":
                    // Host-only meeting controls are routed through isUseDev01.
                    isUseDev01(itemname);
                    break;

                case "会议资料":
                    //查看资料
                    Helper.switchActivity(this, FilesActivity.class);
                    break;
                case "人员布局":
                case "与会分布图":
                    //会议室布图
                    Helper.switchActivity(this, MyMeetingMap.class);
                    break;

                case "会议议程":
                    Helper.switchActivity(this, MeetingAgendaActivity.class);
                    break;

                case "计算器":
                    Helper.switchActivity(this, CalculatorActivity.class);
                    break;

                case "视频播放":

                    Helper.switchActivity(this, VideoPlayActivity.class);
                    break;

                case "呼叫服务":
                    Helper.switchActivity(this, ServerActivity.class);
                    break;
                case "即时交流":
                    Helper.switchActivity(this, MsgActivity.class);
                    break;
                case "电子白板":
                    //个人白板
                    Helper.switchActivity(this, FilesShowOfPerson.class);
                    break;
                case "我的":
                    showMine();
                    break;
                case "开始录音":
                    startVoice();
                    break;
                case "停止录音":
                    stopVoice();
                    break;
                case "场景控制":
                    showDeviceControll();
                    break;
                case "离开":
                    // Leave and speak prompts are offered only while no screen push is running
                    // (isPushScreen == 0).
                    if (Config.isPushScreen == 0 && isleader.equals("01")) {
                        showLeaderTipsView("您确定要离开吗？");
                    }
                    break;
                case "发言":
                    if (Config.isPushScreen == 0 && isleader.equals("01")) {
                        showLeaderTipsView("您确定要发言吗？");
                    }
                    break;
                default:
                    break;
            }
        } else if (dev_type.equals("02") || isleader.equals("01")) {
            switch (itemname) {
                case "会议资料":
                    //查看资料
                    Helper.switchActivity(this, FilesActivity.class);
                    break;
                case "人员布局":
                case "与会分布图":
                    //会议室布图
                    Helper.switchActivity(this, MyMeetingMap.class);
                    break;

                case "会议议程":
                    Helper.switchActivity(this, MeetingAgendaActivity.class);
                    break;
                case "计算器":

                    Helper.switchActivity(this, CalculatorActivity.class);
                    break;
                case "视频播放":

                    Helper.switchActivity(this, VideoPlayActivity.class);
                    break;

                case "呼叫服务":
                    Helper.switchActivity(this, ServerActivity.class);
                    break;
                case "申请发言":
                    if (Config.isPushScreen == 0) {
                        // isleader is checked for emptiness first, so an empty or null value takes
                        // the request path instead of calling equals.
                        if (TextUtils.isEmpty(isleader)) {
                            showFYTipsView("确定向主持人申请发言？");
                        } else {
                            if (isleader.equals("01")) {
                                showLeaderTipsView("您确定要发言吗？");
                            } else {
                                showFYTipsView("确定向主持人申请发言？");
                            }
                        }
                    }
                    break;
                case "申请离开":
                    if (Config.isPushScreen == 0) {
                        if (TextUtils.isEmpty(isleader)) {
                            showFKTipsView("确定向主持人申请离开？");
                        } else {
                            if (isleader.equals("01")) {
                                showLeaderTipsView("您确定要离开吗？");
                            } else {
                                showFKTipsView("确定向主持人申请离开？");
                            }
                        }
                    }
                    break;
                case "申请同屏":
                    // Sharing can't be requested while the sign-in status is "01"; a
                    // wait-for-sign-in toast is shown instead.
                    if (Config.meetingSignStatus.equals("01")) {
                        ToastUtil.showSingletonShort("请等待签到结束.....");
                        return;
                    }
                    if (Config.isPushScreen == 0) {
                        if (TextUtils.isEmpty(isleader)) {
                            showTPTipsView("确定向主持人申请同屏？");
                        } else {
                            if (isleader.equals("01")) {
                                showShareScreenView("您确定要启动屏幕共享吗？");
                            } else {
                                showTPTipsView("确定向主持人申请同屏？");
                            }
                        }
                    }
                    break;
                case "桌牌显示":
                    Helper.switchActivity(this, ShowDesktopActivity.class);
                    break;
                case "个人白板":
                case "电子白板":
                    //个人白板
                    Helper.switchActivity(this, FilesShowOfPerson.class);
                    break;
                case "我的":
                    showMine();
                    break;
                case "外部视频":
                    Helper.switchActivity(this, ExternalVideoListActivity.class);
                    break;
                case "即时交流":
                    Helper.switchActivity(this, MsgActivity.class);
                    break;
                case "返回桌面":
                    Log.e("====", Build.VERSION.SDK_INT + "");
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (!Settings.canDrawOverlays(this)) {
                            return;
                        } else {
                            Intent intent = new Intent(MainActivitySec.this, FloatMenuService.class);
                            intent.putExtra("type", 1);
                            startService(intent);
                            //返回桌面
                            Intent home = new Intent(Intent.ACTION_MAIN);
                            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            home.addCategory(Intent.CATEGORY_HOME);
                            startActivity(home);
                            return;
                        }
                    } else {
                        Intent intent = new Intent(MainActivitySec.this, FloatMenuService.class);
                        intent.putExtra("type", 1);
                        startService(intent);
                        //返回桌面
                        Intent home = new Intent(Intent.ACTION_MAIN);
                        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        home.addCategory(Intent.CATEGORY_HOME);
                        startActivity(home);
                        return;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Handles taps in the "mine" menu. position must index the same mineMenu entry the adapter
     * shows, because the mute case renames that entry.
     */
    private void clickMineName(String itemname, int position) {
        if (enableLasels.contains(itemname)) {
            Toast.makeText(this, itemname + "不可用", Toast.LENGTH_SHORT).show();
            return;
        }
        switch (itemname) {
            case "个人资料":
                Helper.switchActivity(this, MyFilesActivity.class);
                break;
            case "计算器":
                Helper.switchActivity(this, CalculatorActivity.class);
                break;
            case "呼叫服务":
                Helper.switchActivity(this, ServerActivity.class);
                break;
            case "会议笔记":
                Helper.switchActivity(this, NotesActivity.class);
                break;
            case "注销":
                takeoff();
                break;
            case "静音":
            // Both mute labels are listed because the item's label flips between them, and the
            // renamed item must still reach this case.
            case "已静音":
                // Mute is ignored until the play binder is bound. The flag, the label and the
                // binder change together, so they can't drift apart.
                if (playBinder != null) {
                    audioEnable = !audioEnable;
                    String text = audioEnable ? "静音" : "已静音";
                    mineMenu.get(position).setName(text);
                    mineAdapter.notifyDataSetChanged();
                    playBinder.setVoiceEnable(audioEnable);
                    String toast = audioEnable ? "已取消静音" : "已设置静音";
                    ToastUtil.showTextLong(toast);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 主持设备可用的会议功能
     */
    private void isUseDev01(String itemname) {
        // Host-only meeting functions, reached from the first branch of clickName.
        switch (itemname) {
            case "签到":
                //进入会前签到,补签....
                if (Config.isSign.equals("02")) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", 2);
                    Helper.switchActivity(this, VoteBallotDetailActivity.class, bundle);
                } else {
                    Helper.switchActivity(this, SignInShowActivity.class);
                }
                break;
            case "投票表决":
                Helper.switchActivity(this, VoteBallotActivity.class);
                break;
            case "同屏共享":
            case "屏幕共享":
                showShareScreenView("您确定要启动屏幕共享吗？");
                break;
            case "继续会议":
            case "暂停会议":
                if (itemname.equals("暂停会议")) {
                    showMeetingView("您确定要暂停会议吗？");
                } else {
                    showMeetingView("您确定要继续会议吗？");
                }
                break;
            case "公共白板":
                //启动公共白板
                showPublicPaletteView("您确定要启动公共白板吗？");
                break;
            case "外部视频":
                Helper.switchActivity(this, ExternalVideoListActivity.class);
                break;
            case "桌牌显示":
                Helper.switchActivity(this, ShowDesktopActivity.class);
                // isUseDev01 is also reached by a leader on a device other than "01", so the card
                // is sent only from device type "01".
                if ("01".equals(dev_type)) {
                    sendCard();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 开启屏幕共享
     */
    public void showShareScreenView(String s) {
        TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(s);
        dialogFragment.show(getSupportFragmentManager(), "showShareScreenView");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                // The dialog is dismissed before starting the push. dismissAllowingStateLoss
                // avoids a state-loss exception if the activity has already saved its state.
                dialogFragment.dismissAllowingStateLoss();
                //启动屏幕共享
                onPushScreen();
            }
        });
    }

    /**
     * Static, so the capture consent outlives this activity instance, and later starts skip the
     * system prompt.
     */
    public static Intent mResultIntent;
    public static int mResultCode;

    /**
     * 启动屏幕捕捉的方法
     */
    public void onPushScreen() {
        // On API 23+ pushing needs overlay permission. Without it the user is sent to the settings
        // page, and request 1004 is not handled in onActivityResult, so the share has to be
        // started again after granting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                final TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance("推送屏幕需要APP出现在顶部.是否确定?");
                dialogFragment.show(getSupportFragmentManager(), "showMettingTips");
                dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
                    @Override
                    public void onClickCancel() {
                        dialogFragment.dismissAllowingStateLoss();
                    }

                    @Override
                    public void onClickOk() {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:svs.meeting.app"));
                        startActivityForResult(intent, 1004);
                        dialogFragment.dismissAllowingStateLoss();
                    }
                });
                return;
            }
        }
        // Acts as a toggle: a live sender means a push is running, so this tap stops it.
        if (RecordService2.streamingSender != null) {
            stopService(new Intent(getApplicationContext(), RecordService2.class));
        } else {
            startScreenPushIntent();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1002 is the screen-capture consent request. A cancelled prompt leaves everything
        // unchanged.
        if (requestCode == 1002) {
            if (resultCode != RESULT_OK) {
                return;
            } else {
                initDisable();
                // RESULT_OK is -1, which is non-zero, so the startScreenPushIntent call that
                // follows passes the stored-result check and starts the service.
                mResultCode = resultCode;
                mResultIntent = data;
                startScreenPushIntent();
            }
        }
    }

    /**
     * 启动服务
     */
    private void startScreenPushIntent() {
        // The service starts only once a consent result is stored. Otherwise the system consent
        // prompt is shown (API 21+), and below API 21 nothing happens.
        if (mResultIntent != null && mResultCode != 0) {
            startService(new Intent(getApplicationContext(), RecordService2.class));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaProjectionManager projectionManager = (MediaProjectionManager) getApplicationContext().getSystemService(MEDIA_PROJECTION_SERVICE);
            startActivityForResult(projectionManager.createScreenCaptureIntent(), 1002);
        }
    }

    /**
     * 是否同屏
     */
    private void showTPTipsView(String s) {
        TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(s);
        dialogFragment.show(getSupportFragmentManager(), "showTPTipsView");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                // The dialog stays open on OK and runs startTimeRun(10) while the request goes
                // out.
                dialogFragment.startTimeRun(10);
                sendInfo("shareScreen");
                // Marks that a screen-share request has been sent from this screen.
                Config.isRequestScreenMain = 0;
            }
        });
    }

    /**
     * 发送正常请求. 如发言/共享等 命令式
     */
    private void sendInfo(String jsonstring) {
        // Builds a request message and sends it over MQTT. Any JSONException, whether from
        // building the payload or reading clientInfo, drops the message after printing the trace.
        try {
            MqttManagerV3 mgr = MqttManagerV3.getInstance();
            JSONObject info = new JSONObject();
            info.put("type", jsonstring);
            String msg_info_send = info.toString();
            String tid = Config.clientInfo.getString("tid");
            // Fields are joined by the literal separator "\~^" in this order: display_name, tid,
            // MSG_REQUEST, JSON payload, epoch milliseconds, CLIENT_IP. For example,
            // sendInfo("shareScreen") carries {"type":"shareScreen"} in the fourth field.
            String send = Config.clientInfo.getString("display_name") + "\\~^" + tid + "\\~^" + MsgType.MSG_REQUEST + "\\~^" + msg_info_send + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
            mgr.send(send, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
