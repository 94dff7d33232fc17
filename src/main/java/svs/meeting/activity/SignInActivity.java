/*
 * Shows a sign-in screen for a meeting or, when started with a "flag" extra, for a vote. A sign-in
 * is sent to the server over HTTP and then announced over MQTT. onCreate stores local broker
 * settings, binds LocalService, registers a receiver for its broadcasts and then builds the views.
 * The button's current text ("签到" or "申请补签") decides whether a tap signs in or asks for a late
 * sign-in. An RxBus subscription handles MQTT messages on the main thread: it relabels or
 * re-enables the button, and it leaves for another screen when the meeting ends, settings change
 * or this device is unbound. The receiver, service binding and subscription made in onCreate are
 * released in onDestroy.
 */
package svs.meeting.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.app.MainActivitySec;
import svs.meeting.app.R;
import svs.meeting.app.SplashActivity;
import svs.meeting.data.Config;
import svs.meeting.data.EventEntity;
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
import svs.meeting.util.StatusBarHelper;
import svs.meeting.util.StringUtils;
import svs.meeting.util.ToastUtil;
import svs.meeting.util.WDXSendMessage;
import svs.meeting.util.XLog;
import svs.meeting.widgets.StrokeTextView;

public class SignInActivity extends BaseActivity {
    private Toolbar mToolbar;
    private ImageView mImg;
    private StrokeTextView mTextName;
    private TextView mTextTime;
    private TextView mTvSign;
    /**
     * Starts as "02" and is replaced in initViews by the "sign_status" intent extra or by
     * meetingInfo. "01" enables the button outright. "02" sends it through the leader and
     * late-sign-in rules.
     */
    private String sign_status = "02";
    private String isleader;
    private String dev_type;
    private int theme;
    private CompositeDisposable mCompositeDisposable;
    /**
     * Vote id taken from the intent. Null or empty means a meeting sign-in. A non-empty value
     * switches the screen to vote mode, where a tap calls doVoteSign instead of doSign.
     */
    private String flag;
    private String voteName;
    /**
     * Set to null after unregistering, so onDestroy does not unregister it a second time after the
     * settings-change branch has already done so.
     */
    private BaseActivity.LocalReceiver myReceiver = null;

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        StatusBarHelper.translucent(this, Color.TRANSPARENT);
        // Must run before setContentView so that the chosen theme applies to the inflated layout.
        initTheme();
        setContentView(R.layout.layout_singin);
        // Five values are stored under the "local" group before LocalService is bound below.
        DBUtil.putConfigVariable("local", "server", Config.LOCAL_HOST);
        DBUtil.putConfigVariable("local", "port", "1883");
        DBUtil.putConfigVariable("local", "user", "sytem");
        DBUtil.putConfigVariable("local", "password", "YOUR_MQTT_PASSWORD");
        DBUtil.putConfigVariable("local", "mobile", Config.CLIENT_IP);
        Intent localService = new Intent(this, LocalService.class);
        // The same Config.connection object is later passed to unbindService, both in onDestroy
        // and in the settings-change branch.
        bindService(localService, Config.connection, BIND_AUTO_CREATE);
        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction(LocalService.ACTION);
        myReceiver = new BaseActivity.LocalReceiver();
        registerReceiver(myReceiver, localFilter);

        MessageProcessor.getInstance().updateChatlogs();

