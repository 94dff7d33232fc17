/*
 * Lets a meeting terminal pick which seat it is, claim that seat on the server and then move on to
 * the matching main screen. onCreate applies the theme, writes local MQTT settings, binds
 * LocalService, registers a receiver and styles the title from Config.meetingInfo. It then lists
 * free seats in an 8-column grid and subscribes to RxBus. Tapping a seat opens a confirm dialog;
 * OK runs isSign, then sureSign, then getSetting, then isLogin, each started from the previous
 * request's success callback. The fields ip_addr, tid and display_name carry the chosen seat into
 * the later steps, and Config's static fields carry results to the next activity. Before leaving,
 * the receiver is unregistered and the service unbound.
 */
package svs.meeting.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.adapter.ShowCheckInAdapter;
import svs.meeting.app.MainActivitySec;
import svs.meeting.app.R;
import svs.meeting.app.SplashActivity;
import svs.meeting.data.Config;
import svs.meeting.data.EventEntity;
import svs.meeting.data.MettingDeviceBean;
import svs.meeting.data.MsgType;
import svs.meeting.service.LocalService;
import svs.meeting.service.MessageProcessor;
import svs.meeting.service.MqttManagerV3;
import svs.meeting.util.DBUtil;
import svs.meeting.util.Helper;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.RxBus;
import svs.meeting.util.SnackbarUtils;
import svs.meeting.util.StatusBarHelper;
import svs.meeting.util.StringUtils;
import svs.meeting.util.ToastUtil;
import svs.meeting.util.WDXSendMessage;
import svs.meeting.widgets.TipsDialogFragment;

/**
 * 说明: 终端通过一个页面选择各自的名字
 */
public class ShowCheckInActivity extends BaseActivity {

    RecyclerView rvData;
    ImageView imgBg;
    TextView txtTitle;

    /**
     * Hidden gesture state on the title: the count only grows while each tap comes within 600 ms
     * of the previous one.
     */
    private int clickTimes = 0;
    private Date clickTime = null;

    /**
     * Backing list for the adapter and the list the item-click handler indexes into; doQuery
     * replaces it and hands the same new list to the adapter so positions stay aligned.
     */
    private List<MettingDeviceBean.RowsBean> rows = new ArrayList<MettingDeviceBean.RowsBean>();
    private ShowCheckInAdapter adapter;
    private CompositeDisposable mCompositeDisposable;

    /**
     * Copied from the last tapped row; sureSign reads ip_addr into Config.CLIENT_IP, and sendIp
     * and sendMsg put display_name and tid into their message frames.
     */
    private String ip_addr, tid, display_name;
    /**
     * Holds the most recent confirm dialog so isSign's success callback can dismiss it after the
     * server answers.
     */
    private TipsDialogFragment dialogFragment;
    private int signCount;
    /**
     * isReg guards against registering the receiver twice and against unregistering it twice;
     * every teardown path checks both fields and clears them together.
     */
    private LocalReceiver myReceiver = null;
    private boolean isReg = false;
    /**
     * 0 selects the red style and 1 the blue one; set by initTheme.
     */
    private int theme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView because Android only styles views inflated
        // after setTheme.
        initTheme();
        setContentView(R.layout.activity_show_check_in);
        StatusBarHelper.translucent(this, Color.TRANSPARENT);
        ButterKnife.bind(this);
        // Binds the service and registers the receiver before any UI work, so the bind is in place
        // even if the title styling below fails.
        init();

