package svs.meeting.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import com.google.gson.Gson;
import com.trycatch.mysnackbar.TSnackbar;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

import svs.meeting.activity.BaseActivity;
import svs.meeting.activity.PlayVideoActivity;
import svs.meeting.activity.ShowDesktopActivity;
import svs.meeting.data.Config;
import svs.meeting.data.EventEntity;
import svs.meeting.data.MettingDeviceBean;
import svs.meeting.data.MsgType;
import svs.meeting.service.FloatPointService;
import svs.meeting.service.MqttManagerV3;
import svs.meeting.service.TimeIntentService;
import svs.meeting.service.TimerService;
import svs.meeting.service.VoiceRecoderService;
import svs.meeting.service.VoteSignTimerService;
import svs.meeting.util.Helper;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.RxBus;
import svs.meeting.util.ServiceUtils;
import svs.meeting.util.SnackbarUtils;
import svs.meeting.util.XLog;
import svs.meeting.widgets.TipsDialogFragment;

public class MainActivitySec extends BaseActivity implements EasyPermissions.PermissionCallbacks, View.OnClickListener,
        PopupWindow.OnDismissListener, TimeIntentService.onUpdateListener {

    private boolean isShow = true;
    private boolean isShow2 = true;

    private String seat_no;
    private String meeting_id;

    private String isleader;
    private String dev_type;
    private LinearLayout tv_pause;



    @Override
    protected void onResume() {
        super.onResume();
        if (isShow) {
            try {
                isShow = false;
                Thread.sleep(1000);
                String[] mPerms = {"android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.SYSTEM_ALERT_WINDOW"};
                requestPerms(mPerms, 100, "请求权限，否则无法正常运行");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Config.inMainActivity = true;
        updateBottom();
        if (sendFlag == 1) {
            sendSign2();
            sendFlag = 0;
        }
    }

    @Override
    protected void onDestroy() {
        try {
            if (myReceiver != null) {
                unregisterReceiver(myReceiver);
                myReceiver = null;
            }
            unbindService(Config.connection);
        } catch (Exception e) {
            XLog.error(e.toString(),MainActivitySec.class);
        }

        stopAuthService();

        try {
            unbindService(voiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean isFloat = ServiceUtils.isServiceWork(MainActivitySec.this, "svs.meeting.service.FloatPointService");
        if (isFloat) {
            stopService(new Intent(this, FloatPointService.class));
        }

        mCompositeDisposable.clear();

        super.onDestroy();
    }

    /**
     * 手机签到
     */
    public void sendSign2() {
        try {
            MqttManagerV3 mqttManager = MqttManagerV3.getInstance();
            JSONObject data = new JSONObject();
            data.put("dev_type", dev_type);
            data.put("action", "enter");
            data.put("isleader", isleader);
            String jsonStr = data.toString();

            String tid = Config.clientInfo.getString("tid");
            String rawData = Config.clientInfo.getString("display_name") + "\\~^" + tid + "\\~^"
                    + MsgType.MSG_LOGIN + "\\~^" + jsonStr + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
            mqttManager.send(rawData, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void requestPerms(String[] perms, int requestCode, String des) {
        if (perms.length == 0) {
            return;
        }
        NotificationManagerCompat notification = NotificationManagerCompat.from(MainActivitySec.this);
        boolean isOpened = notification.areNotificationsEnabled();
        if (EasyPermissions.hasPermissions(this, perms)) {
            onRequestPermissionsResult(true, requestCode, null);
        } else {
            //没有权限，申请权限。
            EasyPermissions.requestPermissions(MainActivitySec.this, des, requestCode, perms); //这里去请求权限。EasyPermissions.PermissionCallbacks 里的回调是请求的结果。
        }
    }

    /**
     * 处理权限请求回调结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this); //调用EasyPermissions框架处理结果。
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        onRequestPermissionsResult(true, requestCode, perms);

        if (isShow2) {
            isShow2 = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    ShowWindow("同屏,视频点播等需要取得权限以使用悬浮窗,否则无法正常运行");
                }
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        onRequestPermissionsResult(false, requestCode, perms);

        if (isShow2) {
            isShow2 = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    ShowWindow("同屏,视频点播等需要取得权限以使用悬浮窗,否则无法正常运行");
                }
            }
        }
    }

    private void ShowWindow(String msg) {
        TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(msg);
        dialogFragment.show(getSupportFragmentManager(), "showMettingTips");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:svs.meeting.app"));
                startActivityForResult(intent, 1004);//悬浮窗权限请求
                dialogFragment.dismissAllowingStateLoss();
            }
        });
    }

    /**
     * 广播接收器
     */

    private BaseActivity.LocalReceiver myReceiver = null;

    private String getNowTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(new Date());
    }

    /**
     * 发送投票开始消息；flag 为 "02" 时先按 alone_sign 检查签到和投票结果
     */
    private void sendVote(String flag, String ip) {
        try {
            if (flag.equals("02")) {
                String voteId = voteObject.getString("id");
                String atts = voteObject.getString("atts");
                JSONObject attsObject = new JSONObject(atts);
                if (attsObject.getString("alone_sign").equals("true")) {
                    isVoteSigned(voteId, ip);
                } else {
                    isVote(voteId, ip);
                }
            } else {
                MqttManagerV3 mqttManager = MqttManagerV3.getInstance();
                JSONObject data = new JSONObject();
                data.put("action", "start");
                data.put("data", voteObject);
                String jsonStr = data.toString();

                String tid = Config.clientInfo.getString("tid");
                String rawData = Config.clientInfo.getString("display_name") + "\\~^" + tid + "\\~^"
                        + MsgType.MSG_VOTE + "\\~^" + jsonStr + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
                mqttManager.send(rawData, ip);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ShowSuccs(String msg) {
        SnackbarUtils.Custom(tv_pause, msg, 2000).gravityFrameLayout(1).backColor(getResources().getColor(R.color.color_58bf22))
                .messageColor(getResources().getColor(R.color.white)).leftAndRightDrawable(R.drawable.tips_xiaolian, null).radius(5)
                .setAction("确定", view -> {
                }).setCallback(new TSnackbar.Callback() {
            @Override
            public void onDismissed(TSnackbar TSnackbar, int event) {
                super.onDismissed(TSnackbar, event);

                if (msg.contains("同屏共享已同意")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        //先判断是否有权限。
                        if (Settings.canDrawOverlays(MainActivitySec.this)) {
                            onPushScreen();
                            initDisable();
                        } else {
                            ShowWindow("同屏共享需要取得权限以使用悬浮窗");
                        }
                    } else {
                        //6.0 以下无需悬浮窗权限
                        initDisable();
                        onPushScreen();
                    }
                } else if (msg.contains("申请离开已同意")) {
                    Bundle bundle = new Bundle();
                    if (Config.meetingSignStatus.equals("01")) {
                        bundle.putString("flag", "1");
                        Helper.switchActivity(MainActivitySec.this, ShowDesktopActivity.class, bundle);
                    } else {
                        bundle.putBoolean("isEnd", true);
                        bundle.putString("flag", "1");
                        Helper.switchActivity(MainActivitySec.this, ShowDesktopActivity.class, bundle);
                    }
                }
            }
        }).show();
    }

    private void ShowError(String msg) {
        SnackbarUtils.Custom(tv_pause, msg, 2000).gravityFrameLayout(1).backColor(getResources().getColor(R.color.color_6a87ae))
                .messageColor(getResources().getColor(R.color.white)).leftAndRightDrawable(R.drawable.tips_tanhao, null).radius(5).show();
    }

    private ServiceConnection voiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            playBinder = (VoiceRecoderService.PlayBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public static MainActivitySec instance = null;

    /**
     * 收到退会消息
     */
    private void doLeave() {
        String hql = "update logins set login_type='02' where seat_no='" + escapeHql(seat_no) + "' and meeting_id=" + meeting_id;
        Map<String, String> params_logins = Config.getParameters();
        params_logins.put("type", "hql");
        params_logins.put("ql", hql);
        RequestManager.getInstance().mServiceStore.setMeetingStatu(params_logins)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {

                    @Override
                    public void onSuccess(String result) {
                        LogUtils.e("onSuccess", result);
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                if (jsonObject.getBoolean("success")) {
                                    MqttManagerV3 mqttManager = MqttManagerV3.getInstance();
                                    JSONObject data = new JSONObject();
                                    data.put("action", "leave");

                                    String jsonStr = data.toString();

                                    String tid = Config.clientInfo.getString("tid");
                                    String  rawData = Config.clientInfo.getString("display_name") + "\\~^" + tid + "\\~^"
                                            + MsgType.MSG_LOGIN + "\\~^" + jsonStr + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
                                    mqttManager.send(rawData, "");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {
                        LogUtils.e("sendVoteInfo onError", errorMsg);
                    }
                }));
    }

    private String liveUrl;

    private CompositeDisposable mCompositeDisposable;
    private int sendFlag;

    private JSONObject voteObject;


    private String mVoteId;
    private String userLabel;

    private void isLogin() {
        String hql = "select * from logins where login_type<>'02' and meeting_id=" + meeting_id;
        Map<String, String> params_logins = Config.getParameters();
        params_logins.put("type", "hql");
        params_logins.put("ql", hql);
        RequestManager.getInstance().mServiceStore.do_query(params_logins)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {

                    @Override
                    public void onSuccess(String result) {
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject resultObject = new JSONObject(result);
                                if (resultObject.getBoolean("success")) {
                                    JSONArray jsonArray = new JSONArray(resultObject.getString("rows"));
                                    doQuery(jsonArray.length(), "login");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {
                        LogUtils.e("doQuery onError", errorMsg);
                    }
                }));
    }

    private void doQuery(int length, String flag) {
        String hql = "select * from meeting_devices where meeting_id=" + meeting_id + " and (dev_type='01' or dev_type='02')" + " and enabled='01' order by tid asc";
        Map<String, String> params_device = Config.getParameters();
        params_device.put("type", "hql");
        params_device.put("ql", hql);
        RequestManager.getInstance().mServiceStore.do_query(params_device)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {

                    @Override
                    public void onSuccess(String result) {
                        Gson gson = new Gson();
                        MettingDeviceBean devices = gson.fromJson(result, MettingDeviceBean.class);
                        if (devices.getSuccess()) {
                            if (devices.getRows().size() == length) {
                                if (flag.equals("login")) {
                                    boolean isTimer = ServiceUtils.isServiceWork(MainActivitySec.this, "svs.meeting.service.TimerService");
                                    if (isTimer) {
                                        Intent intent = new Intent(MainActivitySec.this, TimerService.class);
                                        stopService(intent);
                                    }

                                    updateSignInfo(flag);
                                } else if (flag.equals("vote")) {
                                    boolean isTimer = ServiceUtils.isServiceWork(MainActivitySec.this, "svs.meeting.service.VoteSignTimerService");
                                    if (isTimer) {
                                        Intent intent = new Intent(MainActivitySec.this, VoteSignTimerService.class);
                                        stopService(intent);
                                    }

                                    updateSignInfo(flag);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {
                        LogUtils.e("doQuery onError", errorMsg);
                    }
                }));
    }

    private void updateSignInfo(String flag) {
        String hql = "";
        if (flag.equals("login")) {
            if (!Config.meetingSignStatus.equals("01")) return;
            hql = "update meeting set sign_status='02'  where id=" + meeting_id;
        } else {
            hql = "update votes set sign_status='02'  where id=" + mVoteId;
        }

        Map<String, String> params_update = Config.getParameters();
        params_update.put("type", "hql");
        params_update.put("ql", hql);
        RequestManager.getInstance().mServiceStore.endSign(params_update)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {

                    @Override
                    public void onSuccess(String result) {
                        LogUtils.e("getSignInfo onSuccess", result);
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                if (jsonObject.getBoolean("success")) {
                                    if (flag.equals("login")) {
                                        Config.meetingSignStatus = "02";
                                        sendSignInfoEnd();
                                    } else if (flag.equals("vote")) {
                                        sendSignInfoEnd2();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {
                        LogUtils.e("doQuery onError", errorMsg);
                    }
                }));
    }

    private void isLogin2(String vote_id) {
        String hql = "select * from vote_logins where login_type<>'02' and vote_id=" + vote_id;
        Map<String, String> params_logins = Config.getParameters();
        params_logins.put("type", "hql");
        params_logins.put("ql", hql);
        RequestManager.getInstance().mServiceStore.do_query(params_logins)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {

                    @Override
                    public void onSuccess(String result) {
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject resultObject = new JSONObject(result);
                                if (resultObject.getBoolean("success")) {
                                    JSONArray jsonArray = new JSONArray(resultObject.getString("rows"));
                                    doQuery(jsonArray.length(), "vote");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {
                        LogUtils.e("doQuery onError", errorMsg);
                    }
                }));
    }

    private void startShareVideo(String url, String userLabel) {
        Bundle bundle = new Bundle();
        bundle.putString("playUrl", url);
        bundle.putInt("flag", 1);
        bundle.putString("userLabel", userLabel);
        bundle.putString("filePath", Config.filePath);

        Intent intent = new Intent(this, PlayVideoActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void startFloatService() {
        Intent intent = new Intent(MainActivitySec.this, FloatPointService.class);
        intent.putExtra("playUrl", liveUrl);
        intent.putExtra("flag", shareFlag);
        intent.putExtra("userLabel", userLabel);
        intent.putExtra("isVideoShare", true);
        intent.putExtra("filePath", Config.filePath);
        startService(intent);
    }

    private int shareFlag;

    private static String escapeHql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    private void isVoteSigned(String vote_id, String sign_id) {
        String hql = "select * from vote_logins where login_type<>'02' and vote_id='" + escapeHql(vote_id) + "' and ip_addr='" + escapeHql(sign_id) + "'";
        Map<String, String> params_logins = Config.getParameters();
        params_logins.put("type", "hql");
        params_logins.put("ql", hql);
        RequestManager.getInstance().mServiceStore.do_query(params_logins)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {

                    @Override
                    public void onSuccess(String result) {
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject resultObject = new JSONObject(result);
                                if (resultObject.getBoolean("success")) {
                                    JSONArray jsonArray = new JSONArray(resultObject.getString("rows"));
                                    if (jsonArray.length() > 0) {
                                        isVote(vote_id, sign_id);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {
                        LogUtils.e("doQuery onError", errorMsg);
                    }
                }));
    }

    private void isVote(String vote_id, String sign_id) {
        String hql = "select * from vote_result where vote_id='" + escapeHql(vote_id) + "' and seat_no='" + escapeHql(sign_id.substring(sign_id.lastIndexOf(".") + 1)) + "'";
        Map<String, String> params_vote = Config.getParameters();
        params_vote.put("type", "hql");
        params_vote.put("ql", hql);
        RequestManager.getInstance().mServiceStore.do_query(params_vote)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {

                    @Override
                    public void onSuccess(String result) {
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject resultObject = new JSONObject(result);
                                if (resultObject.getBoolean("success")) {
                                    JSONArray jsonArray = new JSONArray(resultObject.getString("rows"));
                                    if (jsonArray.length() <= 0) {
                                        //这里可以发送开始消息
                                        MqttManagerV3 mqttManager = MqttManagerV3.getInstance();
                                        JSONObject data = new JSONObject();
                                        data.put("action", "start");
                                        data.put("data", voteObject);
                                        data.put("durationMinute", Config.durationMinute_sign);
                                        data.put("durationSenconds", Config.durationSenconds_sign);
                                        String jsonStr = data.toString();

                                        String tid = Config.clientInfo.getString("tid");
                                        String rawData = Config.clientInfo.getString("display_name") + "\\~^" + tid + "\\~^"
                                                + MsgType.MSG_VOTE + "\\~^" + jsonStr + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
                                        mqttManager.send(rawData, sign_id);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {
                        LogUtils.e("doQuery onError", errorMsg);
                    }
                }));
    }

    public void sendSignInfoEnd() {
        try {
            MqttManagerV3 mqttManager = MqttManagerV3.getInstance();
            JSONObject data = new JSONObject();
            data.put("action", "end");

            String jsonStr = data.toString();
            String tid = Config.clientInfo.getString("tid");
            String rawData = Config.clientInfo.getString("display_name") + "\\~^" + tid + "\\~^"
                    + MsgType.MSG_LOGIN + "\\~^" + jsonStr + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
            mqttManager.send(rawData, "");

            Config.isStartTimerService = false;

            EventEntity eventEntity = new EventEntity("sign_show", "close");
            RxBus.getInstance().send(eventEntity);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
