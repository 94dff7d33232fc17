/*
 * Startup screen that finds the meeting server, loads meeting and terminal settings into the
 * static Config fields, and routes the tablet to its next screen. On first window focus it either
 * asks for the server IP in a popup (also opened by shaking) or derives the URLs from the saved
 * host, then init binds LocalService and getSettings posts /get_settings. The reply goes through
 * ActHandler, which either routes at once by dev_type and login state (isLogin) or first calls
 * doQuery to find this device's IP by MAC address. After doQuery, getSignState either repeats init
 * and getSettings or routes. myReceiver and the shared Config.connection binding are torn down on
 * every path that leaves, and an RxBus subscription reacts to server setting-change and
 * terminal-config messages.
 */
package svs.meeting.app;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.activity.BaseActivity;
import svs.meeting.activity.EndActivity;
import svs.meeting.activity.ServiceActivity;
import svs.meeting.activity.ShowCheckInActivity;
import svs.meeting.activity.ShowDesktopActivity;
import svs.meeting.data.Config;
import svs.meeting.data.EventEntity;
import svs.meeting.data.MettingDeviceBean;
import svs.meeting.data.MsgType;
import svs.meeting.service.LocalService;
import svs.meeting.service.MessageProcessor;
import svs.meeting.util.DBUtil;
import svs.meeting.util.Helper;
import svs.meeting.util.HttpUtil;
import svs.meeting.util.IHttpCallback;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.RxBus;
import svs.meeting.util.SensorManagerHelper;
import svs.meeting.util.SharePreferenceUtil;
import svs.meeting.util.SnackbarUtils;
import svs.meeting.util.ToastUtil;
import svs.meeting.util.WDXSendMessage;
import svs.meeting.util.XLog;
import svs.meeting.widgets.CustomPopWindow;

public class SplashActivity extends BaseActivity {

    /**
     * Static, so it is shared by every TimerThread. Only the timeout path sets it to false and
     * nothing here sets it back, so a thread started after a timeout exits its loop at once.
     */
    private static boolean isRunning = true;
    private final static String TAG = SplashActivity.class.getName();
    /**
     * Becomes true only when every client and sign-setting field in ActHandler parsed without an
     * exception.
     */
    boolean loadComplete = false;

    /**
     * Created during construction on the main thread, so the no-argument Handler is tied to the
     * main looper and handleMessage runs there even when HTTP callbacks arrive on other threads.
     */
    private ActHandler actHandler = new ActHandler();
    private LinearLayout mainarea;

    private SharePreferenceUtil preferenceUtil;
    private CustomPopWindow popWindow;
    private Activity activity;

    /**
     * Baseline in System.nanoTime units that TimerThread subtracts from the current time.
     */
    private long startTime;
    private SensorManagerHelper sensorHelper;
    /**
     * True while the host popup is open. It stops a shake from opening a second one and is cleared
     * on dismiss.
     */
    private boolean show;
    /**
     * Makes the startup sequence run only on the first focus gain, although focus changes happen
     * many times.
     */
    private boolean started;