        if (getIntent().hasExtra("flag")) {
            flag = getIntent().getExtras().getString("flag", "");
            voteName = getIntent().getExtras().getString("name", "");
        }
        // Auto sign-in still builds the screen, so a failed sign-in leaves the button to sign in
        // with. A vote sign-in (the "flag" extra is present) never auto-signs.
        if (Config.isSign != null && Config.isSign.equals("02") && flag == null) {
            doSign();
        }
        // doSign only starts a request, and its result is delivered on the main thread after
        // onCreate returns. By then init has built the views and the RxBus subscription.
        init();
    }

    private void init() {
        initRxBus();
        initViews();
        initDatas();
    }

    private void initRxBus() {
        mCompositeDisposable = new CompositeDisposable();
        // Events are observed on the main thread so the handler can touch views. The Disposable
        // goes into mCompositeDisposable so onDestroy can stop it.
        Disposable disposable = RxBus.getInstance().toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // Catching every exception here stops a bad message (invalid JSON or a
                        // missing key) from escaping accept. Otherwise RxJava would end the
                        // subscription and later messages would be lost.
                        try {
                            if (o instanceof EventEntity) {
                                EventEntity entity = (EventEntity) o;
                                String eventType = entity.type;
                                String value = entity.value;
                                if (eventType.equals("MQTT_MSG")) {
                                    EventEntity.MQEntity mqEntity = entity.getMqEntity();
                                    String msgType = mqEntity.getMsgType();
                                    if (MsgType.MSG_LOGIN.equals(msgType)) {

                                        String msgContent = mqEntity.getContent();
                                        // The content may hold several ';'-separated parts, and
                                        // only the first is parsed as JSON. For example,
                                        // {"action":"end"};x gives action "end".
                                        String[] jsonarr = msgContent.split(";");
                                        String resultObj = jsonarr[0];
                                        JSONObject jsonObject = new JSONObject(resultObj);
                                        String action = jsonObject.getString("action");
                                        // "start" opens a new sign-in: the button signs in again.
                                        if (action.equals("start")) {
                                            mTvSign.setText("签到");
                                            mTvSign.setEnabled(true);
                                        } else if (action.equals("repeat_login")) {
                                            mTvSign.setText("签到");
                                            mTvSign.setEnabled(true);
                                        } else if (action.equals("end")) {
                                            if (TextUtils.isEmpty(isleader)) {
                                                mTvSign.setText("申请补签");
                                            } else {
                                                if (isleader.equals("01")) {
                                                    mTvSign.setText("签到");
                                                } else {
                                                    mTvSign.setText("申请补签");
                                                }
                                            }

                                        }

                                    } else if (MsgType.MSG_RESPONSE.equals(msgType)) {
                                        String msgContent = mqEntity.getContent();
                                        String[] jsonarr = msgContent.split(";");
                                        String resultObj = jsonarr[0];
                                        JSONObject jsonObject = new JSONObject(resultObj);
                                        String type = jsonObject.getString("type");
                                        if (type.equals("sign_agree")) {
                                            mTvSign.setText("签到");
                                        }
                                    } else if (MsgType.MSG_SETTING_CHANGE.equals(msgType)) {
                                        String c = mqEntity.getContent();
                                        JSONObject j = new JSONObject(c);
                                        String action = j.getString("action");

                                        // "end" moves to EndActivity and "clearClientData" is
                                        // ignored. Any other action restarts the app through the
                                        // splash screen, unless the message carries a "version"
                                        // key.
                                        if (action.equals("end")) {

                                            Helper.switchActivity(SignInActivity.this, EndActivity.class);
                                            finish();
                                        } else if (action.equals("clearClientData")) {
                                            // ignored on this screen
                                        } else {
                                            try {
                                                // A message with a "version" key returns here and
                                                // leaves the screen unchanged.
                                                if (j.has("version")) {
                                                    return;
                                                }
                                                Toast.makeText(getApplicationContext(), "更新配置...", Toast.LENGTH_SHORT).show();
                                                // Other activities are cleared, the client address
                                                // is reset and the receiver and service are released
                                                // before the splash screen is opened. onDestroy then
                                                // finds myReceiver already null.
                                                activitysManager.clearAll();
                                                Config.CLIENT_IP = "";
                                                if (myReceiver != null) {
                                                    unregisterReceiver(myReceiver);
                                                    myReceiver = null;
                                                }
                                                unbindService(Config.connection);
                                                Helper.switchActivity(SignInActivity.this, SplashActivity.class);
                                                finish();
                                            } catch (Exception e) {
                                                LogUtils.e("onDestroy: " + e);
                                            }
                                        }
                                    } else if (MsgType.MSG_VOTE_LOGIN.equals(msgType)) {
                                        // Config.sign_statu is set to 1 only by a successful
                                        // doSign. Until then a vote-login "end" message is ignored
                                        // here.
                                        if (Config.sign_statu == 1) {
                                            String c = mqEntity.getContent();
                                            LogUtils.e("MSG_LOGIN", "MSG_LOGIN==" + c);
                                            JSONObject j = new JSONObject(c);
                                            if (j.has("action")) {
                                                String action = j.getString("action");
                                                if ("end".equals(action)) {
                                                    finish();
                                                }
                                            }
                                        }

                                    } else if (MsgType.MSG_TERMINAL_CONFIG.equals(msgType)) {

                                        String msgContent = mqEntity.getContent();
                                        String[] jsonarr = msgContent.split(";");
                                        String resultObj = jsonarr[0];
                                        JSONObject jsonObject = new JSONObject(resultObj);
                                        String action = jsonObject.getString("action");
                                        String type = jsonObject.getString("type");
                                        // Of the terminal-config types, "scan" with "start" sends
                                        // a reply, and "unbind" with "start" acts only when the
                                        // message's mac equals this device's.
                                        if (type.equals("scan")) {
                                            if (action.equals("start")) {
                                                WDXSendMessage.sendReply(getApplicationContext());
                                            }
                                        } else if (type.equals("bind")) {
                                            if (action.equals("start")) {

                                            }
                                        } else if (type.equals("unbind")) {
                                            if (action.equals("start")) {
                                                String mac = jsonObject.getString("mac");
                                                if (mac.equals(LogUtils.getMacAddress(getApplicationContext()))) {
                                                    Bundle bundle = new Bundle();
                                                    // The client address is cleared and the splash
                                                    // screen is opened with "openrecyclerview" set to
                                                    // true.
                                                    Config.CLIENT_IP = null;
                                                    bundle.putBoolean("openrecyclerview", true);
                                                    Helper.switchActivity(SignInActivity.this, SplashActivity.class, bundle);
                                                    finish();
                                                }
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
        mCompositeDisposable.add(disposable);
    }

    private void initDatas() {
        try {


            // The logo URL is Config.WEB_URL joined to meetingInfo's "logo" value by "/". A null
            // meetingInfo or a missing key throws, and the image is left as the layout set it.
            String url = Config.WEB_URL + "/" + Config.meetingInfo.getString("logo");
            Glide.with(this).load(url).into(mImg);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        mImg = findViewById(R.id.img_bg);
        mTextName = findViewById(R.id.tv_name);
        TextView mTextTips = findViewById(R.id.tv_tips);
        mTextTime = findViewById(R.id.tv_time);
        TextView mTextTimeHint = findViewById(R.id.time);
        mTvSign = findViewById(R.id.tv_sign);
        TextView mTextTitle = findViewById(R.id.tv_title);
        if (getIntent().hasExtra("flag")) {
            flag = getIntent().getExtras().getString("flag", "");
            voteName = getIntent().getExtras().getString("name", "");
        }
        try {
            // Meeting mode shows the meeting name, size and colour. Vote mode hides the time and
            // shows a fixed 30-size title built from the vote name.
            if (TextUtils.isEmpty(flag)) {
                mTextTips.setText("欢迎参加本次会议!");
                mTextTitle.setText(Config.meetingInfo.getString("name"));
                int size = Config.meetingInfo.getInt("size");
                // The stored size is converted with Helper.Px2Dp before setTextSize, which reads
                // its argument as scaled pixels.
                mTextTitle.setTextSize(Helper.Px2Dp(getApplicationContext(), size));
                String color = Config.meetingInfo.getString("color");
                // The colour is stored without '#', so "FF0000" becomes "#FF0000". An empty value
                // or the literal "null" keeps the layout's colour.
                if (TextUtils.isEmpty(color) || "null".equals(color)) {

                } else {
                    mTextTitle.setTextColor(Color.parseColor("#" + color));
                }
            } else {
                mTextTime.setVisibility(View.GONE);
                mTextTimeHint.setText("请签到后耐心等待投票开始!");
                mTextTips.setText("欢迎参与本次投票!");
                mTextTitle.setText("投票签到: " + voteName);
                mTextTitle.setTextSize(30);
            }


            // Any missing key throws JSONException, which skips the rest of this try. The click
            // listener below is still attached.
            isleader = Config.clientInfo.getString("isleader");
            String client_name = Config.display_atts.getString("cardName");
            String time = Config.meetingInfo.getString("meeting_time");
            // An intent extra takes precedence over the meeting's stored sign status.
            if (getIntent().hasExtra("sign_status")) {
                sign_status = getIntent().getStringExtra("sign_status");
            } else {
                sign_status = Config.meetingInfo.getString("sign_status");
            }
            dev_type = Config.clientInfo.getString("dev_type");
            mTextName.setText(client_name);
            mTextTime.setText(time);
            // dev_type "01" enables the button with its layout text. In meeting mode with
            // sign_status "02", isleader "01" gives an enabled "签到" button. Any other isleader,
            // including empty, shows "申请补签", enabled only if Config.isAllowSignAgain. In vote mode
            // the button is always enabled as "签到".
            if (dev_type.equals("01")) {
                mTvSign.setEnabled(true);
            } else if (TextUtils.isEmpty(flag)) {
                if (sign_status.equals("01")) {
                    mTvSign.setEnabled(true);
                } else if (sign_status.equals("02")) {
                    if (TextUtils.isEmpty(isleader)) {
                        mTvSign.setEnabled(Config.isAllowSignAgain);
                        mTvSign.setText("申请补签");
                    } else {
                        if (isleader.equals("01")) {
                            mTvSign.setEnabled(true);
                            mTvSign.setText("签到");
                        } else {
                            mTvSign.setEnabled(Config.isAllowSignAgain);
                            mTvSign.setText("申请补签");
                        }
                    }
                }
            } else {
                mTvSign.setEnabled(true);
                mTvSign.setText("签到");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        mTvSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the exact label "签到" signs in. Any other label, such as the late-sign-in
                // one, sends a late sign-in request instead.
                if (mTvSign.getText().toString().equals("签到")) {

                    if (TextUtils.isEmpty(flag)) {
                        doSign();
                    } else {
                        doVoteSign();
                    }

                } else {
                    Supplement();
                }
            }
        });
    }

    private void doVoteSign() {
        try {
            // Config.getParameters supplies the base request map. The client's address, seat and
            // name are added, and the vote id replaces the meeting id used by doSign.
            Map<String, String> stringStringMap = Config.getParameters();
            String ip_addr = Config.clientInfo.getString("ip_addr");
            String seat_no = Config.clientInfo.getString("tid");
            String uname = Config.clientInfo.getString("display_name");

            stringStringMap.put("ip_addr", ip_addr);
            stringStringMap.put("seat_no", seat_no);
            stringStringMap.put("uname", uname);
            stringStringMap.put("vote_id", flag);
            RequestManager.getInstance().mServiceStore.do_vote_login(stringStringMap)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String result) {

                            LogUtils.i("onSuccess: " + result);
                            if (!TextUtils.isEmpty(result)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    boolean success = jsonObject.getBoolean("success");
                                    // When "success" is false nothing happens and the button stays
                                    // as it was. A missing "success" key throws and is caught
                                    // below.
                                    if (success) {
                                        ToastUtil.showSingletonLong("签到成功！");
                                        sendVoteSign();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }


                        }

                        @Override
                        public void onError(String str) {
                            LogUtils.e("doQuery onError", str);
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendVoteSign() {
        try {

            MqttManagerV3 mqttManagerV3 = MqttManagerV3.getInstance();
            JSONObject msg = new JSONObject();
            msg.put("action", "sign");
            // flag must be a decimal integer string, since it is sent as a JSON number. For
            // example "12" gives {"action":"sign","vote_id":12}.
            msg.put("vote_id", Integer.valueOf(flag));
            String msgContent = msg.toString();
            String client = Config.clientInfo.getString("tid");
            String client_name = Config.clientInfo.getString("display_name");
            long now = new Date().getTime();

            // Fields are joined by the literal separator \~^ in this order: display name, tid,
            // message type, JSON content, current time in milliseconds, client IP. Every sender in
            // this class uses the same layout.
            String message = client_name + "\\~^" + client + "\\~^" + MsgType.MSG_VOTE_LOGIN + "\\~^" + msgContent + "\\~^" + now + "\\~^"
                    + Config.CLIENT_IP;
            mqttManagerV3.send(message, "");
            // Moves to MainActivitySec right after publishing, without waiting for any MQTT reply.
            Helper.switchActivity(SignInActivity.this, MainActivitySec.class);
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Publishes an MSG_REQUEST with content {"type":"sign"}. An approval comes back as
     * MSG_RESPONSE "sign_agree", which the RxBus handler uses to relabel the button.
     */
    private void Supplement() {
        try {

            MqttManagerV3 mqttManagerV3 = MqttManagerV3.getInstance();
            JSONObject msg = new JSONObject();
            msg.put("type", "sign");
            String msgContent = msg.toString();
            String client = Config.clientInfo.getString("tid");
            String client_name = Config.clientInfo.getString("display_name");
            long now = new Date().getTime();

            String message = client_name + "\\~^" + client + "\\~^" + MsgType.MSG_REQUEST + "\\~^" + msgContent + "\\~^" + now + "\\~^"
                    + Config.CLIENT_IP;
            mqttManagerV3.send(message, "");
            // No local state changes, so the button keeps its late-sign-in label until an approval
            // arrives.
            Toast.makeText(this, "已成功申请补签...请等候", Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void doSign() {
        try {
            Map<String, String> stringStringMap = Config.getParameters();
            String ip_addr = Config.clientInfo.getString("ip_addr");
            String seat_no = Config.clientInfo.getString("tid");
            String uname = Config.clientInfo.getString("display_name");
            String meeting_id = Config.meetingInfo.getString("id");
            stringStringMap.put("ip_addr", ip_addr);
            stringStringMap.put("seat_no", seat_no);
            stringStringMap.put("uname", uname);
            stringStringMap.put("meeting_id", meeting_id);
            RequestManager.getInstance().mServiceStore.do_login(stringStringMap)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String result) {

                            if (!TextUtils.isEmpty(result)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    boolean success = jsonObject.getBoolean("success");
                                    if (success) {
                                        ToastUtil.showSingletonLong("签到成功！");
                                        // Setting sign_statu to 1 before sendSign is what lets the
                                        // RxBus handler act on a vote-login "end" message.
                                        Config.sign_statu = 1;
                                        sendSign();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }


                        }

                        @Override
                        public void onError(String str) {
                            LogUtils.e("doQuery onError", str);
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendSign() {
        try {
            MqttManagerV3 mqttManagerV3 = MqttManagerV3.getInstance();
            JSONObject msg = new JSONObject();
            msg.put("action", "sign");
            String msgContent = msg.toString();
            String client = Config.clientInfo.getString("tid");
            String client_name = Config.clientInfo.getString("display_name");
            long now = new Date().getTime();

            // Same layout as the other senders, with MSG_LOGIN as the type and {"action":"sign"}
            // as content.
            String message = client_name + "\\~^" + client + "\\~^" + MsgType.MSG_LOGIN + "\\~^" + msgContent + "\\~^" + now + "\\~^"
                    + Config.CLIENT_IP;
            mqttManagerV3.send(message, "");
            Bundle bundle = new Bundle();
            // MainActivitySec receives "sendFlag" 1. sendVoteSign opens it without this bundle.
            bundle.putInt("sendFlag",1);
            Helper.switchActivity(SignInActivity.this, MainActivitySec.class,bundle);
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu paramMenu) {
        getMenuInflater().inflate(R.menu.main, paramMenu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
        // The toolbar's home item closes the screen, even though the back key is blocked in
        // dispatchKeyEvent.
        if (paramMenuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(paramMenuItem);
    }

    @Override
    protected void onDestroy() {
        try {
            // The try keeps a failing unregister or unbind from skipping the disposal and
            // super.onDestroy below.
            if (myReceiver != null) {
                unregisterReceiver(myReceiver);
                myReceiver = null;
            }
            unbindService(Config.connection);
        } catch (Exception e) {
            XLog.error(e.toString(), SignInActivity.class);
        }
        if (mCompositeDisposable != null) {
            // Clearing disposes the RxBus subscription, so no handler runs against this finished
            // activity.
            mCompositeDisposable.clear();
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both the press and release of the back key are consumed, so back never closes this
        // screen. It is left only by signing in, the home item or an incoming message.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            ToastUtil.showSingletonShort("请先签到!");
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void initTheme() {
        try {
            if (Config.meetingInfo == null) {
                theme = 1;
            } else {
                String flatTheme = "";
                if (Config.meetingInfo.has("flatTheme")) {
                    flatTheme = Config.meetingInfo.getString("flatTheme");
                }
                // Any flatTheme containing "red" picks the red style, so "dark-red" gives theme 0.
                // A missing meetingInfo, missing key or any other value gives theme 1, the blue
                // style.
                if (StringUtils.isNotEmpty(flatTheme) && flatTheme.contains("red"))
                    theme = 0;
                else theme = 1;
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
