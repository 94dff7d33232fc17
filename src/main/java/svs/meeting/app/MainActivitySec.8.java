package svs.meeting.app;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

import svs.meeting.activity.BaseActivity;
import svs.meeting.adapter.BottomGridViewAdpter;
import svs.meeting.adapter.MineGridViewAdpter;
import svs.meeting.data.Config;
import svs.meeting.data.HomeBean;
import svs.meeting.data.MsgType;
import svs.meeting.service.AuthService;
import svs.meeting.service.FloatMenuService;
import svs.meeting.service.MqttManagerV3;
import svs.meeting.service.TimeIntentService;
import svs.meeting.service.VoiceRecoderService;
import svs.meeting.update.ApkUtils;
import svs.meeting.update.AppUtils;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.RequestManagerForMedia;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.ServiceUtils;
import svs.meeting.util.SystemHelper;
import svs.meeting.util.ToastUtil;
import svs.meeting.widgets.CustomPopWindow;

public class MainActivitySec extends BaseActivity implements EasyPermissions.PermissionCallbacks, View.OnClickListener, PopupWindow.OnDismissListener, TimeIntentService.onUpdateListener {
    public static MainActivitySec instance = null;
    private int theme = 0;
    private List<BottomGridViewAdpter> adapterList = new ArrayList<>();
    private boolean showJingYin = false;
    private VoiceRecoderService.PlayBinder playBinder;
    private boolean audioEnable = true;
    private String saveFileName = null;
    private JSONArray menuArray;
    private VoteBallotEntity entity;


    private boolean intercept = false;//是否取消下载
    private int progress;
    private ProgressBar mProgress;
    private Thread downLoadThread;
    private ProgressDialog progressDialog;
    private RelativeLayout rl_record;
    private ImageView iv_record;
    private String dev_type;
    private String meeting_id;
    private CustomPopWindow minePopWindow;
    private MineGridViewAdpter mineAdapter;
    private List<HomeBean> bottomHomeBeans;