        // Any missing key throws JSONException and skips every later styling step, so a meeting
        // without "size" keeps the default text size and colour.
        try {
            txtTitle.setText(Config.meetingInfo.getString("name"));
            // The value is discarded; a missing "font" key still throws and skips the size and
            // colour steps.
            Config.meetingInfo.getString("font");
            // The size is treated as pixels and converted with Helper.Px2Dp before it is handed to
            // setTextSize.
            int size = Config.meetingInfo.getInt("size");
            txtTitle.setTextSize(Helper.Px2Dp(this, size));
            String color = Config.meetingInfo.getString("color");
            // The colour is stored without '#', so FF0000 becomes #FF0000. A JSON null comes back
            // from getString as the text "null" and is skipped like an empty value.
            if (!TextUtils.isEmpty(color) && !"null".equals(color)) {
                txtTitle.setTextColor(Color.parseColor("#" + color));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        txtTitle.setLongClickable(true);
        // 快速连续点击标题后重新选择终端
        txtTitle.setOnClickListener(v -> {
            clickTimes++;
            // On the first tap clickTime is null, so the count resets to 0. Each later tap within
            // 600 ms adds one, and a longer gap resets it. The seventh tap in a quick chain
            // reaches 6.
            if (clickTime == null || (new Date().getTime() - clickTime.getTime() > 600)) {
                clickTimes = 0;
            }
            System.out.println(clickTimes);
            clickTime = new Date();
            // Clearing CLIENT_IP and passing "openrecyclerview" makes SplashActivity offer
            // terminal selection again. finish removes this page so Back does not return to it.
            if (clickTimes == 6) {
                Bundle mBundle = new Bundle();
                Config.CLIENT_IP = null;
                mBundle.putBoolean("openrecyclerview", true);
                Helper.switchActivity(ShowCheckInActivity.this, SplashActivity.class, mBundle);
                finish();
            }

        });
        //初始化RecyclerView
        rvData.setLayoutManager(new GridLayoutManager(this, 8));
        // The adapter is built on the same rows list that the click handler indexes by position.
        adapter = new ShowCheckInAdapter(this, R.layout.item_name, rows);
        rvData.setAdapter(adapter);
        //子条目item点击事件
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // The position is valid only while rows is the list the adapter is showing;
                // doQuery keeps the two in step.
                MettingDeviceBean.RowsBean rb = rows.get(position);
                ip_addr = rb.getIp_addr();
                tid = rb.getTid();
                display_name = rb.getDisplay_name();

                String dev_type = rb.getDev_type();
                // Types 01 and 02 get the same prompt, 03 gets the service-desk staff prompt, and
                // any other type opens no dialog.
                if (dev_type.equals("01")) {
                    showTipsViews("我是( " + display_name + " )?", tid);
                } else if (dev_type.equals("02")) {
                    showTipsViews("我是( " + display_name + " )?", tid);
                } else if (dev_type.equals("03")) {
                    showTipsViews("我是服务台工作人员( " + display_name + " )?", tid);
                }
            }
        });

        initRxBus();
        initData();
    }

    /**
     * Creates the composite that onDestroy clears, then listens on the app-wide bus on the main
     * thread. Only EventEntity objects with type MQTT_MSG are acted on; other objects pass through
     * without effect.
     */
    private void initRxBus() {
        mCompositeDisposable = new CompositeDisposable();

        Disposable disposable = RxBus.getInstance().toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // The catch keeps an exception from one malformed message from reaching
                        // RxJava's error path, which would end the subscription for all later
                        // events.
                        try {
                            if (o instanceof EventEntity) {
                                EventEntity entity = (EventEntity) o;
                                String entityType = entity.type;
                                String msgText = entity.value;
                                if (entityType.equals("MQTT_MSG")) {
                                    EventEntity.MQEntity mqEntity = entity.getMqEntity();
                                    String msgType = mqEntity.getMsgType();
                                    if (MsgType.MSG_LOGIN.equals(msgType)) {
                                        // Login content is split on ';'. Part 0 is JSON with the
                                        // action and part 2 is the client's tid, so "{...};a;12"
                                        // gives clientID 12. Fewer than three parts throws and is
                                        // caught below.
                                        String[] arrays = mqEntity.getContent().split(";");
                                        JSONObject jsonObject = new JSONObject(arrays[0]);
                                        String action = jsonObject.getString("action");
                                        if (action.equals("bind_ip")) {
                                            String clientID = arrays[2];
                                            // 用于显示 登录的客户端
                                            for (int i = 0; i < rows.size(); i++) {
                                                MettingDeviceBean.RowsBean clientInfo = rows.get(i);
                                                if (clientInfo.getTid().equals(clientID)) {
                                                    // Marks every row whose tid matches as bound, using
                                                    // this device's MAC, and then redraws the whole
                                                    // grid.
                                                    clientInfo.setBind_ip(LogUtils.getMacAddress(getApplicationContext()));
                                                }
                                            }
                                            adapter.notifyDataSetChanged();
                                        } else if (action.equals("unbind_ip")) {

                                            // On unbind the free-seat list is fetched again from
                                            // the server rather than edited locally.
                                            doQuery();
                                        }
                                    } else if (MsgType.MSG_SETTING_CHANGE.equals(msgType)) {
                                        String content = mqEntity.getContent();
                                        JSONObject jb = new JSONObject(content);
                                        String action = jb.getString("action");
                                        // 结束会议,关闭所有应用程序，转到结束界面
                                        if (action.equals("end")) {
                                            // Opens EndActivity without finishing this page.
                                            Helper.switchActivity(ShowCheckInActivity.this, EndActivity.class);
                                        } else if (!action.equals("clearClientData")) {
                                            try {
                                                // A settings change that carries a "version" key is
                                                // ignored here. Any other action except end and
                                                // clearClientData restarts the app through
                                                // SplashActivity.
                                                if (jb.has("version")) {
                                                    return;
                                                } else {
                                                    Toast.makeText(ShowCheckInActivity.this.getApplicationContext(), "更新配置...", Toast.LENGTH_SHORT).show();
                                                    // Clears the tracked activities, blanks CLIENT_IP
                                                    // and releases the receiver and service before
                                                    // restarting at the splash screen. If unbindService
                                                    // throws because the service is not bound, the catch
                                                    // shows the error toast instead of navigating.
                                                    activitysManager.clearAll();
                                                    Config.CLIENT_IP = "";
                                                    // 解除广播接受者
                                                    if (myReceiver != null) {
                                                        unregisterReceiver(myReceiver);
                                                        myReceiver = null;
                                                    }
                                                    // 解除service绑定
                                                    unbindService(Config.connection);
                                                    Helper.switchActivity(ShowCheckInActivity.this, SplashActivity.class);
                                                }
                                            } catch (Exception e) {
                                                LogUtils.e("onDestroy: " + e);
                                                Toast.makeText(ShowCheckInActivity.this.getApplicationContext(), "更新配置出错,请退出程序后,重新进入", Toast.LENGTH_SHORT).show();
                                            }

                                        }
                                    } else if (MsgType.MSG_TERMINAL_CONFIG.equals(msgType)) {
                                        String[] arrays = mqEntity.getContent().split(";");
                                        JSONObject jsonObject = new JSONObject(arrays[0]);
                                        String action = jsonObject.getString("action");
                                        String type = jsonObject.getString("type");
                                        // Scan starts are answered through WDXSendMessage. Bind
                                        // messages are ignored. Only unbind messages with action
                                        // start lead to navigation.
                                        if (type.equals("scan")) {
                                            if (action.equals("start")) {
                                                WDXSendMessage.sendReply(getApplicationContext());
                                            }
                                        } else if (type.equals("bind")) {
                                            // 绑定消息在此页面不处理
                                        } else if (type.equals("unbind") && action.equals("start")) {
                                            // If the unbind targets this device's MAC, CLIENT_IP
                                            // is cleared and the splash screen reopens seat
                                            // selection. Any other device's unbind just restarts
                                            // at the splash screen.
                                            if (jsonObject.getString("mac").equals(LogUtils.getMacAddress(getApplicationContext()))) {
                                                Bundle mBundle = new Bundle();
                                                Config.CLIENT_IP = null;
                                                mBundle.putBoolean("openrecyclerview", true);
                                                Helper.switchActivity(ShowCheckInActivity.this, SplashActivity.class, mBundle);
                                                finish();
                                            } else {
                                                Helper.switchActivity(ShowCheckInActivity.this, SplashActivity.class);
                                                finish();
                                            }
                                        }

                                    }
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        // Kept in the composite so onDestroy can dispose it and stop events reaching a destroyed
        // activity.
        mCompositeDisposable.add(disposable);
    }

    /**
     * 选择名字
     */
    private void showTipsViews(String text, final String tid) {
        // Each call makes a new dialog and overwrites the field. Cancel dismisses it at once,
        // while OK leaves it open until isSign's request succeeds.
        dialogFragment = TipsDialogFragment.getInstance(text, "重选", "确认");
        dialogFragment.show(getSupportFragmentManager(), "Tips");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                // Uses the tid captured when the dialog was built, not the field, so the check
                // targets the seat shown in the prompt.
                isSign(tid);
            }
        });
    }

    /**
     * 加载数据
     */
    private void initData() {
        // A missing logo key only skips the background; doQuery below still runs.
        try {
            //设置背景图片
            String bgi = Config.WEB_URL + "/" + Config.meetingInfo.getString("logo");
            // The logo path is appended to WEB_URL after a slash, so a logo value of img/bg.png
            // loads WEB_URL + "/img/bg.png".
            Glide.with(this).load(bgi).into(imgBg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        doQuery();//查询还没有被占用的人
    }

    /**
     * **********************1.0查询还没有被占用的人
     */
    private void doQuery() {
        try {
            // Selects this meeting's enabled seats of types 01 to 03 whose ip_addr has no devices
            // row with a non-null mac, ordered by tid. These are the seats not yet taken by a
            // device.
            String mSql = "select * from "
                    + " meeting_devices where (select count(1) as num from devices where devices.ip_addr = meeting_devices.ip_addr "
                    + " and devices.mac is not null) = 0 "
                    + " and meeting_id='"
                    + Config.meetingInfo.getString("id")
                    + "'"
                    + "and (dev_type='01' or dev_type='02' or dev_type='03') and enabled='01' order by tid asc\n";

            // Config.getParameters supplies the base request map. This query is sent with type
            // "hql" and the statement under "ql".
            Map map = Config.getParameters();
            map.put("type", "hql");
            map.put("ql", mSql);
            RequestManager.getInstance().mServiceStore.do_query(map)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String result) {
                            LogUtils.e("doQuery111 onSuccess", result);
                            MettingDeviceBean mdb = new Gson().fromJson(result, MettingDeviceBean.class);
                            // Only a successful response replaces the list. On success false or a
                            // network error the grid keeps its previous rows.
                            if (mdb.getSuccess()) {
                                rows = mdb.getRows();
                                adapter.setNewData(rows);
                            }
                        }

                        @Override
                        public void onError(String val) {
                            LogUtils.e("doQuery onError", val);
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * **********************2.0sign_sql查询该终端等会被占用
     */
    private void isSign(final String tid) {
        try {
            // Re-reads just the chosen seat at confirm time, so a seat taken since the grid was
            // loaded is caught before it is claimed.
            String s = "select * from meeting_devices where meeting_id="
                    + Config.meetingInfo.getString("id")
                    + " and (dev_type='01' or dev_type='02' or dev_type='03') and enabled='01' and tid='"
                    + tid + "' order by tid asc";
            Map map = Config.getParameters();
            map.put("ql", s);
            RequestManager.getInstance().mServiceStore.do_query(map)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String result) {
                            LogUtils.e(tid + "doQuery22 onSuccess", result);
                            MettingDeviceBean mdb = new Gson().fromJson(result, MettingDeviceBean.class);
                            if (mdb.getSuccess()) {
                                List<MettingDeviceBean.RowsBean> rows = mdb.getRows();
                                // Only the first matching row is checked. An empty bind_ip lets
                                // the claim proceed, a filled one shows the occupied toast, and no
                                // rows does nothing.
                                if (rows.size() > 0) {
                                    String bind_ip = rows.get(0).getBind_ip();
                                    if (TextUtils.isEmpty(bind_ip)) {
                                        sureSign(tid);
                                    } else {
                                        ToastUtil.showSingletonShort("该终端已被占用");
                                    }
                                }
                            }
                            // The dialog closes after any successful response, including success
                            // false. On a network error it stays open.
                            if (dialogFragment != null) {
                                dialogFragment.dismissAllowingStateLoss();
                            }
                        }

                        @Override
                        public void onError(String val) {
                            LogUtils.e("doQuery onError", val);
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * **********************3.0签到
     */
    private void sureSign(String tid) {
        try {
            String meeting_id = Config.meetingInfo.getString("id");
            // Claims the seat by setting terminal_type to 02 and bind_ip to this device's MAC,
            // matched on meeting, type, enabled flag and tid.
            String ssql = "update meeting_devices set terminal_type='02' , bind_ip='"
                    + LogUtils.getMacAddress(getApplicationContext())
                    + "' "
                    + " where meeting_id=" + meeting_id
                    + " and (dev_type='01' or dev_type='02'or dev_type='03') and enabled='01' and tid='" + tid + "'";
            System.out.println("ssssssssssss=" + ssql);
            Map map = Config.getParameters();
            map.put("ql", ssql);
            RequestManager.getInstance().mServiceStore.do_query(map)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String result) {
                            if (!TextUtils.isEmpty(result)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    boolean success = jsonObject.getBoolean("success");
                                    // CLIENT_IP is set first because sendIp, sendMsg and
                                    // getSetting all read it. It takes the chosen seat's ip_addr,
                                    // not the device's own address.
                                    if (success) {
                                        Config.CLIENT_IP = ip_addr;
                                        // 获取单例,重新注册订阅 topic
                                        MqttManagerV3 m3 = MqttManagerV3.getInstance();
                                        // An MqttException while resubscribing is only logged; the
                                        // announcement and settings steps still run.
                                        try {
                                            m3.unsubscribe();
                                            m3.subscribe();
                                        } catch (MqttException e) {
                                            e.printStackTrace();
                                        }

                                        sendIp();

                                        sendMsg();

                                        getSetting();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(String val) {
                            LogUtils.e("doQuery onError", val);
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * **********************3.1写入本地配置、绑定服务并注册广播
     */
    private void init() {

        // 更新配置数据
        DBUtil.putConfigVariable("local", "server", Config.LOCAL_HOST);
        DBUtil.putConfigVariable("local", "port", "1883");
        DBUtil.putConfigVariable("local", "user", "sytem");
        DBUtil.putConfigVariable("local", "password", "<MQTT_PASSWORD>");
        DBUtil.putConfigVariable("local", "mobile", Config.CLIENT_IP);
        bindService(new Intent(this, LocalService.class), Config.connection,
                Context.BIND_AUTO_CREATE);
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(LocalService.ACTION);
        // init runs once per onCreate, so this guard only matters if init is called again on the
        // same instance.
        if (!isReg) {
            myReceiver = new LocalReceiver();
            registerReceiver(myReceiver, iFilter);
            isReg = true;
        }
        MessageProcessor.getInstance().updateChatlogs();
    }

    /**
     * **********************3.2给mqtt广播
     */
    private void sendReply() {
        // The last dotted part of the IPv4 address becomes the sender id, so an address ending in
        // .7 gives 7. An address without four parts makes addrs[3] throw.
        String ip = LogUtils.getIPAddress(getApplicationContext());
        // 获取本机ip的最后一个字段，如：7
        String[] addrs = ip.split("\\.");
        try {
            MqttManagerV3 m3 = MqttManagerV3.getInstance();
            JSONObject jo = new JSONObject();
            jo.put("action", "reply");
            jo.put("type", "scan");
            jo.put("ip", ip);
            jo.put("mac", LogUtils.getMacAddress(getApplicationContext()));
            jo.put("terminal_type", "02");
            String msg = jo.toString();
            // Frames are six fields joined by the Java string "\\~^", which is a backslash, tilde
            // and caret. The fields are sender name, sender id, message type, JSON body,
            // millisecond timestamp and IP, followed by an empty second argument to send.
            m3.send("xxxx" + "\\~^" + addrs[3] + "\\~^"
                    + MsgType.MSG_TERMINAL_CONFIG + "\\~^" + msg + "\\~^"
                    + new Date().getTime() + "\\~^" + ip, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * **********************3.3:给当前客户端发信息，记录id和ip地址
     */
    private void sendIp() {
        try {
            MqttManagerV3 m3 = MqttManagerV3.getInstance();
            JSONObject jo = new JSONObject();
            jo.put("action", "bind_ip");
            String msg = jo.toString();
            // Announces the bind_ip login under the chosen seat's display_name and tid, with
            // CLIENT_IP as the trailing address field.
            m3.send(display_name + "\\~^" + tid + "\\~^"
                    + MsgType.MSG_LOGIN + "\\~^" + msg + "\\~^"
                    + new Date().getTime() + "\\~^" + Config.CLIENT_IP, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * **********************3.4发送msg,信息模式
     */
    private void sendMsg() {
        try {
            MqttManagerV3 m3 = MqttManagerV3.getInstance();
            JSONObject jo = new JSONObject();
            // Registers this terminal using CLIENT_IP as registId together with its MAC, in the
            // same six-field frame as sendIp.
            jo.put("action", "regist");
            jo.put("type", "bind");
            jo.put("registId", Config.CLIENT_IP);
            jo.put("mac", LogUtils.getMacAddress(getApplicationContext()));
            String msg = jo.toString();
            String uid = tid;
            String pid = display_name + "\\~^"
                    + uid + "\\~^" + MsgType.MSG_TERMINAL_CONFIG + "\\~^" + msg
                    + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
            m3.send(pid, "");
            Log.e("einfo", "sendmsg=" + pid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * **********************3.5发送推送
     */
    private void netAccessReply() {
        try {
            MqttManagerV3 m3 = MqttManagerV3.getInstance();
            JSONObject jo = new JSONObject();
            jo.put("action", "reply");
            jo.put("type", "scan");
            jo.put("mac", LogUtils.getMacAddress(getApplicationContext()));
            // Reads the seat identity from Config.clientInfo, which getSetting fills. Before that,
            // the resulting exception is caught and nothing is sent.
            jo.put("client_id", Config.clientInfo.getString("tid"));
            String msg = jo.toString();
            String uid = Config.clientInfo.getString("tid");
            String pid = Config.clientInfo.getString("display_name") + "\\~^"
                    + uid + "\\~^" + MsgType.MSG_NETWORK_ASSESS + "\\~^" + msg
                    + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
            m3.send(pid, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * **********************3.6获取系统设置
     */
    private void getSetting() {
        // Requests settings for CLIENT_IP as terminal type 02. The success flag is compared as
        // text, so a boolean true still reads as "true".
        Map map = Config.getParameters();
        map.put("ip", Config.CLIENT_IP);
        map.put("terminal_type", "02");
        System.out.println("******=" + Config.CLIENT_IP);

        RequestManager.getInstance().mServiceStore.get_settings(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject jo = new JSONObject(result);
                            // Each required key below throws if missing, and the catch then aborts
                            // before routing, leaving the terminal on this page.
                            if (jo.has("success")
                                    && jo.getString("success").equals("true")) {
                                // Defaults to an empty object so the func_config check below is
                                // simply false when no config came back.
                                JSONObject jConfig = new JSONObject();
                                if (jo.has("config")) {
                                    jConfig = jo.getJSONObject("config");
                                    Config.setVideoConfig(jConfig);
                                }
                                // The raw response is stored, then meeting, client, sign settings,
                                // display attributes and id are copied into Config's static fields
                                // for the next activity.
                                preferenceUtil.setMeetingInfo(result);

                                Config.meetingInfo = new JSONObject(jo.getString("meeting"));
                                Config.clientInfo = jo.getJSONObject("client");
                                Config.signSetting = new JSONObject(
                                        jo.getString("sign_setting"));
                                Config.isAllowSignAgain = Config.signSetting
                                        .getBoolean("allow_sign_again"); // 是否允许重新签到

                                Config.display_atts = Config.clientInfo
                                        .getJSONObject("display_atts");
                                Config.myid = Config.clientInfo.getString("id");
                                // 设置按钮权限
                                if (jConfig.has("func_config")) {
                                    System.out.println("ss==" + jConfig.getString("func_config"));
                                    JSONObject funcConfig = new JSONObject(jConfig.getString("func_config"));
                                    String Leader = Config.clientInfo.getString("isleader");
                                    String dveType = Config.clientInfo.getString("dev_type");
                                    // A leader ("01") gets func_05. Otherwise dev_type 01 gets
                                    // func_01 and anything else gets func_02, so isleader 00 with
                                    // dev_type 02 picks func_02.
                                    String type = Leader
                                            .equals("01") ? "func_05" : (dveType
                                            .equals("01") ? "func_01"
                                            : "func_02");
                                    JSONArray jA1 = funcConfig.getJSONObject(type)
                                            .getJSONArray("btns01");
                                    JSONArray jA2 = funcConfig.getJSONObject(type)
                                            .getJSONArray("btns02");
                                    // The btns03 and btns04 values are discarded; a missing array
                                    // still throws and aborts the whole settings step.
                                    funcConfig.getJSONObject(type)
                                            .getJSONArray("btns03");
                                    funcConfig.getJSONObject(type)
                                            .getJSONArray("btns04");
                                    JSONArray jA5 = funcConfig.getJSONObject(type)
                                            .getJSONArray("btns05");

                                    // Maps each button label to whether its enabled flag is "01".
                                    // Groups are merged in the order btns01, btns02, btns05, so a
                                    // label in several groups keeps the value from the last group.
                                    JSONObject funcAtts = new JSONObject();
                                    for (int i = 0; i < jA1.length(); i++) {
                                        funcAtts.put(jA1.getJSONObject(i).getString(
                                                "label"),
                                                jA1.getJSONObject(i).getString(
                                                        "enabled").equals(
                                                        "01"));
                                    }
                                    for (int i = 0; i < jA2.length(); i++) {
                                        funcAtts.put(jA2.getJSONObject(i).getString(
                                                "label"),
                                                jA2.getJSONObject(i).getString(
                                                        "enabled").equals(
                                                        "01"));
                                    }
                                    for (int i = 0; i < jA5.length(); i++) {
                                        funcAtts.put(jA5.getJSONObject(i).getString(
                                                "label"),
                                                jA5.getJSONObject(i).getString(
                                                        "enabled").equals(
                                                        "01"));
                                    }
                                    Log.e("xx=json_buttons", funcAtts.toString());
                                    Config.func_config = funcConfig;
                                    Config.clientButtons = funcAtts;
                                }
                                // Type 03 goes to the service desk after releasing the receiver
                                // and service. Type 04 stays here with a snackbar telling the user
                                // to use a PC. Every other type continues to isLogin.
                                String dev_type = Config.clientInfo.getString("dev_type");
                                if ("03".equals(dev_type)) {
                                    if (myReceiver != null && isReg) {
                                        isReg = false;
                                        unregisterReceiver(myReceiver);
                                        myReceiver = null;
                                    }
                                    // 解除service绑定
                                    unbindService(Config.connection);
                                    Helper.switchActivity(ShowCheckInActivity.this, ServiceActivity.class);
                                    finish();

                                } else if ("04".equals(dev_type)) {
                                    //PC端
                                    ShowInfo("请使用pc进入大屏端!");
                                } else {
                                    isLogin();
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String val) {
                        LogUtils.e("doQuery onError", val);
                    }
                }));
    }

    /**
     * 提示框
     */
    private void ShowInfo(String message) {
        // The snackbar is indefinite and anchored to the background view; its exit action runs
        // onBackPressed.
        SnackbarUtils.Indefinite(imgBg, message)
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


    /**
     * 判断该终端号是否被登录了
     */
    private void isLogin() {
        try {
            final String meeting_id = Config.meetingInfo.getString("id");
            // Counts login records for this seat and meeting whose login_type is not 02. That
            // count decides which screen follows.
            String sql = "select * from logins where login_type<>'02' and seat_no='"
                    + Config.clientInfo.getString("tid")
                    + "' and meeting_id="
                    + meeting_id;
            Map map = Config.getParameters();
            map.put("type", "hql");
            map.put("ql", sql);
            RequestManager.getInstance().mServiceStore.do_query(map)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String result) {
                            if (!TextUtils.isEmpty(result)) {
                                try {
                                    JSONObject jo = new JSONObject(result);
                                    if (jo.getBoolean("success")) {
                                        JSONArray ja = new JSONArray(jo.getString("rows"));
                                        // The count is kept in Config.sign_statu for later
                                        // screens.
                                        Config.sign_statu = ja.length();
                                        // Releasing the receiver and service is wrapped so a
                                        // failure, such as unbinding twice, still lets navigation
                                        // go ahead.
                                        try {
                                            if (myReceiver != null && isReg) {
                                                isReg = false;
                                                unregisterReceiver(myReceiver);
                                                myReceiver = null;
                                            }
                                            // 解除service绑定
                                            unbindService(Config.connection);
                                        } catch (Exception e) {
                                            LogUtils.e("onDestroy: " + e);
                                        }

                                        // With at least one login the terminal opens
                                        // MainActivitySec; with none it opens ShowDesktopActivity.
                                        if (Config.sign_statu > 0) {
                                            Helper.switchActivity(ShowCheckInActivity.this, MainActivitySec.class);
                                        } else {
                                            Helper.switchActivity(ShowCheckInActivity.this, ShowDesktopActivity.class);
                                        }
                                        finish();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(String val) {
                            LogUtils.e("doQuery onError", val);
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // unbindService throws IllegalArgumentException when the service is already unbound, as
        // after getSetting or isLogin. The catch lets the disposal and super call still run.
        try {
            if (myReceiver != null && isReg) {
                isReg = false;
                unregisterReceiver(myReceiver);
                myReceiver = null;
            }
            unbindService(Config.connection);
        } catch (Exception e) {
            LogUtils.e("onDestroy: " + e);
        }
        // Disposes the bus subscription so late MQTT events don't touch this destroyed activity.
        mCompositeDisposable.clear();
        super.onDestroy();
    }


    /**
     * A null meetingInfo or a flatTheme without "red" selects blue; any value containing "red",
     * such as red_flat, selects red.
     */
    private void initTheme() {
        try {
            if (Config.meetingInfo == null) {
                theme = 1;
            } else {
                String flatTheme;
                if (Config.meetingInfo.has("flatTheme"))
                    flatTheme = Config.meetingInfo.getString("flatTheme");
                else flatTheme = "";
                if (StringUtils.isNotEmpty(flatTheme) && flatTheme.contains("red")) {
                    theme = 0;
                } else {
                    theme = 1;
                }
            }
            if (theme == 0) {
                setTheme(R.style.redTheme);
            } else {
                setTheme(R.style.blueTheme);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