    /**
     * Non-null means init has registered this receiver and bound LocalService. Every teardown
     * unregisters it and sets it to null so a second unregister is not attempted.
     */
    private BaseActivity.LocalReceiver myReceiver = null;
    private boolean isReg = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Another instance already owns the task, so this one closes before any setup. onDestroy
        // then finds myReceiver, mCompositeDisposable and sensorHelper still null and skips them.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_splash);
        mainarea = findViewById(R.id.mainarea);
        activity = this;
        preferenceUtil = SharePreferenceUtil.getInstance(this);
        sensorHelper = new SensorManagerHelper(this);
        // A shake reopens the host popup unless it is already showing, so the server address can
        // be changed later.
        sensorHelper.setOnShakeListener(new SensorManagerHelper.OnShakeListener() {
            @Override
            public void onShake() {

                if (!show) {
                    showpop();
                }

            }
        });
        // Subscribed in onCreate, before init, so bus events are handled from the start; the
        // subscription is cleared in onDestroy.
        initRxBus();

    }

    private void init() {

        try {
            // Tears down a previous registration and binding first, so running init again after a
            // new IP does not register the receiver twice. The catch absorbs a failed unregister
            // or unbind.
            if (myReceiver != null) {

                unregisterReceiver(myReceiver);
                myReceiver = null;
                unbindService(Config.connection);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stores the broker connection values for LocalService under section "local". 1883 is the
        // standard MQTT port and the server is the host currently in Config.LOCAL_HOST.
        DBUtil.putConfigVariable("local", "server", Config.LOCAL_HOST);
        DBUtil.putConfigVariable("local", "port", "1883");
        DBUtil.putConfigVariable("local", "user", "sytem");
        DBUtil.putConfigVariable("local", "password", "manager");
        DBUtil.putConfigVariable("local", "mobile", Config.CLIENT_IP);
        //启动服务
        Intent myintent = new Intent(this, LocalService.class);
        // BIND_AUTO_CREATE starts LocalService if it is not running. Config.connection is one
        // static connection, so every unbindService in this class targets the same binding.
        bindService(myintent, Config.connection, BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(LocalService.ACTION);
        myReceiver = new LocalReceiver();
        registerReceiver(myReceiver, filter);
        MessageProcessor.getInstance().updateChatlogs();

    }

    private void showpop() {

        // Set before the popup is built so a shake during construction cannot open a second one.
        show = true;
        View view = LayoutInflater.from(this).inflate(R.layout.pop_host, null);
        handleLogic(view);
        // Outside touches do not dismiss it and onKeyDown swallows Back while it shows, so it
        // closes only through a valid IP in handleLogic.
        popWindow = new CustomPopWindow.PopupWindowBuilder(this)
                .setView(view)
                .setClippingEnable(false)
                .enableBackgroundDark(true)
                .enableOutsideTouchableDissmiss(false)
                .setBgDarkAlpha(5.0f)
                .setOnDissmissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        show = false;
                    }
                })
                .create()
                .showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, -130); //显示PopupWindow


    }

    private void handleLogic(View view) {

        EditText et_msg = view.findViewById(R.id.et_msg);
        String host = preferenceUtil.getHost();
        // Pre-fills the field with the host saved earlier, if any.
        if (!TextUtils.isEmpty(host)) {
            et_msg.setText(host);
        }
        TextView tv_ok = view.findViewById(R.id.tv_ok);
        tv_ok.setOnClickListener(view1 -> {
            String ip = et_msg.getText().toString();
            // An empty field does nothing, with no message.
            if (!TextUtils.isEmpty(ip)) {
                Pattern pattern = Pattern.compile("(2(5[0-5]{1}|[0-4]\\d{1})|[0-1]?\\d{1,2})(\\.(2(5[0-5]{1}|[0-4]\\d{1})|[0-1]?\\d{1,2})){3}");
                Matcher matcher = pattern.matcher(ip);
                if (matcher.matches()) {

                    preferenceUtil.setHost(ip);
                    Config.LOCAL_HOST = ip;
                    Config.WEB_HOST = Config.LOCAL_HOST + ":" + "8888";
                    Config.WEB_URL = "http://" + Config.WEB_HOST;
                    Config.VIDEOPUSH_URL = "rtmp://" + Config.LOCAL_HOST + "/live/screen_push";
                    popWindow.dissmiss();
                    show = false;

                    XLog.writeLog("");
                    RequestManager.getInstance().resetRequestManager();
                    LogUtils.getWifiSetting(SplashActivity.this);
                    // init runs before getSettings, the same order as at startup, so the service
                    // is bound again before the settings reply is handled.
                    init();
                    getSettings();
                } else {
                    ToastUtil.showSingletonShort("IP地址不合法,请重新输入");
                }


            }
        });


    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed while the host popup is showing, so the popup cannot be dismissed
            // without a valid IP.
            if (popWindow != null && popWindow.isShowIng()) {
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * flag selects what follows a successful status reply. 0 repeats init and getSettings now that
     * Config.CLIENT_IP is known, so the settings reply can carry client data. 1 routes by
     * dev_type.
     */
    private void getSignState(int flag) {
        Map parameters = Config.getParameters();
        parameters.put("ip", Config.CLIENT_IP);
        RequestManager.getInstance()
                .mServiceStore
                .mq_conn_status(parameters)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        Log.i(TAG, "getSignStateonSuccess: " + result);
                        JSONObject jsonObject;
                        try {
                            // The reply is only checked to be valid JSON; its fields are not read.
                            // Invalid JSON or a request error shows the "异常!" toast and nothing
                            // else happens.
                            jsonObject = new JSONObject(result);

                            if (flag == 0) {
                                init();
                                getSettings();

                            } else {

                                try {
                                    // This callback runs on the main thread, so the sleep holds
                                    // the UI for 500 ms before routing.
                                    Thread.sleep(500);

                                    // dev_type "03" opens ServiceActivity and closes this screen.
                                    // "04" shows a message asking to use a PC for the big-screen
                                    // side. Any other value goes to isLogin. A missing key lands
                                    // in the catch with no navigation.
                                    String dev_type = Config.clientInfo.getString("dev_type");
                                    if ("03".equals(dev_type)) {
                                        Helper.switchActivity(SplashActivity.this, ServiceActivity.class);
                                        finish();
                                    } else if ("04".equals(dev_type)) {
                                        ShowInfo("请使用pc进入大屏端!");

                                    } else {
                                        isLogin();
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtil.showSingletonLong("异常!");
                        }

                    }

                    @Override
                    public void onError(String error) {
                        LogUtils.e("onError   " + error);
                        ToastUtil.showSingletonLong("异常!");

                    }
                }));
    }


    private void ShowInfo(String content) {

        // Indefinite snackbar, so the message stays until its "退出" (exit) action runs
        // onBackPressed.
        SnackbarUtils.Indefinite(this.mainarea, content)
                .gravityFrameLayout(Gravity.CENTER)
                .backColor(getResources().getColor(R.color.color_6a87ae))
                .messageColor(getResources().getColor(R.color.white))
                .leftAndRightDrawable(R.drawable.tips_tanhao, null)
                .radius(5)
                .setAction("退出", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        onBackPressed();

                    }
                })
                .show();

    }

    private void getSettings() {

        LogUtils.i(LogUtils.getWifiSetting(this));
        // Sends this terminal's IP with terminal_type "02". The reply is posted to actHandler as
        // what 626688 with arg1 0 and arg2 1, so it is parsed on the main thread whatever thread
        // the HTTP callback uses.
        HashMap parameters = Config.getParameters();
        parameters.put("ip", Config.CLIENT_IP);
        parameters.put("terminal_type", "02");
        HttpUtil.requestURL(Config.WEB_URL + "/get_settings", parameters, new IHttpCallback() {
            @Override
            public void onHttpComplete(int what, String result) {

                XLog.warn("返回信息222222(" + (what == 626688) + "):" + result, SplashActivity.class);
                actHandler.sendMessage(actHandler.obtainMessage(626688, 0, 1, result));
            }
        }, "POST");
    }

    private CompositeDisposable mCompositeDisposable;

    private void initRxBus() {
        // Events are observed on the main thread, so the handler below can start activities and
        // show toasts directly.
        mCompositeDisposable = new CompositeDisposable();
        Disposable disposable = RxBus.getInstance()
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        if (o instanceof EventEntity) {
                            EventEntity entity = (EventEntity) o;
                            String type = entity.type;
                            String what = entity.value;
                            switch (type) {
                                case "MQTT_MSG":
                                    EventEntity.MQEntity mqEntity = entity.getMqEntity();
                                    String msgType = mqEntity.getMsgType();
                                    // For a setting change, action "end" opens EndActivity and
                                    // "clearClientData" is ignored. Any other action restarts
                                    // setup unless the content has a "version" key.
                                    if (MsgType.MSG_SETTING_CHANGE.equals(msgType)) {
                                        String content = mqEntity.getContent();
                                        JSONObject jsonObject = new JSONObject(content);
                                        String temp = jsonObject.getString("action");
                                        if (temp.equals("end")) {
                                            Helper.switchActivity(SplashActivity.this, EndActivity.class);
                                        } else if (temp.equals("clearClientData")) {

                                        } else {
                                            try {
                                                if (jsonObject.has("version")) {
                                                    return;
                                                }
                                                // Clearing CLIENT_IP makes the restarted splash go
                                                // through doQuery again to look the device up by MAC
                                                // address.
                                                Config.CLIENT_IP = "";
                                                Toast.makeText(getApplicationContext(), "更新配置...", Toast.LENGTH_SHORT).show();
                                                activitysManager.clearAll();

                                                if (myReceiver != null) {
                                                    unregisterReceiver(myReceiver);
                                                    myReceiver = null;
                                                }
                                                // Called even when myReceiver was already null. If
                                                // nothing is bound it throws, and the catch shows
                                                // the "restart the app" toast instead of
                                                // relaunching.
                                                unbindService(Config.connection);
                                                Helper.switchActivity(SplashActivity.this, SplashActivity.class);
                                            } catch (Exception e) {
                                                LogUtils.e("onDestroy: " + e);
                                                Toast.makeText(getApplicationContext(), "更新配置出错,请退出程序后,重新进入", Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                    } else if (MsgType.MSG_TERMINAL_CONFIG.equals(msgType)) {

                                        String content = mqEntity.getContent();
                                        // Only the part before the first ';' is parsed: for
                                        // content {"action":"start","type":"scan"};x, a scan start
                                        // sends the device reply through WDXSendMessage. A bind
                                        // start does nothing.
                                        String[] split = content.split(";");
                                        JSONObject jsonObject = new JSONObject(split[0]);
                                        String temp = jsonObject.getString("action");
                                        String type1 = jsonObject.getString("type");

                                        if (type1.equals("scan")) {

                                            if (temp.equals("start")) {
                                                //扫码 发送设备信息
                                                WDXSendMessage.sendReply(getApplicationContext());

                                            }

                                        } else if (type1.equals("bind")) {


                                            if (temp.equals("start")) {

                                            }
                                        }


                                    }
                                    break;

                                default:
                                    break;
                            }


                        }

                    }
                });
        mCompositeDisposable.add(disposable);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reloaded from preferences on every focus change, though the startup steps run only once
        // because of started.
        Config.LOCAL_HOST = preferenceUtil.getHost();
        if (hasFocus && !started) {
            started = true;

            if (TextUtils.isEmpty(Config.LOCAL_HOST)) {
                showpop();
            } else {
                Config.WEB_HOST = Config.LOCAL_HOST + ":" + "8888";
                Config.WEB_URL = "http://" + Config.WEB_HOST;
                Config.VIDEOPUSH_URL = "rtmp://" + Config.LOCAL_HOST + "/live/screen_push";
                // Checked before init, so this path never binds the service or registers the
                // receiver.
                if (getIntent().getBooleanExtra("openrecyclerview", false)) {
                    // this tablet was unbound from its seat: straight to the seat choice
                    Helper.switchActivity(this, ShowCheckInActivity.class);
                    finish();
                    return;
                }
                LogUtils.getWifiSetting(this);
                init();
                getSettings();
            }

        }
    }


    /**
     * Looks up this seat's login row for the current meeting. On a successful reply it releases
     * the service binding, sets Config.sign_statu and picks the next screen. A failed reply or
     * error leaves this screen open.
     */
    private void isLogin() {
        try {
            String meeting_id = Config.meetingInfo.getString("id");
            String tid = Config.clientInfo.getString("tid");
            String sql = "select * from logins where seat_no='" + tid + "' and meeting_id=" + meeting_id;
            Map parameters = Config.getParameters();
            parameters.put("type", "hql");
            parameters.put("ql", sql);
            RequestManager.getInstance()
                    .mServiceStore
                    .do_query(parameters)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String result) {
                            if (!TextUtils.isEmpty(result)) {

                                JSONObject jsonObj = null;
                                try {
                                    jsonObj = new JSONObject(result);

                                    if (jsonObj.getBoolean("success")) {

                                        // rows arrives as a string and is parsed a second time
                                        // into an array.
                                        JSONArray rows = new JSONArray(jsonObj.getString("rows"));
                                        int length = rows.length();

                                        try {
                                            // The callback runs on the main thread, so this sleep
                                            // holds the UI for 1.5 s before navigating.
                                            Thread.sleep(1500);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }


                                        try {
                                            // The binding is released here, before navigating,
                                            // because this activity is finished below.
                                            if (myReceiver != null) {
                                                unregisterReceiver(myReceiver);
                                                myReceiver = null;
                                            }
                                            unbindService(Config.connection);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        if (length > 0) {
                                            JSONObject jsonObject = rows.getJSONObject(0);
                                            // isleader is read before login_type is checked. If
                                            // the client has no isleader, the catch swallows the
                                            // exception and nothing navigates, even for login_type
                                            // "01".
                                            String isleader = Config.clientInfo.getString("isleader");
                                            String login_type = jsonObject.getString("login_type");
                                            // login_type "01" sets sign_statu 1 and opens
                                            // MainActivity. Otherwise ShowDesktopActivity opens
                                            // with flag "1" and sign_statu 0, and isEnd is added
                                            // unless the meeting sign status is "01" or isleader
                                            // is "01". For example, sign status "02" with isleader
                                            // "02" sets isEnd true.
                                            if (login_type.equals("01")) {
                                                Config.sign_statu = 1;
                                                Helper.switchActivity(SplashActivity.this, MainActivity.class);
                                            } else {
                                                Config.sign_statu = 0;
                                                Bundle bundle = new Bundle();
                                                if (Config.meetingSignStatus.equals("01")) {
                                                    bundle.putString("flag", "1");
                                                    Helper.switchActivity(SplashActivity.this, ShowDesktopActivity.class, bundle);
                                                } else {
                                                    if (TextUtils.isEmpty(isleader)) {
                                                        bundle.putBoolean("isEnd", true);
                                                        bundle.putString("flag", "1");
                                                        Helper.switchActivity(SplashActivity.this, ShowDesktopActivity.class, bundle);
                                                    }
                                                    else if (isleader.equals("01")) {
                                                        bundle.putString("flag", "1");
                                                        Helper.switchActivity(SplashActivity.this, ShowDesktopActivity.class, bundle);
                                                    } else {
                                                        bundle.putBoolean("isEnd", true);
                                                        bundle.putString("flag", "1");
                                                        Helper.switchActivity(SplashActivity.this, ShowDesktopActivity.class, bundle);
                                                    }
                                                }
                                            }
                                        } else {
                                            // No login row for this seat: sign_statu 0 and
                                            // ShowDesktopActivity with no extras.
                                            Config.sign_statu = 0;
                                            Helper.switchActivity(SplashActivity.this, ShowDesktopActivity.class);
                                        }

                                        // Reached only when success is true, so this screen stays
                                        // after an unsuccessful reply.
                                        finish();

                                    }


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }


                        }

                        @Override
                        public void onError(String error) {
                            LogUtils.e("doQuery onError", error);

                        }
                    }));

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Finds the meeting_devices row whose bind_ip holds this tablet's MAC address, taking the
     * lowest tid. It sets Config.CLIENT_IP from that row before handing flag to getSignState. The
     * jsonObject argument is not read.
     */
    private void doQuery(int meeting_id, JSONObject jsonObject, int flag) {

        Map parameters = Config.getParameters();

        String work_sql = "select * from meeting_devices where meeting_id='" + meeting_id + " 'and bind_ip='" + LogUtils.getMacAddress(getApplicationContext()) + " 'order by tid asc";
        parameters.put("ql", work_sql);
        RequestManager.getInstance()
                .mServiceStore
                .do_query(parameters)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        LogUtils.e("doQuery111 onSuccess", result);
                        Gson gson = new Gson();
                        MettingDeviceBean mettingDeviceBean = gson.fromJson(result, MettingDeviceBean.class);
                        // A reply that Gson cannot map throws out of this callback, and a false
                        // success shows nothing.
                        if (mettingDeviceBean.getSuccess()) {
                            List<MettingDeviceBean.RowsBean> rows = mettingDeviceBean.getRows();
                            if (rows.size() > 0) {
                                MettingDeviceBean.RowsBean rowsBean = rows.get(0);
                                String ip_addr = rowsBean.getIp_addr();
                                Config.CLIENT_IP = ip_addr;
                                // A matched row with an empty ip_addr shows "无效终端:null" (invalid
                                // terminal) and stops the flow.
                                if (TextUtils.isEmpty(Config.CLIENT_IP)) {
                                    ShowInfo("无效终端:null");

                                } else {

                                    getSignState(flag);

                                }
                            } else {
                                // No device row for this MAC: the binding is released and
                                // ShowCheckInActivity opens so a seat can be chosen.
                                try {
                                    if (myReceiver != null) {
                                        unregisterReceiver(myReceiver);
                                        myReceiver = null;
                                    }
                                    unbindService(Config.connection);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                Helper.switchActivity(SplashActivity.this, ShowCheckInActivity.class);
                                finish();
                            }

                        }
                    }

                    @Override
                    public void onError(String error) {
                        LogUtils.e("doQuery onError", error);
                        ToastUtil.showSingletonShort("异常");

                    }
                }));
    }


    private void reLogin() {
        // Reads the mobile and token saved in the local config table and posts them to doLogin2.
        String mobile = DBUtil.getConfigVariable("local", "mobile");
        String token = DBUtil.getConfigVariable("local", "token");
        doLogin(mobile, token);
    }


    private void doLogin(String mobile, String token) {
        HashMap parameters = Config.getParameters();
        parameters.put("mobile", mobile);
        parameters.put("token", token);
        HttpUtil.requestURL(Config.WEB_URL + "/pdti/mobile.doLogin2", parameters, new IHttpCallback() {
            @Override
            public void onHttpComplete(int what, String result) {
                LogUtils.i(TAG + ":abc", what + "---" + result);
                // Forwards the callback's own result code as what, so ActHandler treats 626688 and
                // 626961 specially and shows any other code's text as a toast.
                actHandler.sendMessage(actHandler
                        .obtainMessage(what, result));
            }
        });
    }


    @Override
    protected void onDestroy() {
        try {
            if (myReceiver != null) {
                unregisterReceiver(myReceiver);
                myReceiver = null;
            }
            // Unbinds only while Config.connectionIsBind is set. The catch covers a receiver or
            // connection that another path already released.
            if (Config.connectionIsBind) {
                unbindService(Config.connection);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mCompositeDisposable != null) {
            mCompositeDisposable.clear();
        }
        super.onDestroy();
        // Drops queued handler messages, such as a late settings reply or the TimerThread timeout,
        // so none runs against a destroyed activity.
        actHandler.removeCallbacksAndMessages(null);
        if (sensorHelper != null) {
            sensorHelper.stop();
        }
    }

    /**
     * Main-thread handler for the settings reply (what 626688), a network failure code (626961)
     * and any other message, whose text it shows as a toast.
     */
    class ActHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Read before the branch on what, so every message needs a non-null obj.
            String obj = msg.obj.toString();
            if (msg.what == 626688) {
                try {

                    JSONObject jsonObject;
                    LogUtils.e("ActHandler", "ActHandler=" + obj);
                    if (!TextUtils.isEmpty(obj)) {
                        jsonObject = new JSONObject(obj);
                        // On success the full reply is saved to preferences and the meeting fields
                        // are loaded. isSign defaults to "01" when the meeting has no such key.
                        if (jsonObject.has("success") && jsonObject.getString("success").equals("true")) {

                            LogUtils.e("msg", "msg.obj.toString()=" + obj);

                            preferenceUtil.setMeetingInfo(obj);
                            Config.meetingInfo = new JSONObject(jsonObject.getString("meeting"));
                            Config.meetingId = Config.meetingInfo.getInt("id");
                            Config.isSign = Config.meetingInfo.has("isSign") ? Config.meetingInfo.getString("isSign") : "01";
                            // Client fields are loaded only when both client and sign_setting are
                            // present. Any missing inner field aborts the rest of the block
                            // through its catch, leaving loadComplete false, while routing below
                            // still goes ahead.
                            if (jsonObject.has("client")&&jsonObject.has("sign_setting")) {
                                try {

                                    Config.clientInfo = jsonObject.getJSONObject("client");
                                    Config.signSetting = new JSONObject(jsonObject.getString("sign_setting"));
                                    Config.isAllowSignAgain = Config.signSetting.getBoolean("allow_sign_again");
                                    Config.display_atts = Config.clientInfo.getJSONObject("display_atts");
                                    Config.myid = Config.clientInfo.getString("id");
                                    Config.meetingSignStatus = Config.meetingInfo.getString("sign_status");
                                    Config.setFuncConfig(jsonObject.getJSONObject("config"));
                                    Config.setVideoConfig(jsonObject.getJSONObject("config"));
                                    loadComplete = true;

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                                // With CLIENT_IP already known, routing matches getSignState's
                                // flag 1 branch, except that the "03" branch here also unbinds the
                                // service before finishing.
                                if (!TextUtils.isEmpty(Config.CLIENT_IP)) {

                                    try {
                                        Thread.sleep(500);

                                        String dev_type = Config.clientInfo.getString("dev_type");
                                        if ("03".equals(dev_type)) {
                                            Helper.switchActivity(SplashActivity.this, ServiceActivity.class);
                                            unbindService(Config.connection);
                                            finish();
                                        } else if ("04".equals(dev_type)) {
                                            ShowInfo("请使用pc进入大屏端!");

                                        } else {
                                            isLogin();
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                } else {
                                    // Client data present but no IP: doQuery with flag 1 routes
                                    // right after the IP is found, without asking for settings
                                    // again.
                                    doQuery(Config.meetingId, jsonObject, 1);
                                }

                            } else {
                                // No client data: doQuery with flag 0 finds the IP, then
                                // getSignState repeats init and getSettings, so the next reply
                                // includes the client.
                                doQuery(Config.meetingId, jsonObject, 0);
                            }
                        } else if (jsonObject.getString("success").equals("false")) {
                            String message = jsonObject.getString("message");

                            // Matches the server's "set up a meeting in the admin side" text and
                            // shows the no-meeting-started message.
                            if (message.equals("请进入管理端设置会议")) {
                                ShowInfo("当前没有开始的会议,请到管理端设置会议");
                            }

                            else if (message.contains("无效终端")) {

                                // An invalid-terminal message containing "null" is handled like an
                                // unknown device: the meeting is stored and the device is looked
                                // up by MAC with flag 0. Other invalid-terminal messages are shown
                                // as they are.
                                if (message.contains("null")) {

                                    preferenceUtil.setMeetingInfo(obj);
                                    Config.meetingInfo = new JSONObject(jsonObject.getString("meeting"));
                                    Config.meetingId = Config.meetingInfo.getInt("id");

                                    doQuery(Config.meetingId, jsonObject, 0);

                                } else {
                                  ShowInfo(message);
                                }
                            }

                            else if (message.contains("终端类型")) {
                                // Shows the terminal-type mismatch message.
                                ShowInfo("终端类型不匹配....");
                            }


                            else {

                                // Any other failure message still stores the meeting and looks the
                                // device up with flag 0.
                                preferenceUtil.setMeetingInfo(obj);
                                Config.meetingInfo = new JSONObject(jsonObject.getString("meeting"));
                                Config.meetingId = Config.meetingInfo.getInt("id");

                                doQuery(Config.meetingId, jsonObject, 0);


                            }
                        }
                    } else {
                        // An empty reply is shown as a network error together with the raw text.
                        Toast.makeText(getApplicationContext(), "网络异常:" + obj, Toast.LENGTH_LONG).show();

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Handler handler = new Handler();
                    Runnable r = new Runnable() {
                        public void run() {

                        }
                    };
                    handler.postDelayed(r, 3000);
                }
            } else if (msg.what == 626961) {
                // This code is shown as a network error with the returned text.
                Toast.makeText(getApplicationContext(), "网络异常:" + obj, Toast.LENGTH_LONG).show();

                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {

                    }
                };
                handler.postDelayed(r, 3000);
            } else {
                // Any other code shows its text, for example the TimerThread timeout posted with
                // what 0.
                Toast.makeText(getApplicationContext(), obj, Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Polls every 500 ms and compares System.nanoTime with startTime. toSeconds truncates, so 10.9
     * s counts as 10 and the timeout first fires on a poll at 11 s or later. It then logs, clears
     * the shared isRunning flag and posts "登录超时" (login timeout) with what 0, which ActHandler
     * shows as a toast.
     */
    public class TimerThread extends Thread {

        @Override
        public void run() {
            super.run();
            while (isRunning) {
                try {
                    // An interrupted sleep is ignored and polling continues until the timeout is
                    // reached.
                    Thread.sleep(500);
                } catch (Exception e) {
                }
                long endTime = System.nanoTime();
                long seconds = TimeUnit.NANOSECONDS.toSeconds(endTime - startTime);
                if (seconds > 10) {
                    XLog.warn("登录超时", SplashActivity.class);
                    isRunning = false;
                    actHandler.sendMessage(actHandler.obtainMessage(0, 0, 1, "登录超时"));
                }
            }
        }
    }


}