    private void initRecorder() {
        try {
            if (Config.meetingInfo.has("isUseRecord") && "02".equals(Config.meetingInfo.getString("isUseRecord"))) {
                if (Config.meetingInfo.has("recordType") && "02".equals(Config.meetingInfo.getString("recordType"))) {
                    bindVideoService();
                    showJingYin = true;
                }
                if ("01".equals(dev_type)) {
                    String lable;
                    if ("01".equals(Config.meetingInfo.getString("record_status"))) {
                        lable = "停止录音";
                    } else {
                        lable = "开始录音";
                    }
                    if ("01".equals(dev_type)) {
                        HomeBean bean = null;
                        if (theme == 0)
                            bean = getHomeBeanByLabelBottomRed(lable);
                        else
                            bean = getHomeBeanByLabelBottomBlue(lable);
                        bottomHomeBeans.add(bean);
                    }
                    if (lable.equals("开始录音")) {
                        rl_record.setVisibility(View.VISIBLE);
                        iv_record.setVisibility(View.GONE);
                    } else {
                        rl_record.setVisibility(View.GONE);
                        iv_record.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void updateBottom() {
        for (int i = 0; i < adapterList.size(); i++) {
            adapterList.get(i).notifyDataSetChanged();
        }
    }

    private void updateMinServer() {
        if (minePopWindow != null && minePopWindow.isShowIng()) {
            if (mineAdapter != null) {
                mineAdapter.notifyDataSetChanged();
            }
        }
    }


    private void checkIsNormal() {
        RequestManagerForMedia.getInstance().mServiceStore.
                voiceStart().
                subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver<String>(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        if (!TextUtils.isEmpty(result)) {
                            updateRecordStatus("01");
                            updateVoice("停止录音");
                            ToastUtil.showTextLong("录音已开启");
                        }
                        dismissDialog();
                    }

                    @Override
                    public void onError(String message) {
                        LogUtils.e("doQuery onError", message);
                        dismissDialog();
                    }
                }));

    }

    @Override
    public void onUpdate(final int t) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (t == 0) {
                    try {
                        Config.vote_statu = 0;
                        Config.durationMinute_sign = 0;
                        Config.durationSenconds_sign = 0;
                        if (ServiceUtils.isServiceWork(MainActivitySec.this, "svs.meeting.service.TimeIntentService")) {
                            stopService(new Intent(MainActivitySec.this, TimeIntentService.class));

                        }
                        if (Config.clientInfo.getString("dev_type").equals("01")) {
                            String ql = "update votes set status='03' where id=" + entity.getId();
                            Map<String, String> re = Config.getParameters();
                            re.put("type", "hql");
                            re.put("batch", "1");
                            re.put("ql", ql);
                            re.put("encoding", "utf-8");
                            RequestManager.getInstance().mServiceStore.
                                    endVoteBallot(re).
                                    subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new ResultObserver<String>(new RequestManager.onRequestCallBack() {
                                        @Override
                                        public void onSuccess(String result) {
                                            LogUtils.e("sendVoteInfo onSuccess", result);
                                            if (!TextUtils.isEmpty(result)) {
                                                try {
                                                    MqttManagerV3 mqttManagerV3 = MqttManagerV3.getInstance();
                                                    JSONObject json = new JSONObject();
                                                    entity.setStatus("03");
                                                    String jStr = new Gson().toJson(entity);
                                                    JSONObject j = new JSONObject(jStr);
                                                    json.put("action", "close");
                                                    json.put("data", j);
                                                    String msg = json.toString();
                                                    String sender_id = Config.clientInfo.getString("tid");
                                                    String message = Config.clientInfo.getString("display_name") + "\\~^" + sender_id + "\\~^" + MsgType.MSG_VOTE + "\\~^" + msg + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
                                                    mqttManagerV3.send(message, "");
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                        @Override
                                        public void onError(String message) {
                                            LogUtils.e("sendVoteInfo onError", message);
                                        }
                                    }));
                        } else {
                            stopTimeService();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Config.durationMinute_sign = (t / 60) % 60;//分
                    Config.durationSenconds_sign = t % 60;//秒
                    String timeStr = Config.durationMinute_sign + ":" + Config.durationSenconds_sign;
                    SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
                    Date date = new Date();
                    try {
                        date = sdf.parse(timeStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    timeStr = sdf.format(date);
                }
            }
        });

    }

    private void showProgressDialog(String msg) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("请稍后");
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    /**
     * 发送消息
     *
     * @param action
     */
    private void sendRecorderMsg(String action) {
        MqttManagerV3 mqttManagerV3 = MqttManagerV3.getInstance();
        JSONObject json = new JSONObject();
        try {
            String sender_id = Config.clientInfo.getString("tid");
            String sender_name = Config.clientInfo.getString("display_name");
            json.put("action", action);
            String message = sender_name + "\\~^" + sender_id + "\\~^" + MsgType.MSG_RECORD + "\\~^" + json.toString() + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
            mqttManagerV3.send(message, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void stopThread() {
        try {
            if (voiceThread != null) {
                voiceThread.interrupt();
                voiceThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void updateRecordStatus(final String status) {
        String sql = "update meeting set record_status ='" + status + "' where id=" + meeting_id;
        Map<String, String> re = Config.getParameters();
        re.put("type", "sql");
        re.put("ql", sql);
        RequestManager.getInstance().mServiceStore.
                do_query(re).
                subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver<String>(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject json = new JSONObject(result);
                                if (json.getBoolean("success")) {
                                    if (Config.meetingInfo != null) {
                                        Config.meetingInfo.put("record_status", status);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }


                    @Override
                    public void onError(String message) {

                    }
                }));

    }

    /**
     * 结束前关闭录音
     */
    private void stopAllRecorder() {
        String sql = "update meeting set record_status ='02'";
        Map<String, String> re = Config.getParameters();
        re.put("type", "sql");
        re.put("ql", sql);
        RequestManager.getInstance().mServiceStore.
                do_query(re).
                subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver<String>(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject r = new JSONObject(result);
                                if (r.getBoolean("success")) {
                                    sendRecorderMsg("stop");
                                    stopEndMeeting();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String message) {
                        System.out.println(message);
                    }
                }));
    }

    private void stopEndMeeting() {
        RequestManagerForMedia.getInstance().mServiceStore.
                voiceStop().
                subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver<String>(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        if (!TextUtils.isEmpty(result)) {
                            endMeeting();
                        }
                        dismissDialog();
                    }

                    @Override
                    public void onError(String message) {
                        endMeeting();
                        dismissDialog();
                        LogUtils.e("doQuery onError", message);
                    }
                }));
    }

    /**
     * 静音操作
     */
    public void jingyin() {
        if (playBinder != null) {
            audioEnable = false;
            playBinder.setVoiceEnable(audioEnable);
        }
    }

    private void showNotifi() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("my_channel_01", "我是渠道名字", NotificationManager.IMPORTANCE_LOW);
            Toast.makeText(this, channel.toString(), Toast.LENGTH_SHORT).show();
            manager.createNotificationChannel(channel);
            notification = new Notification.Builder(this).setChannelId("my_channel_01")
                    .setContentTitle("5 new messages")
                    .setContentText("hahaha")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();
        } else {
            notification = new NotificationCompat.Builder(this)
                    .setContentTitle("5 new messages")
                    .setContentText("hahaha")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setOngoing(true)
                    .build();

        }
        manager.notify(111123, notification);

    }

    private void setTop() {
        SystemHelper.setTopApp(MainActivitySec.this);

    }

    private boolean isEnable(String ll) {
        if (Config.func_config == null) {
            return true;
        }
        for (int i = 0; i < menuArray.length(); i++) {
            try {
                JSONObject json = menuArray.getJSONObject(i);
                String label = json.getString("label");
                String enable = json.getString("enabled");
                if (ll.equals(label) || ((ll.equals("屏幕共享") && label.equals("同屏共享")))) {
                    if (enable.equals("01")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    public void onRequestPermissionsResult(boolean isCameraGranted, int requestCode, List<String> perms) {

    }


    private void sendMsg() {
        try {
            MqttManagerV3 mqttManagerV3 = MqttManagerV3.getInstance();
            JSONObject json = new JSONObject();
            json.put("action", "regist");
            json.put("type", "bind");
            json.put("registId", Config.CLIENT_IP);
            json.put("mac", LogUtils.getMacAddress(getApplicationContext()));
            String msg = json.toString();
            String sender_id = Config.clientInfo.getString("tid");
            String message = Config.clientInfo.getString("display_name") + "\\~^" + sender_id + "\\~^" + MsgType.MSG_TERMINAL_CONFIG + "\\~^" + msg + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
            mqttManagerV3.send(message, "");
            Log.e("einfo", "sendmsg=" + message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void returnDesk() {
        Log.e("====", Build.VERSION.SDK_INT + "");
        if (Build.VERSION.SDK_INT >= 23) {
            if (Settings.canDrawOverlays(this)) {
                Intent service = new Intent(MainActivitySec.this, FloatMenuService.class);
                service.putExtra("type", 1);
                startService(service);
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                home.addCategory(Intent.CATEGORY_HOME);
                startActivity(home);
            }
        } else {
            Intent service = new Intent(MainActivitySec.this, FloatMenuService.class);
            service.putExtra("type", 1);
            startService(service);
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
        }
    }

    private boolean isPad() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getWidth();
        display.getHeight();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y); // 屏幕尺寸
        if (screenInches >= 7.0) {//平板
            return true;
        } else {
            return false;
        }
    }

    private void netAccessReply() {
        try {
            MqttManagerV3 mqttManagerV3 = MqttManagerV3.getInstance();
            JSONObject json = new JSONObject();
            json.put("action", "reply");
            json.put("type", "scan");
            json.put("mac", LogUtils.getMacAddress(getApplicationContext()));
            json.put("client_id", Config.clientInfo.getString("tid"));
            String msg = json.toString();
            String sender_id = Config.clientInfo.getString("tid");
            String message = Config.clientInfo.getString("display_name") + "\\~^" + sender_id + "\\~^" + MsgType.MSG_NETWORK_ASSESS + "\\~^" + msg + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
            mqttManagerV3.send(message, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startAuthService() {
        Intent intent = new Intent(MainActivitySec.this, AuthService.class);
        startService(intent);
    }

    private void stopAuthService() {
        Intent intent = new Intent(MainActivitySec.this, AuthService.class);
        stopService(intent);
    }

    private void sendBroadCast() {
        Intent intent = new Intent(AuthService.ACTION);
        intent.putExtra("type", "exit");
        intent.putExtra("detail", "asdfsdafasd");
        sendBroadcast(intent);
    }


    public void startTimer(VoteBallotEntity votes) {
        int time = 60;
        if (ServiceUtils.isServiceWork(MainActivitySec.this, "svs.meeting.service.TimeIntentService")) {
        } else {
            entity = votes;
            if (votes != null) {
                time = Integer.parseInt(votes.getDuration());
            }
            Intent i = new Intent(MainActivitySec.this, TimeIntentService.class);
            i.putExtra("time", time);
            startService(i);
            TimeIntentService.setOnUpdateListener(MainActivitySec.this);

        }
    }


    class VoiceThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                for (int i = 0; i < 10; ++i) {
                    voiceHander.sendEmptyMessage(0);
                    sleep(500);
                }
                voiceHander.sendEmptyMessage(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    private void stopTimeService() {
        try {
            if (Config.clientInfo.getString("dev_type").equals("02")) {
                if (ServiceUtils.isServiceWork(MainActivitySec.this, "svs.meeting.service.TimeIntentService")) {
                    stopService(new Intent(MainActivitySec.this, TimeIntentService.class));
                }
                finish();
            }
        } catch (Exception e) {

        }
    }

    private VoiceThread voiceThread = null;


    private AlertDialog updateDialog = null;

    private void udpateVresion() {
        String updateConfig = Config.app_update;
        if (!TextUtils.isEmpty(updateConfig)) {
            AppUtils.getVersionCode(MainActivitySec.this);
            String versionName = AppUtils.getVersionName(MainActivitySec.this);
            com.alibaba.fastjson.JSONObject updateInfo = com.alibaba.fastjson.JSONObject.parseObject(updateConfig);
            String apkPath;
            if (Config.VERSION.equals("ty")) {
                if (!versionName.equals(updateInfo.getString("ty_version"))) {
                    apkPath = updateInfo.getString("ty_path");
                    apkUrl = Config.WEB_URL + "/" + apkPath;
                    showUpdateDialog();
                }
            } else {
                if (!versionName.equals(updateInfo.getString("zx_version"))) {
                    apkPath = updateInfo.getString("zx_path");
                    apkUrl = Config.WEB_URL + "/" + apkPath;
                }
            }
        }
    }

    private String apkUrl;

    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivitySec.this);
        builder.setTitle("软件版本更新");
        builder.setMessage("有最新的软件包，请下载!");
        builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showDownloadDialog();
            }
        });
        builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new AlertDialog.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(dialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.actionbar_color));
            }
        });
        dialog.show();
    }

    private void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivitySec.this);
        builder.setTitle("软件版本更新");
        View v = LayoutInflater.from(MainActivitySec.this).inflate(R.layout.progress, null);
        mProgress = (ProgressBar) v.findViewById(R.id.progress);
        builder.setView(v);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                intercept = true;
            }
        });
        updateDialog = builder.create();
        updateDialog.setCanceledOnTouchOutside(false);
        updateDialog.show();
        downloadApk();
    }

    private void downloadApk() {
        downLoadThread = new Thread(mdownApkRunnable);
        downLoadThread.start();
    }

    private void installAPK() {
        File file = new File(saveFileName);
        if (!file.exists()) {
            return;
        }
        ApkUtils.installAPk(MainActivitySec.this, file);
    }

}
