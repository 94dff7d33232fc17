/*
 * Runs the main meeting-client screen. A bottom radio group switches among four fragments that
 * stay added. One RxBus subscription, set up in initRxbus, takes in events and dispatches them by
 * type: it opens activities, starts or stops the floating-player and screen-recording services,
 * and sends MQTT replies to other devices. Shared state lives mostly in static Config fields;
 * onCreate restores them from the saved meeting info and the handlers change them. dev_type picks
 * each device's branch, and "01" devices answer a newcomer's "enter" message with the current
 * sign-in, vote, share and broadcast state. Automatic sign-in closing chains server queries:
 * isLogin or isLogin2, then doQuery, then updateSignInfo, then an "end" broadcast.
 */
package svs.meeting.app;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.github.promeg.pinyinhelper.Pinyin;
import com.google.gson.Gson;
import com.trycatch.mysnackbar.TSnackbar;
import com.yinghe.whiteboardlib.view.MyRadioGroup;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.brivora.screenrecorder.service.RecordService2;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

import svs.meeting.activity.BaseActivity;
import svs.meeting.activity.ServiceActivity;
import svs.meeting.activity.CheckResultActivity;
import svs.meeting.activity.EndActivity;
import svs.meeting.activity.PlayVideoActivity;
import svs.meeting.activity.PublicPaletteActivity;
import svs.meeting.activity.ShowDesktopActivity;
import svs.meeting.activity.SignInActivity;
import svs.meeting.activity.StartVoteBallotActivity;
import svs.meeting.activity.SuspendActivity;
import svs.meeting.activity.Transparent2Activity;
import svs.meeting.activity.TransparentActivity;
import svs.meeting.activity.VoteBallotDetailActivity;
import svs.meeting.activity.VoteSignInShowActivity;
import svs.meeting.activity.external.ExternalVideoList2Activity;
import svs.meeting.activity.external2.VideoExternalVideo2Activity;
import svs.meeting.data.Config;
import svs.meeting.data.EventEntity;
import svs.meeting.data.ExternalViedeoBean;
import svs.meeting.data.Friend;
import svs.meeting.data.MettingDeviceBean;
import svs.meeting.data.MsgEntity;
import svs.meeting.data.MsgType;
import svs.meeting.data.User;
import svs.meeting.db.DBDao;
import svs.meeting.db.DBDaoImpl;
import svs.meeting.fragments.HomeFragment;
import svs.meeting.fragments.Msg2Fragment;
import svs.meeting.fragments.MyFragment;
import svs.meeting.fragments.ServiceFragment;
import svs.meeting.listener.OnScreenPushListener;
import svs.meeting.service.FloatPointService;
import svs.meeting.service.LocalService;
import svs.meeting.service.MessageProcessor;
import svs.meeting.service.MqttManagerV3;
import svs.meeting.service.TimeIntentService;
import svs.meeting.service.TimerService;
import svs.meeting.service.VoteSignTimerService;
import svs.meeting.util.DBUtil;
import svs.meeting.util.DisplayHelper;
import svs.meeting.util.Helper;
import svs.meeting.util.LogUtils;
import svs.meeting.util.NotificationUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.RxBus;
import svs.meeting.util.ServiceUtils;
import svs.meeting.util.SharePreferenceUtil;
import svs.meeting.util.SnackbarUtils;
import svs.meeting.util.StringUtils;
import svs.meeting.util.ToastUtil;
import svs.meeting.util.WDXSendMessage;
import svs.meeting.util.XLog;
import svs.meeting.widgets.CustomPopWindow;
import svs.meeting.widgets.TipsDialogFragment;

/**
 * The activity implements OnScreenPushListener itself and stores itself in listener during
 * onCreate. Push start and stop requests therefore come back to onPushScreen and onStopPush here.
 * The two count callbacks let the message and service fragments drive the badge views dpvMsg and
 * dpvServer.
 */
public class MainActivity extends BaseActivity implements pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks,
        OnScreenPushListener, Msg2Fragment.onNumChangeLister,ServiceFragment.onServerNumChangeLister{
    public static final int REQUEST_STORAGE_PERMISSION = 1004;
    /**
     * The tvEnter label leads into an ongoing share. Its click opens LivePlayerDemoActivity with
     * liveUrl, shareFlag and userLabel. The share handlers set its text but keep it GONE.
     */
    private TextView tvEnter;
    private String liveUrl;
    private String userLabel;
    /**
     * Set to 1 by a MSG_SHARE START and to 2 by a MSG_VIDEO_SHARE START or a MSG_VIDEO_THROW
     * START. It is passed on as the "flag" extra to the player activity or the floating service.
     */
    private int shareFlag;
    private MyFragment myFragment;
    public HomeFragment mainMenuFragment;
    private MyRadioGroup rgMain;
    /**
     * meeting_id and seat_no are read in onCreate from meetingInfo "id" and clientInfo "tid". They
     * are spliced into the HQL of the sign-in and leave queries, and seat_no also lets the chat
     * handler drop this client's own messages.
     */
    private String meeting_id;
    private String seat_no;
    /**
     * voteObject holds the data of the latest MSG_VOTE message; sendVote and isVote replay it to
     * newcomers. voteLoginObject holds the data of the latest vote sign-in start; sendSignInfoEnd2
     * turns it into the entity it shows.
     */
    private JSONObject voteObject,voteLoginObject;
    public Msg2Fragment msg2Fragment;
    private String agreeEndWithStr = "_agree";
    private String refuseEndWithStr = "_refuse";
    /**
     * Comes from the launching intent or from onNewIntent. A value of 1 makes the next onResume
     * announce this device through sendSign2 and then reset the flag to 0, so the announcement
     * goes out once.
     */
    private int sendFlag;
    private DBDao dao;
    /**
     * Points at this activity after onCreate. Through it, the MSG_SHARE FORCESTOP branch stops
     * RecordService2 via onStopPush, and the share dialogs start pushing via onPushScreen.
     */
    private OnScreenPushListener listener;
    /**
     * Device type read from clientInfo. Branches below treat "01" as the device that replies to
     * newcomers and can close sign-in automatically. "02" gets the suspend, info and vote sign-in
     * screens. "03" gets notifications for service messages. If clientInfo can't be read, the
     * field stays null.
     */
    private String dev_type;
    private TextView dpvMsg;
    private TextView dpvServer;
    /**
     * The visibility of this button comes from the "签到" (sign-in) entry in setServierVisivble.
     * onCreate then hides it again on "02" devices.
     */
    private Button btnCkjg;
    private boolean showServer = false;//根据菜单配置来改变呼叫服务是否显示
    private boolean  showMsg = false;//根据菜单配置来改变即时交流是否显示
    /**
     * Together with lastTime, remembers the toString of the last RxBus event and when it arrived.
     * The event handler uses the pair to drop identical events that arrive within one second.
     */
    private String lastMsg = null;
    private long lastTime = 0;
    private long timeLastPressed = 0L;
    /**
     * Receiver for LocalService.ACTION broadcasts. It is set to null after each unregister,
     * because swapSeat, the config reload and onDestroy can all run on the same activity and a
     * second unregister of the same receiver throws.
     */
    private BaseActivity.LocalReceiver myReceiver = null;
    private ImageView ivBg;
    private TextView show_text;
    /**
     * Banner row whose text is set by an auth_rep message of type "show" and which a "normal"
     * message hides again.
     */
    private LinearLayout show_title_linear;
    /**
     * The meeting's "pause" value from the saved info. "01" on a "02" device sends it to
     * SuspendActivity during onCreate.
     */
    private String meetingPause;
    /**
     * Taken from the launching intent's "type" extra, with -1 when the extra is missing.
     */
    private int type=-1;
    private CustomPopWindow popWindow;
    /**
     * "01" selects the func_05 button set in setServierVisivble. It also exempts a "02" device
     * from the receiveVideo and receiveExtVideo filters on incoming video messages.
     */
    private String isleader;
    /**
     * Each listener field holds a single listener, and its setter replaces the previous one. Most
     * call sites null-check the field before use.
     */
    private onShareScreenLister onShareLister;
    private onVoteLister onVoteLister;
    private onThrowScreenLister onThrowScreenLister;
    /**
     * True while the dialog opened by showTpgxView is on screen; both of its buttons set it back
     * to false.
     */
    private boolean tpgxView;
    /**
     * Id of the vote from the latest vote sign-in start. isLogin2 counts that vote's sign-ins, and
     * updateSignInfo closes its sign-in.
     */
    private String mVoteId;
    private ServiceFragment serviceFragment;
    /**
     * One-shot guard, so only the first "mqttClient" event triggers sendSign2.
     */
    boolean isSend = true;

    /**
     * Notified when MSG_THROW_SCREEN starts or stops on non-"01" devices; stopPlay also fires
     * onStartThrowScreen.
     */
    public interface onThrowScreenLister{
        void onStartThrowScreen();
        void onStopThrowScreen();
    }
    /**
     * Notified when a vote or a vote sign-in starts or stops, from the MSG_VOTE and MSG_VOTE_LOGIN
     * branches.
     */
    public interface onVoteLister{
        void onStartVote();
        void onStopVote();
    }
    /**
     * Notified when a shared video or screen starts or stops playing here, and when a reset or the
     * showTpgxView dialog stops a share. Some calls are made only on dev_type "02".
     */
    public interface onShareScreenLister{
        void onStartScreen();
        void onStopScreen();
    }

    /**
     * Copied from sign_setting when the key exists. Only the exact text "true" lets a "01" device
     * count sign-ins after each "sign" message and close sign-in on its own once every device has
     * signed in.
     */
    private String auto_complete="false";
    /**
     * One-shot flag, so the permission request in onResume runs on the first resume only.
     */
    private boolean isShow=true;
    public static final int REQUEST_OVERLAY_PERMISSION = 1004;
    /**
     * Holds the RxBus subscription. onDestroy clears it so events stop reaching a destroyed
     * activity.
     */
    private CompositeDisposable mCompositeDisposable;
    /**
     * Static handle to the running activity. It is assigned only at the end of onCreate, after the
     * fragments, service binding and subscription exist.
     */
    public static MainActivity instance;

    /**
     * Order matters in onCreate. Views and click handlers come first, then session state restored
     * from preferences, then the fragments, then the LocalService binding and receiver, and
     * finally the RxBus subscription. Handlers that read dev_type or the fragment fields assume
     * these earlier steps have run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The service and chat tabs are hidden when Config.clientButtons marks them false. A
        // missing key throws JSONException, which skips the remaining check. setServierVisivble
        // later recomputes both tabs from func_config whenever that config is present.
        JSONObject clientButtons= Config.clientButtons;
        try {
            boolean fwBtn=clientButtons.getBoolean("呼叫服务");
            if (!fwBtn){
                findViewById(R.id.rb_server).setVisibility(View.GONE);
            }
            boolean msgBtn=clientButtons.getBoolean("即时交流") ;
            if (!msgBtn)
                findViewById(R.id.rb_msg).setVisibility(View.GONE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        show_title_linear = findViewById(R.id.show_title_linear);
        this.show_text = findViewById(R.id.show_text);
        rgMain = findViewById(R.id.rg_main);
        this.dpvMsg = findViewById(R.id.dpv_msg);
        this.ivBg = findViewById(R.id.iv_bg);
        this.dpvServer = findViewById(R.id.dpv_server);

        this.tvEnter = findViewById(R.id.tv_enter);

        btnCkjg = findViewById(R.id.btn_ckjg);
        // Reopens the current share in full screen, using the fields left by the last share or
        // throw message.
        tvEnter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("playUrl", liveUrl);
                bundle.putInt("flag",shareFlag);
                bundle.putString("userLabel",userLabel);
                Helper.switchActivity(MainActivity.this, LivePlayerDemoActivity.class, bundle);
            }
        });
        // Exit is allowed only in a settled state. Once sign-in has finished (either flag at
        // "02"), the checks run in a fixed order: screen push, meeting pause, vote. The first one
        // still active shows its toast instead of the dialog. Before sign-in finishes, a "01"
        // device only sees a toast while sign-in status is "01" and otherwise nothing happens;
        // other devices get the dialog directly. onBackPressed repeats this logic.
        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (Config.meetingSignStatus.equals("02") || Config.isSign.equals("02")) {
                    if (Config.isPushScreen == 0){
                        if (Config.isMeetingStatus == 0){
                            if (Config.vote_statu == 0){
                                showExitView(1, "确定退出系统？");
                            }else{
                                ToastUtil.showSingletonShort("请等待投票结束.....");
                            }
                        }else{
                            ToastUtil.showSingletonShort("会议暂停中.....");
                        }
                    }else{
                        ToastUtil.showSingletonShort("同屏共享中.....");
                    }
                }else{
                    if (dev_type.equals("01")){
                        if (Config.meetingSignStatus.equals("01")) {
                            ToastUtil.showSingletonShort("签到进行中,请稍后再试.....");
                        }
                    }else{
                        showExitView(1, "确定退出系统？");
                    }
                }
            }
        });
        /**
         * 注销
         */
        Button btnLogoff = findViewById(R.id.btn_logoff);
        // Uses the same gating as the exit button but opens dialog type 2, which logs off on the
        // server instead of closing the app.
        btnLogoff.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (Config.isSign != null && (Config.isSign.equals("02") ||
                        Config.meetingSignStatus.equals("02") || Config.isSign != null)) {
                    if (Config.isPushScreen == 0){
                        if (Config.isMeetingStatus == 0){
                            if (Config.vote_statu == 0){
                                showExitView(2, "确定注销吗？");
                            }else{
                                ToastUtil.showSingletonShort("请等待投票结束.....");
                            }
                        }else{
                            ToastUtil.showSingletonShort("会议暂停中.....");
                        }
                    }else{
                        ToastUtil.showSingletonShort("同屏共享中.....");
                    }
                }else {
                    if (dev_type.equals("01")){
                        if (Config.meetingSignStatus.equals("01")) {
                            ToastUtil.showSingletonShort("签到进行中,请稍后再试.....");
                        }
                    }else{
                        showExitView(2, "确定注销吗？");
                    }

                }

            }
        });

        // When Config.BINDEDMAC is set, the log-off button is hidden.
        if (Config.BINDEDMAC) btnLogoff.setVisibility(View.GONE);
        // Results open only after sign-in has ended. A status that is empty or the literal text
        // "null", with isSign not "02", shows the toast saying sign-in has not started. Status
        // "01" shows the toast saying it is still running. Otherwise VoteBallotDetailActivity
        // opens with type 2.
        this.btnCkjg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if ((Config.meetingSignStatus.equals("null")||TextUtils.isEmpty(Config.meetingSignStatus))
                        && !Config.isSign.equals("02")) {
                    ToastUtil.showSingletonShort("签到未开始.....");
                }else if(!Config.isSign.equals("02")&&Config.meetingSignStatus.equals("01")){
                    ToastUtil.showSingletonShort("签到进行中,请稍后再试.....");
                }else if (Config.meetingSignStatus.equals("02") || Config.isSign.equals("02")) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("type",2);
                    Helper.switchActivity(MainActivity.this, VoteBallotDetailActivity.class,bundle);
                }
            }
        });
        /**
         *切换fragment,根据id
         */
        rgMain.setOnCheckedChangeListener(new MyRadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(MyRadioGroup group, int checkedId){
                // 根据不同的ID显示不同的Fragment
                switch (checkedId){
                    // Each tab case hides the keyboard, then hides the other three fragments and
                    // shows the selected one. Because the fragments are only hidden, never
                    // removed, each keeps its state across tab switches.
                    case R.id.rb_home:
                        hideSoftInputView();
                        rgMain.check(checkedId);
                        getSupportFragmentManager().beginTransaction()
                                .hide(msg2Fragment)
                                .hide(myFragment) .hide(serviceFragment).show(mainMenuFragment).commit();
                        break;
                    case R.id.rb_server:
                        hideSoftInputView();
                        rgMain.check(checkedId);
                        getSupportFragmentManager().beginTransaction().hide(mainMenuFragment)
                                .hide(msg2Fragment)
                                .hide(myFragment)
                                .show(serviceFragment).commit();
                        break;
                    case R.id.rb_msg:
                        hideSoftInputView();
                        rgMain.check(checkedId);
                        getSupportFragmentManager().beginTransaction().hide(mainMenuFragment).hide(myFragment)
                                .hide(serviceFragment)
                                .show(msg2Fragment).commit();
                        break;

                    case R.id.rb_my:
                        hideSoftInputView();
                        rgMain.check(checkedId);
                        getSupportFragmentManager().beginTransaction().hide(mainMenuFragment).hide(msg2Fragment)
                                .hide(serviceFragment)
                                .show(myFragment) .commit();
                        break;
                }
            }
        });
        if (null == this.dao) {
            this.dao = new DBDaoImpl(this);
        }
        // Rebuilds session state from the saved meeting-info JSON. Its "meeting" and
        // "sign_setting" keys hold nested JSON strings, while "client" and "config" hold objects.
        // If the saved text is empty, the following reads rely on Config values already present.
        // Any exception skips the rest of the block, including the logo and setServierVisivble.
        String share = SharePreferenceUtil.getInstance(this).getMeetingInfo();
        try {
            if (!TextUtils.isEmpty(share)) {
                JSONObject json = new JSONObject(share);
                Config.meetingInfo =  new JSONObject(json.getString("meeting"));
                Config.clientInfo = json.getJSONObject("client");
                Config.buffer_time = json.getJSONObject("config").getString("buffer_time");
                Config.signSetting = new JSONObject(json.getString("sign_setting"));
                System.out.println(Config.signSetting);
                Config.meetingId =Config.meetingInfo.getInt("id");
                meetingPause =Config.meetingInfo.getString("pause");
                Config.display_atts = Config.clientInfo.getJSONObject("display_atts");
                Config.myid = Config.clientInfo.getString("id");
                Config.isAllowSignAgain =  Config.signSetting.getBoolean("allow_sign_again");
                Config.CLIENT_IP =Config.clientInfo.getString("ip_addr");
                Config.meetingSignStatus = Config.meetingInfo.getString("sign_status");
            }
            // dev_type and isleader are read outside the saved-info check, so they come from
            // whatever Config.clientInfo holds at this point.
            dev_type =Config.clientInfo.getString("dev_type");
            isleader =Config.clientInfo.getString("isleader");
            if(Config.signSetting.has("auto_complete")){
                auto_complete = Config.signSetting.getString("auto_complete");
            }
            String logo = Config.meetingInfo.getString("logo");

            // The logo path is relative. Prefixing WEB_URL and "/" gives the full address that
            // Glide loads into the background image view.
            logo  = Config.WEB_URL+"/"+logo;
            Glide.with(this).load(logo).into(ivBg);
            setServierVisivble();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // This runs after setServierVisivble, so on "02" devices it hides the results button even
        // when the "签到" entry enabled it.
        if(dev_type.equals("02"))btnCkjg.setVisibility(View.GONE);
        Intent intent = getIntent();
        // The "type" extra is kept in the field. The "sendFlag" extra decides whether onResume
        // announces this device.
        if (intent.hasExtra("type")) {
            type = getIntent().getIntExtra("type", type);
        }
        if(intent.hasExtra("sendFlag")){
            sendFlag  = intent.getIntExtra("sendFlag",0);
        }
        try {
            // Read separately from the block above, so a failure there still lets meeting_id and
            // seat_no be set when Config already holds the JSON.
            meeting_id = Config.meetingInfo.getString("id");
            seat_no = Config.clientInfo.getString("tid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        /**
         * 暂停会议处理
         */
        if (!TextUtils.isEmpty(meetingPause) && dev_type.equals("02") && meetingPause.equals("01")){
            // A meeting saved as paused sends "02" devices straight to SuspendActivity with a
            // fixed pause text.
            Bundle bundle = new Bundle();
            bundle.putString("text",  "会议暂停...");
            Helper.switchActivity(MainActivity.this, SuspendActivity.class,bundle);
        }
        // After recreation the fragment manager already holds the four fragments, so they are
        // looked up under the keys written by onSaveInstanceState; creating new ones would add
        // duplicates to R.id.content. On a fresh start all four are added and only the home
        // fragment is left visible.
        if (savedInstanceState != null) {
            this.mainMenuFragment = (HomeFragment) this.getSupportFragmentManager().getFragment(savedInstanceState, "mainMenuFragment");
            this.msg2Fragment = (Msg2Fragment) this.getSupportFragmentManager().getFragment(savedInstanceState, "msg2Fragment");
            this.myFragment = (MyFragment) this.getSupportFragmentManager().getFragment(savedInstanceState, "myFragment");
            this.serviceFragment = (ServiceFragment) this.getSupportFragmentManager().getFragment(savedInstanceState, "serviceFragment");
        } else {
            mainMenuFragment = new HomeFragment();
            msg2Fragment = new Msg2Fragment();
            myFragment = new MyFragment();
            serviceFragment = new ServiceFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, mainMenuFragment).add(R.id.content, msg2Fragment).add(R.id.content, myFragment).add(R.id.content, serviceFragment)
                    .hide(msg2Fragment).hide(myFragment).hide(serviceFragment)
                    .commit();
        }
        this.listener = this;
        /**
         * config local
         */
        DBUtil.putConfigVariable("local", "server", Config.LOCAL_HOST);
        // Together with the server entry, this stores the local MQTT connection settings under the
        // "local" group: port 1883 (the standard MQTT port), user, password and this client's IP
        // as "mobile".
        DBUtil.putConfigVariable("local", "port", "1883");
        DBUtil.putConfigVariable("local", "user", "sytem");
        DBUtil.putConfigVariable("local", "password", "manager");
        DBUtil.putConfigVariable("local", "mobile", Config.CLIENT_IP);
        LogUtils.e("init-------------2222-------------------" + Config.CLIENT_IP);
        // Binds LocalService through the shared Config.connection and registers for its
        // LocalService.ACTION broadcasts. onDestroy and the reset paths in the event handler undo
        // both steps.
        bindService(new Intent(this, LocalService.class), Config.connection, Context.BIND_AUTO_CREATE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LocalService.ACTION);
        this.myReceiver = new LocalReceiver();
        this.registerReceiver(this.myReceiver, intentFilter);

        // Chat logs are refreshed before the RxBus subscription starts. The static instance is
        // published last.
        MessageProcessor.getInstance().updateChatlogs();
        initRxbus();
        instance=this;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the fragment references under the keys that onCreate reads back. The null checks
        // cover a save that happens before the fragments exist; super is called after the keys are
        // in the bundle.
        if (this.mainMenuFragment != null) {
            this.getSupportFragmentManager().putFragment(outState, "mainMenuFragment", this.mainMenuFragment);
        }
        if (this.msg2Fragment != null) {
            this.getSupportFragmentManager().putFragment(outState, "msg2Fragment", this.msg2Fragment);
        }
        if (this.myFragment != null) {
            this.getSupportFragmentManager().putFragment(outState, "myFragment", this.myFragment);
        }
        if (this.serviceFragment != null){
            this.getSupportFragmentManager().putFragment(outState, "serviceFragment", this.serviceFragment);
        }
        super.onSaveInstanceState(outState);
    }


    /**
     * On the first resume only, waits one second and then asks for storage and overlay permissions
     * with request code 100. EasyPermissions reports back through onPermissionsGranted or
     * onPermissionsDenied, either of which can show the overlay prompt once.
     */
    protected void onResume() {
        super.onResume();
        if(isShow){
            try {
                isShow = false;
                Thread.sleep(1000);
                requestPerms(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE","android.permission.SYSTEM_ALERT_WINDOW"}, 100,"请求权限，否则无法正常运行");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        // sendFlag 1 announces this device once and is cleared, so later resumes send nothing.
        if (this.sendFlag == 1) {
            sendSign2();
            sendFlag = 0;
        }

    }
    public void hideSoftInputView() {
        InputMethodManager manager = ((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE));
        // The keyboard is hidden only when the window's soft input mode isn't STATE_HIDDEN and
        // some view has focus. The focus check matters because getCurrentFocus() returns null
        // without it, and the window token comes from that view.
        if(this.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN && this.getCurrentFocus() != null) {
            manager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    /**
     * Opens a confirm dialog. Type 2 logs off through the server; any other type exits the whole
     * app through MyApplication.exit.
     */
    private void showExitView(final int type, String str) {
        final TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(str);
        dialogFragment.show(getSupportFragmentManager(), "showExitView");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                    if (type == 2) {
                        dialogFragment.dismissAllowingStateLoss();
                        System.out.println();
                        // The log-off request carries this client's IP, the meeting id and the MAC
                        // address. Success is judged by reading "success" as a string and
                        // comparing it with "true".
                        final Map<String, Object> params = Config.getParameters();
                        params.put("ip", Config.CLIENT_IP);
                        params.put("meeting_id", Config.meetingId+"");
                        params.put("mac", LogUtils.getMacAddress(getApplicationContext()));
                        RequestManager.getInstance().mServiceStore.logOff(params)
                                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                                    @Override
                                    public void onSuccess(String response) {
                                        JSONObject json=new JSONObject();
                                        try {
                                            json = new JSONObject(response);
                                            if (json.getString("success").equals("true")) {
                                                // 断开消息
                                                MqttManagerV3 mqttManagerV3 = MqttManagerV3.getInstance();
                                                // The IP is kept in mip before CLIENT_IP is nulled.
                                                // The client then drops the topic for that IP and
                                                // subscribes again, and sendUnbindIp still needs the
                                                // old value afterwards.
                                                String mip = Config.CLIENT_IP;
                                                try {
                                                    mqttManagerV3.unsubscribeWhat(Config.CLIENT_IP);
                                                    Config.CLIENT_IP=null;
                                                    mqttManagerV3.subscribe();
                                                } catch (MqttException e) {
                                                    e.printStackTrace();
                                                }
                                                mqttManagerV3.sendUnbindIp(mip);
                                                // Returning to SplashActivity and finishing lets
                                                // onDestroy release the receiver and the service
                                                // binding.
                                                Helper.switchActivity(MainActivity.this,SplashActivity.class);
                                                finish();
                                            } else {
                                                ToastUtil.showSingletonLong("注销失败" + json.getString("message"));

                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onError(String error) {
                                        LogUtils.e("onError   " + error);
                                        ToastUtil.showSingletonLong("异常!" + error);
                                    }
                                }));
                    } else {
                        dialogFragment.dismissAllowingStateLoss();
                        MyApplication.getInstance().exit();
                    }
            }
        });

    }
    /**
     *
     * 提示同屏共享停止共享
     *
     */
    private void showTpgxView(String str){
        // Confirm dialog for stopping a running screen share. OK stops RecordService2 and tells
        // the share listener; tpgxView is true only while the dialog is open.
        tpgxView =true;
        final TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(str);
        dialogFragment.show(getSupportFragmentManager(), "showExitView");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
                tpgxView =false;
            }
            @Override
            public void onClickOk() {
                dialogFragment.dismissAllowingStateLoss();
                Intent intent = new Intent(MainActivity.this, RecordService2.class);
                stopService(intent);
                if (onShareLister!=null){
                    onShareLister.onStopScreen();
                }
                tpgxView =false;
            }
        });
    }
    /**
     * Handles intents delivered to the existing activity. A "msg" extra of "chat", as built by
     * chat notifications, opens the chat tab and hands the Friend to msg2Fragment as its
     * arguments. Without "msg", a "sendFlag" extra is stored for onResume.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra("msg")) {
            if (intent.getStringExtra("msg").equals("chat")) {
                rgMain.check(R.id.rb_msg);
                Friend friend = (Friend) intent.getSerializableExtra("friend");
                Bundle bundle = new Bundle();
                bundle.putSerializable("friend",friend);
                msg2Fragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction()
                        .hide(mainMenuFragment)
                        .hide(myFragment).hide(serviceFragment).show(msg2Fragment).commit();
            }
        }else if(intent.hasExtra("sendFlag")){
            sendFlag  = intent.getIntExtra("sendFlag",0);
        }
        // Type 3 switches to the service tab. Type 0 returns home and passes dev_type under the
        // key "tpgx" as the home fragment's arguments. Other values change nothing.
        if(intent.hasExtra("type")){
            int ptype = intent.getIntExtra("type",0);
            if (ptype == 3){
                rgMain.check(R.id.rb_server);
                getSupportFragmentManager().beginTransaction().hide(mainMenuFragment)
                        .hide(myFragment).hide(msg2Fragment).show(serviceFragment).commit();
            }else if(ptype == 0){
                rgMain.check(R.id.rb_home);
                Bundle bundle = new Bundle();
                bundle.putString("tpgx",dev_type);
                mainMenuFragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction()
                        .hide(serviceFragment).hide(myFragment).hide(msg2Fragment).show(mainMenuFragment).commit();
            }
        }
    }

    /**
     * Returns true when a running process with this package's name has IMPORTANCE_FOREGROUND. A
     * null process list gives false.
     */
    public boolean isRunForeground() {
        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Installs the single RxBus subscription. Work is subscribed on the io scheduler and observed
     * on the main thread, so every branch below may touch views and start activities. The
     * disposable goes into mCompositeDisposable, which onDestroy clears.
     */
    private void initRxbus(){
        mCompositeDisposable = new CompositeDisposable();
        Disposable disposable = RxBus.getInstance().toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // The whole handler sits in one try. An exception from malformed JSON or a
                        // missing key is only printed and never reaches RxJava, which would end
                        // the subscription and cut off all later events.
                        try {
                        if (o instanceof EventEntity) {
                            EventEntity eventEntity =(EventEntity)o;
                            String msgType=eventEntity.type;
                            String msg=eventEntity.value;
                            // Identical events within 1000 ms are dropped, and a drop also
                            // refreshes lastMsg and lastTime. Example: the same event at 0 ms, 800
                            // ms and 1600 ms is handled once, because each drop restarts the
                            // window. The same event at 0 ms and 1200 ms is handled twice.
                            long currentTime = System.currentTimeMillis();
                            long diff = currentTime - lastTime;
                            //1秒内重复的消息过滤掉
                            if(eventEntity.toString().equals(lastMsg)&&diff<=1000){
                                Log.e("cishu","返回，过滤掉了");
                                lastMsg = eventEntity.toString();
                                lastTime= System.currentTimeMillis();
                                return;
                            }
                            lastMsg = eventEntity.toString();
                            lastTime= System.currentTimeMillis();

                            // Plain events: "created" reports a failed screen share, "stop_push2"
                            // opens Transparent2Activity, "show" announces a published share, and
                            // "mqttClient" announces this device once through sendSign2, except on
                            // "01" devices.
                            if (msgType.equals("created")){
                                Toast.makeText(getApplicationContext(),"同屏失败,请稍后再试...", Toast.LENGTH_SHORT).show();
                            }else if (msgType.equals("stop_push2")){
                                Helper.switchActivity(MainActivity.this,Transparent2Activity.class);
                            } else if (msgType.equals("show")){
                                ToastUtil.showSingletonLong("同屏共享已发布...");
                            }else if (msgType.equals("mqttClient")){
                                if (isSend) {
                                    if(!dev_type.equals("01")){
                                        sendSign2();
                                    }
                                    isSend=false;
                                }
                            }else if (msgType.equals("MQTT_MSG")){
                                // MQTT messages are handled only while Config.sign_statu is 1. The
                                // "leave_agree" branch sets it to 0, and from then on every later
                                // MQTT message is ignored.
                                if ( Config.sign_statu 	== 1){
                                    EventEntity.MQEntity mqentity = eventEntity.getMqEntity();
                                    // Server replies of action auth_rep control the banner: "show"
                                    // displays "detail", "normal" hides the banner, and "exit"
                                    // raises an authorization message. An "extra" value other than
                                    // the text "null" is shown as a second, non-exit message.
                                    if ("server_rep".equals(mqentity.getMsgType())){
                                        String msgJSon = mqentity.getContent();
                                        JSONObject jsonObject = new JSONObject(msgJSon);
                                        String name = "";
                                        String action = jsonObject.getString("action");
                                        if ("auth_rep".equals(action)){
                                            String type = jsonObject.getString("type");
                                            if (jsonObject.has("detail")){
                                                name = jsonObject.getString("detail");
                                            }
                                            String name2 = null;
                                            if (jsonObject.has("extra")){
                                                name2 = jsonObject.getString("extra");
                                            }
                                            if ("show".equals(type)){
                                                show_title_linear.setVisibility(View.VISIBLE);
                                                show_text.setText(name);

                                            }else if ("exit".equals(type)){
                                                // 推送消息
                                                showAuthorizationMessage(true, name);
                                            }else if ("normal".equals(type)){
                                                show_title_linear.setVisibility(View.GONE);
                                            }

                                            if (!"null".equals(name2)){
                                                showAuthorizationMessage(false, name2);
                                            }
                                        }
                                    }
                                    else if (MsgType.MSG_LOGIN.equals(mqentity.getMsgType())){
                                        String strJson = mqentity.getContent();
                                        LogUtils.e("MSG_LOGIN","MSG_LOGIN=="+strJson);
                                        JSONObject json = new JSONObject(strJson);
                                        if (json.has("action")){
                                            String action = json.getString("action");
                                            // Opens SignInActivity with sign_status "01", but only
                                            // when Config.sign_statu is 0.
                                            if ("start".equals(action)){
                                                if (Config.sign_statu == 0){
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("sign_status","01");
                                                    Helper.switchActivity(MainActivity.this,SignInActivity.class,bundle);
                                                }

                                             }
                                            else if ("end".equals(action)){
                                                // Sign-in has ended, so the status becomes "02". On
                                                // "01" devices the timer flag is cleared and
                                                // VoteBallotDetailActivity opens with type 1.
                                                Config.meetingSignStatus = "02";
                                                if (dev_type.equals("01")){
                                                    Config.isStartTimerService = false;
                                                    Bundle bundle = new Bundle();
                                                    bundle.putInt("type",1);
                                                    Helper.switchActivity(MainActivity.this, VoteBallotDetailActivity.class,bundle);
                                                 }
                                            }
                                            else if ("repeat_login".equals(action)){
                                                // Another login with the same identity sends a "02"
                                                // device back to SplashActivity after all activities
                                                // are cleared.
                                                if (dev_type.equals("02")) {
                                                    activitysManager.clearAll();
                                                    Helper.switchActivity(MainActivity.this, SplashActivity.class);
                                                }
                                            }
                                            else if ("enter".equals(action)){
                                                // A device joined. Contacts are refreshed through
                                                // RxBus, and a "01" device then replays every
                                                // ongoing activity to the newcomer, so it catches up
                                                // with the meeting in progress.
                                                Config.isRefresh_Contact = 1;
                                                RxBus.getInstance().send(new EventEntity("refresh_contact","refresh_contact"));
                                                if (dev_type.equals("01")){
                                                    // The reply address is the fifth field of the raw
                                                    // content split on ";", so content with fewer fields
                                                    // throws and the handler's catch ends the branch.
                                                    String fromIp = mqentity.getContent().split(";")[4];

                                                    /**
                                                     *  签到发送
                                                     */
                                                    String dev_type = json.getString("dev_type");
                                                    // From here on, dev_type is the newcomer's type read
                                                    // from the message, shadowing the field. A running
                                                    // sign-in (status "01" with the timer flag on) is
                                                    // replayed with its minutes and seconds only to "04"
                                                    // newcomers.
                                                    if (Config.meetingSignStatus.equals("01")&&Config.isStartTimerService){
                                                        if (dev_type.equals("04")){
                                                            MqttManagerV3 mqttService = MqttManagerV3.getInstance();
                                                            JSONObject jsonObject1 = new JSONObject();
                                                            jsonObject1.put("action","start");
                                                            jsonObject1.put("durationMinute",Config.durationMinute_sign);
                                                            jsonObject1.put("durationSenconds",Config.durationSenconds_sign);
                                                            String msgContent = jsonObject1.toString();
                                                            String tid = Config.clientInfo.getString("tid");
                                                            mqttService.send(Config.clientInfo.getString("display_name") + "\\~^" + tid + "\\~^" + MsgType.MSG_LOGIN
                                                                    + "\\~^" + msgContent + "\\~^" + new Date().getTime() + "\\~^"+Config.CLIENT_IP,fromIp);
                                                        }
                                                    }
                                                    /**
                                                     * 投票的状态
                                                     */
                                                    if (Config.vote_statu != 0){
                                                        // A non-zero vote status means a vote is open;
                                                        // sendVote decides whether this newcomer still needs
                                                        // it.
                                                        sendVote(dev_type,fromIp);
                                                    }
                                                    /**
                                                     * 同屏的状态
                                                     */
                                                    if (Config.isPushScreen == 1){
                                                        // While this device pushes its screen, it resends a
                                                        // START with its own screen size and name, so the
                                                        // newcomer opens the stream under the fixed name
                                                        // screen_push.
                                                        MqttManagerV3 mqttService = MqttManagerV3.getInstance();
                                                        int desHeight = DisplayHelper.getScreenHeight(getApplicationContext());
                                                        int desWidth = DisplayHelper.getScreenWidth(getApplicationContext());
                                                        String tid = Config.clientInfo.getString("tid");
                                                        String userLabel = Config.clientInfo.getString("display_name");

                                                        JSONObject jsonObject2 = new JSONObject();
                                                        jsonObject2.put("action","START");
                                                        jsonObject2.put("shareMode","01");
                                                        jsonObject2.put("videoName","screen_push");
                                                        jsonObject2.put("width",desWidth);
                                                        jsonObject2.put("height",desHeight);
                                                        jsonObject2.put("success_01",true);
                                                        jsonObject2.put("success_02",false);
                                                        jsonObject2.put("userLabel",userLabel);
                                                        String msgContent = jsonObject2.toString();
                                                        mqttService.send(userLabel + "\\~^" + tid + "\\~^" + MsgType.MSG_SHARE
                                                                + "\\~^" + msgContent + "\\~^" + new Date().getTime() + "\\~^"+Config.CLIENT_IP,fromIp);
                                                    }
                                                    /**
                                                     * 视频共享的状态
                                                     */
                                                    if (!TextUtils.isEmpty(Config.PID)){
                                                        // Config.PID is set only on "01" devices during a
                                                        // video share, so a non-empty value means a share is
                                                        // running and is resent with the stored name, label,
                                                        // play type and pid.
                                                        int desHeight = DisplayHelper.getScreenHeight(getApplicationContext());
                                                        int desWidth = DisplayHelper.getScreenWidth(getApplicationContext());
                                                        MqttManagerV3 mqttService = MqttManagerV3.getInstance();
                                                        JSONObject jsonObject3 = new JSONObject();
                                                        jsonObject3.put("action","START");
                                                        jsonObject3.put("width",desWidth);
                                                        jsonObject3.put("height",desHeight);
                                                        jsonObject3.put("videoName",Config.videoName);
                                                        jsonObject3.put("userLabel",Config.userLabel);
                                                        jsonObject3.put("playType",Config.playType);
                                                        jsonObject3.put("pid",Config.PID);
                                                        jsonObject3.put("success_01",true);
                                                        jsonObject3.put("success_02",false);
                                                        String msgContent = jsonObject3.toString();
                                                        String tid = Config.clientInfo.getString("tid");
                                                        String sendMsg = Config.clientInfo.getString("display_name") + "\\~^" + tid + "\\~^" + MsgType.MSG_VIDEO_SHARE
                                                                + "\\~^" + msgContent + "\\~^" + new Date().getTime() + "\\~^"+Config.CLIENT_IP;
                                                        // playType limits who gets the replay: "04" goes to
                                                        // any newcomer, "03" only to type "04", and "02"
                                                        // only to type "02". Example: with playType "03", a
                                                        // "02" newcomer receives nothing.
                                                        if (Config.playType.equals("04")) {
                                                            mqttService.send(sendMsg, fromIp);
                                                        }else if (Config.playType.equals("03")){
                                                            if (dev_type.equals("04")) {
                                                                mqttService.send(sendMsg, fromIp);
                                                            }
                                                        }else if (Config.playType.equals("02")){
                                                            if (dev_type.equals("02"))
                                                                mqttService.send(sendMsg,fromIp);
                                                        }
                                                    }

                                                    /**
                                                     * 外部视频转播的状态
                                                     */
                                                    if (!TextUtils.isEmpty(Config.external)){
                                                        // A non-empty Config.external means an external
                                                        // video broadcast is running. The stored bean is
                                                        // sent as JSON with the broadcast target and
                                                        // "parent" as trailing fields.
                                                        try{
                                                            MqttManagerV3 mqttService = MqttManagerV3.getInstance();
                                                            String string =new Gson().toJson(Config.videoBean);
                                                            String tid = Config.clientInfo.getString("tid");
                                                            mqttService.send( "me\\~^" + tid + "\\~^" + MsgType.MSG_BROADCAST_VIDEO
                                                                    + "\\~^" + string + "\\~^" + Config.external+"\\~^parent",fromIp);
                                                        }catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }


                                                    }
                                                    /**
                                                     * 投票签到状态
                                                     */
                                                    if (!TextUtils.isEmpty(Config.timeVoteId)){
                                                        // A non-empty timeVoteId means a vote sign-in is
                                                        // running. The shared
                                                        // VoteSignInShowActivity.jsonObject is marked "01"
                                                        // and sent as the data. Only "04" newcomers also get
                                                        // the remaining minutes and seconds.
                                                        MqttManagerV3 mqttService = MqttManagerV3.getInstance();
                                                        JSONObject jsonObject1 = new JSONObject();
                                                        jsonObject1.put("action","start");
                                                        VoteSignInShowActivity.jsonObject.put("sign_status","01");
                                                        jsonObject1.put("data",VoteSignInShowActivity.jsonObject);
                                                        if (dev_type.equals("04")){
                                                            jsonObject1.put("durationMinute",Config.durationMinute_sign);
                                                            jsonObject1.put("durationSenconds",Config.durationSenconds_sign);
                                                        }
                                                        String msgContent = jsonObject1.toString();
                                                        String tid = Config.clientInfo.getString("tid");
                                                        mqttService.send(Config.clientInfo.getString("display_name") + "\\~^" + tid + "\\~^" + MsgType.MSG_VOTE_LOGIN
                                                                + "\\~^" + msgContent + "\\~^" + new Date().getTime() + "\\~^"+Config.CLIENT_IP,fromIp);
                                                    }
                                                }
                                                /**
                                                 * 视频投放中，把正在播放的视频发给新进入的非终端设备
                                                 */
                                                String fromDevType = json.has("dev_type") ? json.getString("dev_type") : null;
                                                // While a video is being thrown and the player is
                                                // active, any newcomer that is not a "01" device,
                                                // including one with no dev_type, gets the current
                                                // throw. This check runs for every device type, not
                                                // only "01".
                                                if (Config.isVideoThrow == 1 && Config.isPlayer == 1 && !"01".equals(fromDevType)){
                                                    String toIp = mqentity.getContent().split(";")[4];
                                                    json.getString("dev_type");
                                                    MqttManagerV3 mqttService = MqttManagerV3.getInstance();
                                                    int desHeight = DisplayHelper.getScreenHeight(getApplicationContext());
                                                    int desWidth = DisplayHelper.getScreenWidth(getApplicationContext());
                                                    try {
                                                        String tid = Config.clientInfo.getString("tid");
                                                        String userLabel = Config.clientInfo.getString("display_name");
                                                        // The incoming message's JSON is reused as the
                                                        // payload, so its own keys, such as dev_type, are
                                                        // sent along with the START fields.
                                                        json.put("action","START");
                                                        json.put("filePath",Config.filePath);
                                                        json.put("playUrl","http://"+Config.WEB_HOST+"/"+Config.filePath);
                                                        json.put("userLabel",Config.userLabel);
                                                        json.put("playType",Config.playType);
                                                        String sendMsg = userLabel + "\\~^" + tid + "\\~^" + MsgType.MSG_VIDEO_THROW
                                                                + "\\~^" + json.toString() + "\\~^" + new Date().getTime() + "\\~^"+Config.CLIENT_IP;
                                                        Log.e("infoo","ip:"+toIp+"  发送消息："+sendMsg);
                                                        mqttService.send(sendMsg,toIp);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                            else if ("leave".equals(action)){
                                                // A device left, so the contact list is refreshed
                                                // through RxBus.
                                                Config.isRefresh_Contact = 1;
                                                RxBus.getInstance().send(new EventEntity("refresh_contact","refresh_contact"));
                                            }
                                            else if ("sign".equals(action)){
                                                // Each sign-in prompts a "01" device with
                                                // auto_complete "true" to count sign-ins. Sign-in
                                                // ends once the count matches the device count.
                                                if(dev_type.equals("01")){
                                                    if(auto_complete.equals("true")){
                                                        isLogin();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    else if (MsgType.MSG_VOTE_LOGIN.equals(mqentity.getMsgType())){
                                        // MSG_VOTE_LOGIN carries a vote's separate sign-in phase,
                                        // tracked through voteLoginObject and mVoteId.
                                        String strJson = mqentity.getContent();
                                        LogUtils.e("MSG_VOTE_LOGIN","MSG_LOGIN=="+strJson);
                                        JSONObject json = new JSONObject(strJson);

                                        if (json.has("action")){
                                            String action = json.getString("action");
                                            if ("start".equals(action)){
                                                // The vote data arrives as a JSON string under
                                                // "data". Its id is kept for later counting, and
                                                // signed-in "02" devices open SignInActivity for
                                                // that vote.
                                                voteLoginObject = new JSONObject(json.getString("data"));
                                                mVoteId = voteLoginObject.getString("id");
                                                if (Config.sign_statu == 1 && dev_type.equals("02")){
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("flag",mVoteId);
                                                    bundle.putString("name",voteLoginObject.getString("vote_name"));
                                                    Helper.switchActivity(MainActivity.this,SignInActivity.class,bundle);
                                                }
                                                if (onVoteLister != null){
                                                    onVoteLister.onStartVote();
                                                }

                                            }
                                            else if ("end".equals(action)){
                                                // Clearing timeVoteId stops the vote sign-in replay
                                                // to newcomers. "02" devices also close other
                                                // screens and tell the vote listener.
                                                Config.timeVoteId = "";
                                                if (dev_type.equals("02")){
                                                    activitysManager.clearOther();
                                                    if (onVoteLister != null){
                                                        onVoteLister.onStopVote();
                                                    }
                                                }
                                            }
                                            else if ("sign".equals(action)){
                                                // Counts this vote's sign-ins, using mVoteId from
                                                // the latest start message.
                                                if(dev_type.equals("01")){
                                                    if(auto_complete.equals("true")){
                                                        isLogin2(mVoteId);
                                                    }
                                                }
                                            }
                                        }

                                    }
                                    else if (MsgType.MSG_REQUEST.equals(mqentity.getMsgType())){
                                        // Only "01" devices show incoming requests, handing the
                                        // raw content to TransparentActivity.
                                        if (dev_type.equals("01")) {
                                            String text = mqentity.getContent();
                                            Bundle bundle = new Bundle();
                                            bundle.putString("str", text);
                                            Helper.switchActivity(MainActivity.this, TransparentActivity.class, bundle);
                                        }
                                    }
                                    else if (MsgType.MSG_SETTING_CHANGE.equals(mqentity.getMsgType())){
                                        // MSG_SETTING_CHANGE actions: "end" shows EndActivity,
                                        // "clearClientData" does nothing, "swapSeat" tears the
                                        // session down and returns to the splash screen,
                                        // "resetPublicCmd" stops shared playback, and any other
                                        // action reloads the configuration.
                                        String strJson = mqentity.getContent();
                                        JSONObject json = new JSONObject(strJson);
                                        String action = json.getString("action");
                                        if (action.equals("end")){
                                            Helper.switchActivity(MainActivity.this,EndActivity.class);
                                        }else if (action.equals("clearClientData")){

                                        }
                                        else if (action.equals("swapSeat")){
                                            // Stops screen recording and the floating player
                                            // first; failures there are swallowed, so the teardown
                                            // still runs.
                                            try {
                                                Toast.makeText(getApplicationContext(), "调整座位...", Toast.LENGTH_SHORT).show();
                                                try {
                                                    if (RecordService2.streamingSender != null) {
                                                        Intent intent = new Intent(getApplicationContext(), RecordService2.class);
                                                        stopService(intent);
                                                    }
                                                    Intent intent=new Intent(MainActivity.this, FloatPointService.class);
                                                    stopService(intent);
                                                } catch (Exception e) {
                                                }
                                                // A "01" device also ends external video playback
                                                // for all devices and broadcasts "resetPublicCmd",
                                                // so the others stop their shared playback.
                                                if (dev_type.equals("01")){
                                                    // 断开 关闭视频播放
                                                    ExternalVideoList2Activity.sendExternalVideo("",null,"all");
                                                    // 发送停止点播视频 ---
                                                    try {
                                                        String tid = Config.clientInfo.getString("tid");
                                                        String userLabel = Config.clientInfo.getString("display_name");
                                                        MqttManagerV3 mqttService = MqttManagerV3.getInstance();
                                                        JSONObject jsonObject = new JSONObject();
                                                        jsonObject.put("action", "resetPublicCmd");
                                                        String msgContent = jsonObject.toString();
                                                        String msgStr =userLabel + "\\~^" + tid + "\\~^" + MsgType.MSG_SETTING_CHANGE
                                                                + "\\~^" + msgContent + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP ;
                                                        mqttService.send(msgStr,"");
                                                        LogUtils.e("MqttSend", msgStr);

                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                // The receiver is unregistered, nulled and the
                                                // service unbound before finishing. The Config
                                                // fields reset below clear the sign-in, vote, push,
                                                // share and IP state, so the next session starts
                                                // with nothing carried over.
                                                activitysManager.clearAll();
                                                if (null != myReceiver) {
                                                    unregisterReceiver(myReceiver);
                                                    myReceiver = null;
                                                }
                                                unbindService(Config.connection);
                                                activitysManager.clearOther();
                                                Helper.switchActivity(MainActivity.this, SplashActivity.class);
                                                Config.timeVoteId = null;
                                                Config.external = null;
                                                Config.PID = "";
                                                System.out.println("**5**"+Config.PID);
                                                Config.isPushScreen = 0;
                                                Config.vote_statu = 0;
                                                Config.meetingSignStatus = "";
                                                Config.isStartTimerService = false;
                                                Config.CLIENT_IP="";
                                                finish();
                                            } catch (Exception e) {
                                                XLog.error(e.toString(), MainActivity.class);
                                                XLog.writeLog(XLog.getErrorInfoFromException(e));
                                                Toast.makeText(getApplicationContext(), "更新配置出错001,请退出程序后,重新进入", Toast.LENGTH_SHORT).show();
                                            }
                                        } else if (action.equals("resetPublicCmd")) {
                                            // Stops recording if a stream sender exists, closes a
                                            // playing thrown video, stops the floating player,
                                            // closes other screens and tells the share listener.
                                            if (null != RecordService2.streamingSender){
                                                Intent intent = new Intent(getApplicationContext(), RecordService2.class);
                                                stopService(intent);
                                            }
                                            if (Config.isVideoThrow == 1 && Config.isPlayer == 1) {
                                                PlayVideoActivity instance = PlayVideoActivity.instance;
                                                if (null != instance){
                                                    instance.toFinish();
                                                }
                                            }
                                            if (ServiceUtils.isServiceWork(MainActivity.this, "svs.meeting.service.FloatPointService")) {
                                                Intent intent=new Intent(MainActivity.this, FloatPointService.class);
                                                stopService(intent);
                                            }
                                            activitysManager.clearOther();
                                            if (onShareLister != null) {
                                                onShareLister.onStopScreen();
                                            }
                                        }
                                        else {
                                            try {
                                                // A message with a real "version" value is ignored.
                                                // Without one, the client reloads: activities are
                                                // cleared, CLIENT_IP is emptied, the receiver and
                                                // binding are released and SplashActivity starts
                                                // over.
                                                if (json.has("version")&&!"null".equals(json.getString("version"))){
                                                    return;
                                                }
                                                Toast.makeText(getApplicationContext(), "更新配置...", Toast.LENGTH_SHORT).show();
                                                activitysManager.clearAll();
                                                Config.CLIENT_IP="";
                                                if (null != myReceiver) {
                                                    unregisterReceiver(myReceiver);
                                                    myReceiver = null;
                                                }
                                                unbindService(Config.connection);
                                                Helper.switchActivity(MainActivity.this, SplashActivity.class);
                                                finish();
                                            } catch (Exception e) {
                                                XLog.error(e.toString(), MainActivity.class);
                                                XLog.writeLog(XLog.getErrorInfoFromException(e));
                                                Toast.makeText(getApplicationContext(), "更新配置出错,请退出程序后,重新进入", Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                    }
                                    else if (MsgType.MSG_VOTE.equals(mqentity.getMsgType())){
                                        // MSG_VOTE data arrives as a JSON string and is copied
                                        // field by field into a VoteBallotEntity; any missing
                                        // field throws and ends the branch.
                                        String msgJSon = mqentity.getContent();
                                        JSONObject jsonObject = new JSONObject(msgJSon);
                                        String action = jsonObject.getString("action");
                                        voteObject = new JSONObject(jsonObject.getString("data"));

                                        VoteBallotEntity voteEntity = new VoteBallotEntity();
                                        voteEntity.setId(voteObject.getString("id"));
                                        voteEntity.setStatus(voteObject.getString("status"));
                                        voteEntity.setVote_mode(voteObject.getString("vote_mode"));
                                        voteEntity.setVote_name(voteObject.getString("vote_name"));
                                        voteEntity.setDuration(voteObject.getString("duration"));
                                        voteEntity.setContent(voteObject.getString("content"));
                                        voteEntity.setAtts(voteObject.getString("atts"));
                                        voteEntity.setMeeting_id(voteObject.getString("meeting_id"));
                                        voteEntity.setSign_rate_fact(voteObject.getString("sign_rate_fact"));
                                        // The pass rate defaults to "51" and is replaced by
                                        // atts.pass_rate when the atts JSON has one.
                                        String pass_rate = "51";
                                        if (voteObject.has("atts")){
                                            JSONObject json = new JSONObject(voteObject.getString("atts"));
                                            if (json.has("pass_rate") )pass_rate = json.getString("pass_rate");
                                        }
                                        voteEntity.setPass_rate(pass_rate);
                                        if ("start".equals(action)){
                                            // Starting a vote first stops any external video
                                            // broadcast through RxBus.
                                            RxBus.getInstance().send(new EventEntity("stop_external","stop_external"));

                                            int timems;
                                            Bundle bundle = new Bundle();
                                            if (jsonObject.has("durationMinute")){
                                                String durationMinute = jsonObject.getString("durationMinute");
                                                String durationSecond = jsonObject.getString("durationSenconds");
                                                // The time limit is in seconds. Example:
                                                // durationMinute "2" and durationSenconds "30" give
                                                // 2*60+30 = 150. Without those keys, the vote's own
                                                // duration string is parsed instead.
                                                timems = Integer.parseInt(durationMinute)*60+Integer.parseInt(durationSecond);
                                            }else{
                                                timems = Integer.parseInt(voteEntity.getDuration());
                                            }

                                            bundle.putString("title",voteEntity.getVote_name());
                                            bundle.putInt("time",timems);
                                            bundle.putSerializable("voteballot",voteEntity);
                                            Helper.switchActivity(MainActivity.this, StartVoteBallotActivity.class,bundle);
                                            if (onVoteLister != null)onVoteLister.onStartVote();
                                        }
                                        else if ("close".equals(action)){

                                            // Closing stops the vote countdown service if it runs
                                            // and sets vote_statu to 0, which re-enables exit and
                                            // log-off. It then replaces any open vote or result
                                            // screen with CheckResultActivity in publish mode.
                                            if (ServiceUtils.isServiceWork(MainActivity.this,"svs.meeting.service.TimeIntentService")) {
                                                Intent intent = new Intent(MainActivity.this, TimeIntentService.class);
                                                stopService(intent);
                                            }
                                            Config.vote_statu  = 0;
                                            activitysManager.finishActivityclass(StartVoteBallotActivity.class);
                                            if (activitysManager.judgeActivity(CheckResultActivity.class)){
                                                activitysManager.finishActivityclass(CheckResultActivity.class);
                                            }
                                            Bundle bundle = new Bundle();
                                            bundle.putString("title",voteEntity.getVote_name());
                                            bundle.putString("id",voteEntity.getId());
                                            bundle.putSerializable("voteballot",voteEntity);
                                            bundle.putInt("type",1);//1 投票发布，2查看结果
                                            Helper.switchActivity(MainActivity.this, CheckResultActivity.class,bundle);
                                            if (onVoteLister != null)onVoteLister.onStopVote();
                                        }
                                    }
                                    else if (MsgType.MSG_BOARD.equals(mqentity.getMsgType())){
                                        String msgJSon = mqentity.getContent();
                                        JSONObject jsonObject = new JSONObject(msgJSon);
                                        String action = jsonObject.getString("action");
                                        // A "start" with dataInfo always opens the shared palette
                                        // with that data. Without dataInfo, the palette opens only
                                        // when Config.isBroadStart is 0.
                                        if ("start".equals(action)){
                                            if (jsonObject.has("dataInfo")){
                                            JSONObject obj = jsonObject.getJSONObject("dataInfo");
                                            Bundle bundle = new Bundle();
                                            bundle.putString("dataInfo",obj.toString());
                                            Helper.switchActivity(MainActivity.this, PublicPaletteActivity.class,bundle);
                                            }else {
                                                if (Config.isBroadStart==0){
                                                    Helper.switchActivity(MainActivity.this, PublicPaletteActivity.class);
                                                }
                                            }

                                        }
                                    }
                                    else if (MsgType.MSG_RESPONSE.equals(mqentity.getMsgType())){
                                        // The target IP is the third "/" segment of a topic
                                        // containing "nodes". For a topic shaped a/nodes/x, that
                                        // is x; other topics leave it empty, so the reply is
                                        // ignored.
                                        String ip_addr = "";
                                        if (mqentity.getTopic().contains("nodes")){
                                            ip_addr = mqentity.getTopic().split("/")[2];
                                        }
                                        String json =  mqentity.getContent().split(";")[0];
                                        JSONObject jsonObject = new JSONObject(json);
                                        String type = jsonObject.getString("type");
                                        // Only replies to this client's own IP count. The waiting
                                        // dialog's timer is stopped before the agree or refuse
                                        // result is shown.
                                        if (Config.CLIENT_IP.equals(ip_addr)){
                                            TipsDialogFragment.fragmentM.stopTimeRun();
                                            if ("shareScreen_agree".equals(type)) {
                                                ShowSuccs("同屏共享已同意！");
                                            }
                                            else if ("shareScreen_refuse".equals(type)) {
                                                ShowError("同屏共享被拒绝！");
                                            }
                                            else if ("speaker_agree".equals(type)) {
                                                ShowSuccs("申请发言已同意！");
                                            }
                                            else if ("speaker_refuse".equals(type)) {
                                                ShowError("申请发言被拒绝！");
                                            }
                                            else if ("leave_agree".equals(type)) {
                                                // An approved leave sets sign_statu to 0, which
                                                // makes the handler ignore later MQTT messages, and
                                                // doLeave marks the login as left on the server.
                                                Config.sign_statu = 0;
                                                ShowSuccs("申请离开已同意！");
                                                doLeave();
                                            }
                                            else if ("leave_refuse".equals(type)) {
                                                ShowError( "申请离开被拒绝！");
                                            }
                                            else if ("videoPlay_agree".equals(type)) {
                                                ToastUtil.showSingletonShort("申请播放视频已同意！");
                                            }
                                            else if ("videoPlay_refuse".equals(type)) {
                                                ToastUtil.showSingletonShort("申请播放视频被拒绝！");
                                            }
                                        }

                                    }
                                    else if (MsgType.MSG_SHARE.equals(mqentity.getMsgType())){

                                        // MSG_SHARE START closes the external video screen and,
                                        // unless the sender is this client, prepares the stream.
                                        // shareOpen "02" plays it full screen; any other value
                                        // plays it in the floating service.
                                        String msgJSon = mqentity.getContent();
                                        Log.e("infoo",msgJSon);
                                        JSONObject jsonObject = new JSONObject(msgJSon);
                                        String action = jsonObject.getString("action");
                                        if ("START".equals(action)){
                                            activitysManager.finishActivityclass(VideoExternalVideo2Activity.class);
                                            String shareMode = jsonObject.getString("shareMode");
                                            userLabel = jsonObject.getString("userLabel");
                                            String me = Config.clientInfo.getString("display_name");
                                            // The sender's client id is compared with this
                                            // client's IP, so a device never plays its own screen
                                            // share.
                                            if (!Config.CLIENT_IP.equals(mqentity.getClientId())) {
                                                int width = jsonObject.getInt("width");
                                                int height = jsonObject.getInt("height");
                                                String videoName = jsonObject.getString("videoName");
                                                tvEnter.setVisibility(View.GONE);
                                                tvEnter.setText(userLabel);
                                                liveUrl = "rtmp://" + Config.LOCAL_HOST
                                                        + "/live/" +videoName;
                                                shareFlag = 1;
                                                Config.isPushScreen=1;
                                                if(Config.meetingInfo.getString("shareOpen").equals("02")){
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("playUrl", liveUrl);
                                                    bundle.putInt("flag",shareFlag);
                                                    bundle.putString("userLabel",userLabel);
                                                    Helper.switchActivity(MainActivity.this, LivePlayerDemoActivity.class, bundle);
                                                }else{
                                                    // From Android M on, the floating player needs
                                                    // overlay permission. Without it, the settings
                                                    // screen opens and this share is not started.
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                        if (!Settings.canDrawOverlays(MainActivity.this)) {
                                                            ToastUtil.showSingletonShort("同屏,视频点播等需要取得权限以使用悬浮窗,否则无法正常运行");
                                                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                                                    Uri.parse("package:svs.meeting.app"));
                                                            startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
                                                        } else {
                                                            Intent intent=new Intent(MainActivity.this, FloatPointService.class);
                                                            intent.putExtra("playUrl", liveUrl);
                                                            intent.putExtra("flag",shareFlag);
                                                            intent.putExtra("userLabel",userLabel);
                                                            startService(intent);
                                                        }
                                                    } else {
                                                        Intent intent=new Intent(MainActivity.this, FloatPointService.class);
                                                        intent.putExtra("playUrl", liveUrl);
                                                        intent.putExtra("flag",shareFlag);
                                                        intent.putExtra("userLabel",userLabel);
                                                        startService(intent);
                                                    }
                                                }

                                            }
                                        }else if ("FORCESTOP".equals(action)){
                                            // A forced stop clears the push flag, stops the
                                            // floating player and calls onStopPush, which stops
                                            // RecordService2 if this device was the one pushing.
                                            Config.isPushScreen=0;
                                            if (ServiceUtils.isServiceWork(MainActivity.this, "svs.meeting.service.FloatPointService")) {
                                                Intent intent=new Intent(MainActivity.this, FloatPointService.class);
                                                stopService(intent);
                                            }
                                            tvEnter.setVisibility(View.GONE);
                                            try {
                                                if (listener != null)listener.onStopPush();
                                            } catch (Exception e) {
                                            }
                                        }
                                        else{
                                            // Any other action ends a received share: the push
                                            // flag is cleared and the floating player stops.
                                            Config.isPushScreen=0;
                                            tvEnter.setVisibility(View.GONE);
                                            if (ServiceUtils.isServiceWork(MainActivity.this, "svs.meeting.service.FloatPointService")) {
                                                Intent intent=new Intent(MainActivity.this, FloatPointService.class);
                                                stopService(intent);
                                            }
                                        }

                                    }
                                    else if (MsgType.MSG_INFO.equals(mqentity.getMsgType())){
                                        // Only "02" devices react. "show" opens SuspendActivity
                                        // with the given text, and "card" opens
                                        // ShowDesktopActivity.
                                        if (dev_type.equals("02")) {
                                            String strJson = mqentity.getContent();
                                            JSONObject json = new JSONObject(strJson);
                                            if (json.has("action")) {
                                                String action = json.getString("action");
                                                Bundle bundle = new Bundle();
                                                if ("show".equals(action)) {
                                                    String text = json.getString("text");
                                                    bundle.putString("text", text);
                                                    bundle.putString("action", action);
                                                    Helper.switchActivity(MainActivity.this, SuspendActivity.class, bundle);
                                                } else if ("card".equals(action)) {
                                                    Helper.switchActivity(MainActivity.this, ShowDesktopActivity.class);
                                                }
                                            }
                                        }
                                    }
                                    else if (MsgType.MSG_VIDEO_SHARE.equals(mqentity.getMsgType())){

                                        System.out.println("*****-Config.receiveVideo----"+Config.receiveVideo);
                                        // A "02" device that is not a leader drops video shares
                                        // while Config.receiveVideo is false.
                                        if (dev_type.equals("02")&&!isleader.equals("01")) {//非领导人
                                            if (!Config.receiveVideo) return;
                                        }
                                        String msgJSon = mqentity.getContent();
                                        JSONObject jsonObject = new JSONObject(msgJSon);
                                        String action = jsonObject.getString("action");
                                        if ("START".equals(action)){
                                            activitysManager.finishActivityclass(VideoExternalVideo2Activity.class);
                                            String videoName = "";
                                            try {
                                                videoName  = jsonObject.getString("videoName");
                                            } catch (Exception e) {
                                            }
                                            Config.videoName = videoName;
                                            int width = jsonObject.getInt("width");
                                            int height = jsonObject.getInt("height");
                                            userLabel = jsonObject.getString("userLabel");
                                            Config.userLabel = userLabel;
                                            String me = Config.clientInfo.getString("display_name");

                                            liveUrl = "rtmp://" + Config.LOCAL_HOST
                                                    + "/live/" +videoName;
                                            shareFlag = 2;
                                            String shareOpen = Config.meetingInfo.getString("shareOpen");

                                            // With no recorded PID, a START begins playback. A
                                            // "01" device records the sender's pid for later
                                            // replay to newcomers, while other devices keep PID
                                            // empty.
                                            if (TextUtils.isEmpty(Config.PID)){
                                                tvEnter.setVisibility(View.GONE);
                                                tvEnter.setText(userLabel);
                                                if (dev_type.equals("01")){
                                                    Config.PID = jsonObject.getString("pid");
                                                    System.out.println("**6**"+Config.PID);
                                                }else{
                                                    Config.PID = "";
                                                }
                                                if(shareOpen.equals("02")){
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("playUrl", liveUrl);
                                                    bundle.putInt("flag",shareFlag);
                                                    bundle.putString("userLabel",userLabel);
                                                    Helper.switchActivity(MainActivity.this, LivePlayerDemoActivity.class, bundle);
                                                }else{
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                        if (!Settings.canDrawOverlays(MainActivity.this)) {
                                                            ToastUtil.showSingletonShort("同屏,视频点播等需要取得权限以使用悬浮窗,否则无法正常运行");
                                                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                                                    Uri.parse("package:svs.meeting.app"));
                                                            startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
                                                        } else {
                                                            Intent intent=new Intent(MainActivity.this, FloatPointService.class);
                                                            intent.putExtra("playUrl", liveUrl);
                                                            intent.putExtra("flag", shareFlag);
                                                            intent.putExtra("userLabel",userLabel);
                                                            startService(intent);
                                                        }
                                                    } else {
                                                        Intent intent=new Intent(MainActivity.this, FloatPointService.class);
                                                        intent.putExtra("playUrl", liveUrl);
                                                        intent.putExtra("flag", shareFlag);
                                                        intent.putExtra("userLabel",userLabel);
                                                        startService(intent);
                                                    }
                                                }
                                            }else{
                                                // While a PID is already recorded, a new START
                                                // always opens the full-screen player, whatever
                                                // shareOpen says.
                                                Bundle bundle = new Bundle();
                                                bundle.putString("playUrl", liveUrl);
                                                bundle.putInt("flag",shareFlag);
                                                bundle.putString("userLabel",userLabel);
                                                Helper.switchActivity(MainActivity.this, LivePlayerDemoActivity.class, bundle);
                                            }
                                        }
                                        else{
                                            // Ending a share stops the floating player. A "01"
                                            // device keeps its PID and other devices clear theirs.
                                            tvEnter.setVisibility(View.GONE);
                                            if (ServiceUtils.isServiceWork(MainActivity.this, "svs.meeting.service.FloatPointService")) {
                                                Intent intent=new Intent(MainActivity.this, FloatPointService.class);
                                                stopService(intent);
                                            }
                                            System.out.println("**7**"+Config.PID);
                                            if(!dev_type.equals("01")){
                                                Config.PID = "";
                                            }
                                            System.out.println("**7**"+Config.PID);
                                        }
                                    }
                                    else if (MsgType.MSG_VIDEO.equals(mqentity.getMsgType())){
                                        String msgJSon = mqentity.getContent();
                                        JSONObject jsonObject = new JSONObject(msgJSon);
                                        String action = jsonObject.getString("action");
                                        // A "01" device plays the given file full screen. A "02"
                                        // device does the same unless the type is "03"; other
                                        // devices ignore the message.
                                        if ("start".equals(action)){

                                            String type = jsonObject.getString("type");
                                            if (dev_type.equals("01")){
                                                JSONObject video_item = jsonObject.getJSONObject("video_item");
                                                String file_path = video_item.getString("file_path");
                                                String file_name = video_item.getString("file_name");
                                                Bundle bundle = new Bundle();
                                                bundle.putString("playUrl",  Config.WEB_URL+"/"+file_path);
                                                bundle.putString("userLabel",file_name);
                                                Helper.switchActivity(MainActivity.this, LivePlayerDemoActivity.class,bundle);

                                            }else if (dev_type.equals("02")) {//手机接受消息的处理
                                                if (!type.equals("03")){
                                                    JSONObject video_item = jsonObject.getJSONObject("video_item");
                                                    String file_path = video_item.getString("file_path");
                                                    String file_name = video_item.getString("file_name");
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("playUrl",Config.WEB_URL+"/"+file_path);
                                                    bundle.putString("userLabel",file_name);
                                                    Helper.switchActivity(MainActivity.this, LivePlayerDemoActivity.class,bundle);
                                                }
                                            }
                                        }
                                    }
                                    else if (MsgType.MSG_VIDEO_THROW.equals(mqentity.getMsgType())){
                                        // A "02" device that is not a leader drops video throws
                                        // while Config.receiveVideo is false.
                                        if (dev_type.equals("02")&&!isleader.equals("01")) {//非领导人
                                            if (!Config.receiveVideo) return;
                                        }
                                        String msgJSon = mqentity.getContent();
                                        JSONObject jsonObject = new JSONObject(msgJSon);
                                        String action = jsonObject.getString("action");
                                        Log.i("infoo", jsonObject.toString());
                                        String action_o=null;
                                        if (jsonObject.has("original_action")){
                                             action_o = jsonObject.getString("original_action");
                                        }
                                        if ("START".equals(action)){

                                            // A START that originally came from a "START_CONN"
                                            // action is ignored.
                                            if (action_o !=null&&"START_CONN".equals(action_o))return;

                                            String filePath ="";
                                            String playType ="";
                                            try {
                                                userLabel = jsonObject.getString("userLabel");
                                                filePath = jsonObject.getString("filePath");
                                                playType = jsonObject.getString("playType");
                                            } catch (Exception e) {
                                            }
                                            // The throw's label, file path and play type go into
                                            // Config, so a "01" device can replay them to
                                            // newcomers. videoName is cleared because the address
                                            // is built from filePath.
                                            Config.videoName = "";
                                            userLabel = jsonObject.getString("userLabel");
                                            Config.userLabel = userLabel;
                                            Config.userLabel = userLabel;
                                            Config.playType = playType;
                                            Config.filePath = filePath;
                                            liveUrl = "http://"+Config.WEB_HOST+"/"+filePath;
                                            shareFlag = 2;
                                            String shareOpen = Config.meetingInfo.getString("shareOpen");
                                                tvEnter.setVisibility(View.GONE);
                                                tvEnter.setText(userLabel);
                                                // A throw already in progress (isVideoThrow 1) stops
                                                // here, after the fields above have been updated.
                                                if(Config.isVideoThrow == 1){
                                                    return;
                                                }
                                                // shareOpen "02" plays in PlayVideoActivity;
                                                // otherwise the floating player is used, once
                                                // overlay permission is granted. onShareLister is
                                                // called without a null check here.
                                                if(shareOpen.equals("02")){
                                                    onShareLister.onStartScreen();
                                                    startShareVideo(liveUrl,userLabel);
                                                }else{
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                        if (!Settings.canDrawOverlays(MainActivity.this)) {
                                                            ToastUtil.showSingletonShort("同屏,视频点播等需要取得权限以使用悬浮窗,否则无法正常运行");
                                                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                                                    Uri.parse("package:svs.meeting.app"));
                                                            startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
                                                        } else {
                                                            onShareLister.onStartScreen();
                                                            startFloatService();
                                                        }
                                                    } else {
                                                        onShareLister.onStartScreen();
                                                        startFloatService();
                                                    }
                                                }


                                        }else if("STOP".equals(action)||"FORCESTOP".equals(action)){
                                            // STOP and FORCESTOP stop the floating player, tell
                                            // the share listener and clear isVideoThrow, so the
                                            // next START plays again.
                                            tvEnter.setVisibility(View.GONE);
                                            if (ServiceUtils.isServiceWork(MainActivity.this, "svs.meeting.service.FloatPointService")) {
                                                Intent intent=new Intent(MainActivity.this, FloatPointService.class);
                                                stopService(intent);
                                            }
                                            if (onShareLister != null){
                                                onShareLister.onStopScreen();
                                            }
                                            Config.isVideoThrow = 0;
                                        }
                                    }else if (MsgType.MSG_BROADCAST_VIDEO.equals(mqentity.getMsgType())){//broadcast
                                        // A "02" device that is not a leader ignores broadcasts
                                        // while receiveExtVideo is false. "01" devices never play
                                        // them.
                                        if (dev_type.equals("02")&&!isleader.equals("01")) {//非领导人
                                            if (!Config.receiveExtVideo) return;
                                        }
                                        if (!dev_type.equals("01")) {
                                            String[] contents = mqentity.getContent().split(";");
                                            // Field 0 holds the video as JSON and field 3 the
                                            // audience. Only "all" starts playback: it stops other
                                            // external playback, sets Config.external to "all" and
                                            // opens the player with flag 1.
                                            if (contents[0].length() != 0) {
                                                Gson gson = new Gson();
                                                ExternalViedeoBean.RowsBean item = gson.fromJson(contents[0], ExternalViedeoBean.RowsBean.class);
                                                if(contents[3].equals("all")){
                                                    RxBus.getInstance().send(new EventEntity("stop_external","stop_external"));
                                                    Config.external = "all";
                                                    Bundle bundle = new Bundle();
                                                    bundle.putSerializable("item",item);
                                                    bundle.putInt("flag", 1);
                                                    Helper.switchActivity(MainActivity.this, VideoExternalVideo2Activity.class,bundle);
                                                }
                                            }
                                        }
                                    }
                                    else if (MsgType.MSG_THROW_SCREEN.equals(mqentity.getMsgType())){
                                        // On non-"01" devices, START sets Config.external to "1"
                                        // and STOP clears it, each followed by the listener call.
                                        if (!dev_type.equals("01")) {
                                            String strJson = mqentity.getContent();
                                            JSONObject json = new JSONObject(strJson);
                                            String action = json.getString("action");
                                            if ("START".equals(action)) {
                                                Config.external = "1";
                                                if (onThrowScreenLister != null)onThrowScreenLister.onStartThrowScreen();

                                            }else if ("STOP".equals(action)){
                                                Config.external = "";
                                                if (onThrowScreenLister != null)onThrowScreenLister.onStopThrowScreen();
                                            }
                                        }
                                    }else if (MsgType.MSG_TERMINAL_CONFIG.equals(mqentity.getMsgType())){
                                        // Terminal configuration: "scan" with action "start"
                                        // answers with WDXSendMessage.sendReply, "bind" does
                                        // nothing, and "unbind" applies only when the message's
                                        // MAC equals this device's MAC.
                                        String[] contents = mqentity.getContent().split(";");
                                        JSONObject jsonObject = new JSONObject(contents[0]);
                                        String action = jsonObject.getString("action");
                                        String type = jsonObject.getString("type");
                                        if (type.equals("scan")){
                                            if (action.equals("start")) {
                                                // 扫码回复
                                                WDXSendMessage.sendReply(getApplicationContext());
                                        }
                                        } else if (type.equals("bind")){//绑定
                                            if (action.equals("start")) {
                                            }
                                        }else if (type.equals("unbind")){//解绑
                                            if (action.equals("start")) {
                                                // A matching unbind clears CLIENT_IP and restarts at
                                                // SplashActivity with openrecyclerview set to true.
                                                String mac = jsonObject.getString("mac");
                                                String macAddress = LogUtils.getMacAddress(getApplicationContext());
                                                if (mac.equals(macAddress)) {
                                                    Bundle bundle = new Bundle();
                                                    Config.CLIENT_IP = null;
                                                    bundle.putBoolean("openrecyclerview",true);
                                                    Helper.switchActivity(MainActivity.this, SplashActivity.class,bundle);
                                                    finish();
                                                }
                                            }
                                        }
                                    }
                                    else if (MsgType.MSG_CHAT.equals(mqentity.getMsgType())||MsgType.MSG_SERVICE.equals(mqentity.getMsgType())){
                                        LogUtils.e("name", "name==" + Config.clientInfo.getString("display_name"));
                                        String msgJSon = mqentity.getContent();
                                        String msgTopic = mqentity.getTopic();

                                        JSONObject jsonObject = new JSONObject(msgJSon);
                                        String uname = jsonObject.getString("uname");
                                        String seat_no = jsonObject.getString("seat_no");
                                        // Messages from this client's own seat are dropped, so a
                                        // client is never notified of what it sent.
                                        if (MainActivity.this.seat_no.equals(seat_no)) {
                                            return;
                                        }
                                        String strTime = jsonObject.getString("time");
                                        String ip = jsonObject.getString("ip");
                                        String content = jsonObject.getString("content");

                                        JSONObject json = new JSONObject(content);
                                        String strContent = json.getString("strContent");
                                        String topic = json.getString("type");
                                        // Builds the message record: own seat as pid, the local
                                        // receive time, the sender's time as sid, type 2, and
                                        // strContent and type taken from the nested JSON string
                                        // under "content".
                                        MsgEntity msgEntity = new MsgEntity();
                                        msgEntity.setPid(MainActivity.this.seat_no);
                                        msgEntity.setMsg_time(getNowTime());
                                        if (MsgType.MSG_SERVICE.equals(mqentity.getMsgType())) {
                                            msgEntity.setMsg_type(MsgType.MSG_SERVICE);
                                        } else if (MsgType.MSG_CHAT.equals(mqentity.getMsgType())) {
                                            msgEntity.setMsg_type(MsgType.MSG_CHAT);
                                        }
                                        msgEntity.setMsg(strContent);
                                        msgEntity.setTopic(topic);
                                        msgEntity.setFrom_name(uname);
                                        msgEntity.setFrom_seat(seat_no);
                                        msgEntity.setMeeting_id(meeting_id);
                                        msgEntity.setSid(strTime);
                                        msgEntity.setOid("");
                                        msgEntity.setType(2);
                                        Friend friend = new Friend();
                                        // Messages on topic "svs/all" get an empty IP on the
                                        // Friend, so replying to them doesn't target one address.
                                        if (msgTopic.equals("svs/all"))
                                            ip = "";
                                        friend.setIp_addr(ip);
                                        friend.setUname(uname);
                                        friend.setSeat_no(seat_no);
                                        User user = new User();
                                        user.setUsername(uname);
                                        friend.setFriendUser(user);
                                        // The index letter is the first letter of the pinyin of
                                        // the name's first character, upper-cased. A Chinese
                                        // character gives its pinyin initial; a name starting with
                                        // 'm' gives "M".
                                        String temp = Pinyin.toPinyin(uname.charAt(0));
                                        String pinyin = temp.substring(0, 1).toUpperCase();
                                        friend.setPinyin(pinyin);
                                        // Service messages raise a notification only on "03"
                                        // devices. Chat messages always do, and tapping one
                                        // reopens MainActivity with "msg" and the Friend, which
                                        // onNewIntent handles. Both use request code -1 with
                                        // FLAG_UPDATE_CURRENT, so a newer notification's extras
                                        // replace the older ones.
                                        if (MsgType.MSG_SERVICE.equals(mqentity.getMsgType())) {
                                            if(dev_type.equals("03")){
                                                Intent intent = new Intent(MainActivity.this, ServiceActivity.class);
                                                PendingIntent pendingIntent = PendingIntent.getActivity(MainActivity.this, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                                NotificationUtils mNotification = new NotificationUtils(MainActivity.this, pendingIntent);
                                                mNotification.sendNotification("通知消息", uname);
                                            }
                                        } else if (MsgType.MSG_CHAT.equals(mqentity.getMsgType())) {
                                            Intent intent = new Intent(MainActivity.this, MainActivity.class);
                                            intent.putExtra("msg", "chat");
                                            intent.putExtra("friend", friend);
                                            PendingIntent pendingIntent = PendingIntent.getActivity(MainActivity.this, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                            NotificationUtils mNotification = new NotificationUtils(MainActivity.this, pendingIntent);
                                            mNotification.sendNotification("即时交流", uname);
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
        // Registering the disposable lets onDestroy end the subscription with clear().
        mCompositeDisposable.add(disposable);
    }

    /**
     * 发起投票 isVote--->发送投票
     */
    private void sendVote(String dev_type,String fromIp){
        // Replays an open vote to a newcomer. For a "02" newcomer, a vote whose atts say
        // alone_sign "true" first checks the vote sign-in, then whether it already voted. Any
        // other newcomer gets the vote start at once, without those checks.
        try {
            if (dev_type.equals("02")) {//平板登录
                String vote_id = voteObject.getString("id");
                String atts = voteObject.getString("atts");
                JSONObject jsonObject1 = new JSONObject(atts);
                String alone_sign = jsonObject1.getString("alone_sign");
                if (alone_sign.equals("true")){
                    isVoteSigned(vote_id, fromIp);
                }else{
                    isVote(vote_id,fromIp);
                }
            }else{
                MqttManagerV3 mqttService = MqttManagerV3.getInstance();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("action", "start");
                jsonObject.put("data", voteObject);
                String msgContent = jsonObject.toString();
                String tid = Config.clientInfo.getString("tid");
                mqttService.send(Config.clientInfo.getString("display_name") + "\\~^" + tid + "\\~^" + MsgType.MSG_VOTE
                        + "\\~^" + msgContent + "\\~^" + new Date().getTime() + "\\~^"+Config.CLIENT_IP,fromIp);
            }
            } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void isVoteSigned(final String vote_id, final String ip_addr){

        // Counts this IP's vote sign-ins whose login_type is not "02" (left). At least one row
        // means the device signed in for the vote, and isVote then decides whether to send it.
        String hql = "select * from vote_logins where login_type<>'02' and vote_id='"+StringUtils.escapeHql(vote_id)+"' and ip_addr='"+StringUtils.escapeHql(ip_addr)+"'";
        final Map<String, Object> params = Config.getParameters();
        params.put("type", "hql");
        params.put("ql", hql);
        RequestManager.getInstance().mServiceStore.do_query(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess( String response) {
                        //成功 {"success":true} or {"success":false,"rows":"[]"}
                        if (!TextUtils.isEmpty(response)){
                            try {
                                JSONObject json = new JSONObject(response);
                                boolean b = json.getBoolean("success");
                                if (b){
                                    JSONArray array = new JSONArray(json.getString("rows"));
                                    if (array.length() > 0){
                                        isVote(vote_id,ip_addr);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    @Override
                    public void onError( String error) {
                        LogUtils.e("doQuery onError", error);
                    }
                }));
    }
    private void isVote(String vote_id, final String ip_addr) {
        // The seat number is the text after the IP's last dot, so an IP ending in .23 gives "23".
        // The vote is sent only when vote_result has no row for that vote and seat, so a device
        // that already voted gets nothing.
        String seat_no = ip_addr.substring(ip_addr.lastIndexOf(".")+1);
        String hql = "select * from vote_result where vote_id='"+StringUtils.escapeHql(vote_id)+"' and seat_no='"+StringUtils.escapeHql(seat_no)+"'";
        final Map<String, Object> params = Config.getParameters();
        params.put("type", "hql");
        params.put("ql", hql);
        RequestManager.getInstance().mServiceStore.do_query(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess( String response) {
                        //成功 {"success":true} or {"success":false,"rows":"[]"}
                        if (!TextUtils.isEmpty(response)){
                            try {
                                JSONObject json = new JSONObject(response);
                                boolean b = json.getBoolean("success");
                                if (b){
                                    JSONArray array = new JSONArray(json.getString("rows"));
                                    if (array.length() <= 0){
                                        MqttManagerV3 mqttService = MqttManagerV3.getInstance();
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("action", "start");
                                        jsonObject.put("data", voteObject);
                                        jsonObject.put("durationMinute",Config.durationMinute_sign);
                                        jsonObject.put("durationSenconds",Config.durationSenconds_sign);
                                        String msgContent = jsonObject.toString();
                                        String tid = Config.clientInfo.getString("tid");
                                        mqttService.send(Config.clientInfo.getString("display_name") + "\\~^" + tid + "\\~^" + MsgType.MSG_VOTE
                                                + "\\~^" + msgContent + "\\~^" + new Date().getTime() + "\\~^"+Config.CLIENT_IP,ip_addr);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    @Override
                    public void onError( String error) {
                        LogUtils.e("doQuery onError", error);
                    }
                }));
    }
    /**
     * 平板进入签到
     */
    public void sendSign2() {
        // Broadcasts a MSG_LOGIN "enter" with this device's type and an empty target. "01" devices
        // react by replaying the ongoing meeting state to this device.
        try {
            MqttManagerV3 mqttService = MqttManagerV3.getInstance();
            JSONObject json = new JSONObject();
            json.put("dev_type",dev_type);
            json.put("action", "enter");
            String msgContent = json.toString();
             String tid = Config.clientInfo.getString("tid");
            mqttService.send(Config.clientInfo.getString("display_name") + "\\~^" + tid + "\\~^" + MsgType.MSG_LOGIN
            + "\\~^" + msgContent + "\\~^" + new Date().getTime() + "\\~^"+Config.CLIENT_IP,"");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 已签到人数与会议设备数相同时结束签到
     */
    private void doQuery(final int length, final String msg) {

        // Ends sign-in once every enabled "01" or "02" device of the meeting has signed in.
        // Example: 12 devices and 12 sign-ins stop the timer service and call updateSignInfo; 11
        // sign-ins do nothing. msg picks which timer stops: TimerService for "login",
        // VoteSignTimerService for "vote".
        String hql = "select * from meeting_devices where meeting_id="+meeting_id+" and " +
                    "(dev_type='01' or dev_type='02') and enabled='01' order by tid asc";//获取会议的设备
        final Map<String, Object> params = Config.getParameters();
        params.put("type", "hql");
        params.put("ql", hql);
        RequestManager.getInstance().mServiceStore.do_query(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess( String response) {
                        Gson gson = new Gson();
                        MettingDeviceBean mettingDeviceBean = gson.fromJson(response, MettingDeviceBean.class);
                        boolean b = mettingDeviceBean.getSuccess();
                        if (b) {
                            if (mettingDeviceBean.getRows().size() == length) {
                                if (msg.equals("login")){
                                    if (ServiceUtils.isServiceWork(MainActivity.this, "svs.meeting.service.TimerService")) {
                                        Intent intent = new Intent(MainActivity.this, TimerService.class);
                                        stopService(intent);
                                    }
                                    updateSignInfo(msg);
                                }else if (msg.equals("vote")){
                                    if (ServiceUtils.isServiceWork(MainActivity.this, "svs.meeting.service.VoteSignTimerService")) {
                                        Intent intent = new Intent(MainActivity.this, VoteSignTimerService.class);
                                        stopService(intent);
                                    }
                                    updateSignInfo(msg);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError( String error) {
                        LogUtils.e("doQuery onError", error);
                    }
                }));
    }
    /**
     * Counts sign-ins for the given vote that are not "02" (left) and passes the count to doQuery
     * with "vote".
     */
    private void isLogin2(final String vote_id) {
        String hql = "select * from vote_logins where login_type<>'02' and vote_id='"+StringUtils.escapeHql(vote_id)+"'";//获取已签到的人员信息
        final Map<String, Object> params = Config.getParameters();
        params.put("type", "hql");
        params.put("ql", hql);
        RequestManager.getInstance().mServiceStore.do_query(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess( String response) {
                        //成功 {"success":true} or {"success":false,"rows":"[]"}
                        if (!TextUtils.isEmpty(response)){
                            try {
                                JSONObject json = new JSONObject(response);
                                boolean b = json.getBoolean("success");
                                if (b) {
                                    JSONArray array = new JSONArray(json.getString("rows"));
                                    doQuery(array.length(),"vote");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    @Override
                    public void onError( String error) {
                        LogUtils.e("doQuery onError", error);
                    }
                }));
    }

    /**
     * Counts meeting logins that are not "02" (left) and passes the count to doQuery with "login".
     * doLeave sets that type, so devices that left don't count.
     */
    private void isLogin() {
        String hql = "select * from logins where login_type<>'02' and meeting_id="+meeting_id;//获取已签到的人员信息
        final Map<String, Object> params = Config.getParameters();
        params.put("type", "hql");
        params.put("ql", hql);
        RequestManager.getInstance().mServiceStore.do_query(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess( String response) {
                        //成功 {"success":true} or {"success":false,"rows":"[]"}
                        if (!TextUtils.isEmpty(response)){
                            try {
                                JSONObject json = new JSONObject(response);
                                boolean b = json.getBoolean("success");
                                if (b) {
                                    JSONArray array = new JSONArray(json.getString("rows"));
                                    doQuery(array.length(),"login");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    @Override
                    public void onError( String error) {
                        LogUtils.e("doQuery onError", error);
                    }
                }));
    }
    private void updateSignInfo(final String msg){//总的签到
        String hql = "";
        // For "login", the meeting's sign_status becomes "02" only while it is "01", so a second
        // call after sign-in has closed sends nothing. Any other msg closes the sign-in of the
        // vote in mVoteId.
        if (msg.equals("login")){//签到
            if (Config.meetingSignStatus.equals("01")){
                hql = "update meeting set sign_status='02'"+"  where id="+meeting_id;
            }else{
                return;
            }
        }else{
            hql = "update votes set sign_status='02'"+"  where id='"+StringUtils.escapeHql(mVoteId)+"'";
        }

        final Map<String, Object> params = Config.getParameters();
        params.put("type", "hql");
        params.put("ql", hql);
        RequestManager.getInstance().mServiceStore.endSign(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess( String response) {
                        LogUtils.e("getSignInfo onSuccess", response);
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject josn = new JSONObject(response);
                                // A successful update broadcasts the matching "end" message. For
                                // "login", the local status is also set to "02" first, so gates on
                                // exit and log-off open at once.
                                if (josn.getBoolean("success")) {
                                    if (msg.equals("login")){
                                        Config.meetingSignStatus = "02";
                                        sendSignInfoEnd();
                                    }else if(msg.equals("vote")){
                                        sendSignInfoEnd2();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    @Override
                    public void onError( String error) {
                        LogUtils.e("doQuery onError", error);
                    }
                }));

    }
    /**
     * 签到结束通知手机操作
     */
    public void sendSignInfoEnd() {
        // Broadcasts MSG_LOGIN "end" to all devices, clears the timer flag and posts
        // "sign_show"/"close" on RxBus.
        try {
            MqttManagerV3 mqttService = MqttManagerV3.getInstance();
            JSONObject json = new JSONObject();
            json.put("action", "end");
            String msgContent = json.toString();
            String tid = Config.clientInfo.getString("tid");
            mqttService.send(Config.clientInfo.getString("display_name") + "\\~^" + tid + "\\~^" + MsgType.MSG_LOGIN + "\\~^" + msgContent + "\\~^" + new Date().getTime() + "\\~^"+Config.CLIENT_IP,"");
            Config.isStartTimerService = false;
            RxBus.getInstance().send(new EventEntity("sign_show","close"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * Broadcasts MSG_VOTE_LOGIN "end", clears timeVoteId to stop the replay to newcomers, opens
     * the vote details and posts "vote_sign_show"/"close". It needs voteLoginObject from an
     * earlier vote sign-in start; Gson maps its JSON keys onto VoteBallotEntity fields.
     */
    public void sendSignInfoEnd2() {
        try {
            MqttManagerV3 mqttService = MqttManagerV3.getInstance();
            JSONObject json = new JSONObject();
            json.put("action", "end");
            String msgContent = json.toString();
            String tid = Config.clientInfo.getString("tid");
            mqttService.send(Config.clientInfo.getString("display_name") + "\\~^" + tid + "\\~^" + MsgType.MSG_VOTE_LOGIN + "\\~^" + msgContent + "\\~^" + new Date().getTime() + "\\~^"+Config.CLIENT_IP,"");
            Bundle bundle = new Bundle();
            VoteBallotEntity voteBallotEntity = new Gson().fromJson(voteLoginObject.toString(), VoteBallotEntity.class);
            bundle.putString("title", voteBallotEntity.getVote_name());
            bundle.putSerializable("voteballot", voteBallotEntity);

            Config.timeVoteId = "";
            Helper.switchActivity(this, VoteBallotDetailActivity.class,bundle);
            RxBus.getInstance().send(new EventEntity("vote_sign_show","close"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows a 2-second failure snackbar anchored on the tab bar, in a blue-grey style with a
     * warning icon.
     */
    private void ShowError(String msg){
        SnackbarUtils.Custom(rgMain, msg, 2000)
                .gravityFrameLayout(Gravity.CENTER_HORIZONTAL)
                .backColor(getResources().getColor(R.color.color_6a87ae))
                .messageColor(getResources().getColor(R.color.white))
                .leftAndRightDrawable(R.drawable.tips_tanhao,null)
                .radius(5)
                .show();
    }
    /**
     * Shows a 2-second success snackbar. Follow-up work runs in onDismissed, after the message has
     * been seen.
     */
    private void ShowSuccs(final String msg){
        SnackbarUtils.Custom(rgMain, msg, 2000)
                .gravityFrameLayout(Gravity.CENTER_HORIZONTAL)
                .backColor(getResources().getColor(R.color.color_58bf22))
                .messageColor(getResources().getColor(R.color.white))
                .leftAndRightDrawable(R.drawable.tips_xiaolian,null)
                .radius(5)
                .setAction("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                })
                .setCallback(new TSnackbar.Callback() {
                    @Override
                    public void onDismissed(TSnackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                        // An approved screen share starts pushing through onPushScreen once
                        // overlay permission exists; without it, ShowWindow asks for it. "02"
                        // devices also notify the share listener, which is called without a null
                        // check.
                        if (msg.contains("同屏共享已同意")){
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (Settings.canDrawOverlays(MainActivity.this)){
                                    if (listener != null){
                                        listener.onStartPush();
                                        if (dev_type.equals("02")){
                                            onShareLister.onStartScreen();
                                        }
                                    }
                                }else{
                                    ShowWindow("同屏共享需要取得权限以使用悬浮窗");
                                }
                            }else{
                                if (listener != null){
                                    listener.onStartPush();
                                    if (dev_type.equals("02")){
                                        onShareLister.onStartScreen();
                                    }
                                }
                            }
                        }else if (msg.contains("申请离开已同意")){
                            // An approved leave opens ShowDesktopActivity with flag "1". Outside a
                            // running sign-in it also passes isEnd true.
                            Bundle bundle = new Bundle();
                            if (Config.meetingSignStatus.equals("01")){
                                bundle.putString("flag","1");
                                Helper.switchActivity(MainActivity.this,ShowDesktopActivity.class,bundle);
                            }else{
                                bundle.putBoolean("isEnd",true);
                                bundle.putString("flag","1");
                                Helper.switchActivity(MainActivity.this,ShowDesktopActivity.class,bundle);
                            }
                        }
                    }
                })
                .show();
    }

    /**
     * 申请离开
     */
    private void doLeave(){
        // Marks this seat's login as "02" (left) for the meeting. Only after the server confirms
        // is a MSG_LOGIN "leave" broadcast, which makes other devices refresh their contacts.
        String hql = "update logins set login_type='02' where seat_no='"+ seat_no +"' and meeting_id="+meeting_id;
        final Map<String, Object> params = Config.getParameters();
        params.put("type", "hql");
        params.put("ql", hql);
        RequestManager.getInstance().mServiceStore.setMeetingStatu(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess( String response) {
                        LogUtils.e("onSuccess", response);
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject josn = new JSONObject(response);
                                if (josn.getBoolean("success")) {
                                    MqttManagerV3 mqttService = MqttManagerV3.getInstance();
                                    JSONObject json = new JSONObject();
                                    json.put("action", "leave");
                                    String msgContent = json.toString();
                                    String tid = Config.clientInfo.getString("tid");
                                    mqttService.send(Config.clientInfo.getString("display_name") + "\\~^" + tid + "\\~^" + MsgType.MSG_LOGIN + "\\~^" + msgContent + "\\~^" + new Date().getTime() + "\\~^"+Config.CLIENT_IP,"");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError( String error) {
                        LogUtils.e("sendVoteInfo onError", error);
                    }
                }));
    }
    private void ShowWindow(String msg){

        // OK opens the system overlay-permission screen for this package; the result comes back to
        // onActivityResult, which acts only on media-projection results.
        final TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(msg);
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
                startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
                dialogFragment.dismissAllowingStateLoss();
            }
        });
    }
    // 显示对话框
    private void showMeetingTips(final String msg) {

        // Either button opens ShowDesktopActivity when the text reports an approved leave, then
        // closes the dialog.
        final TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(msg);
        dialogFragment.show(getSupportFragmentManager(), "showMettingTips");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                if (msg.contains("申请离开已同意")){
                        Helper.switchActivity(MainActivity.this,ShowDesktopActivity.class);
                }
                dialogFragment.dismissAllowingStateLoss();

            }

            @Override
            public void onClickOk() {
                if (msg.contains("申请离开已同意")){
                    Helper.switchActivity(MainActivity.this,ShowDesktopActivity.class);
                }
                dialogFragment.dismissAllowingStateLoss();
            }

        });
    }
    // 显示对话框
    private void showShareScreenView(String str) {
        // OK starts pushing through the screen-push listener. "02" devices also notify the share
        // listener.
        final TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(str);
        dialogFragment.show(getSupportFragmentManager(), "showShareScreenView");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }
            @Override
            public void onClickOk() {
                dialogFragment.dismissAllowingStateLoss();
                if (listener != null){
                    listener.onStartPush();
                    if (dev_type.equals("02")){
                        onShareLister.onStartScreen();
                    }
                }
            }
        });
    }

    /**
     * 发送回复消息
     *
     * @param type    如 speaker_agree speaker_refuse
     */
    private void sendInfo(String type, String topic) {
        // Sends a MSG_RESPONSE with the given type to the given topic. Unlike the other senders,
        // the second field is seat_no rather than the tid read fresh from clientInfo.
        try {
            MqttManagerV3 mqttService = MqttManagerV3.getInstance();
            JSONObject json = new JSONObject();
            json.put("type", type);
            String msgContent = json.toString();
            mqttService.send(Config.clientInfo.getString("display_name") + "\\~^" + seat_no + "\\~^" + MsgType.MSG_RESPONSE
                    + "\\~^" + msgContent + "\\~^" + new Date().getTime() + "\\~^"+Config.CLIENT_IP,topic);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    private String getNowTime() {
        // Gives the local time to the second in the pattern yyyy-MM-dd HH:mm:ss, used as the
        // received chat message's time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(new Date());
    }
    public void onStartPush() {
        // Screen-push start goes through onPushScreen, which handles overlay permission and the
        // capture grant.
        this.onPushScreen();
    }
    public void onStopPush() {
        // Stopping the push stops RecordService2, which owns the capture stream.
        Intent intent = new Intent(this, RecordService2.class);
        stopService(intent);
    }
    public void stopPlay(){
        // Forwards to the throw listener's onStartThrowScreen.
        if (onThrowScreenLister != null)onThrowScreenLister.onStartThrowScreen();
    }

    @Override
    public void onBackPressed() {
        // Mirrors the exit button: after sign-in, screen push, pause and vote are checked in
        // order. Before sign-in ends, "01" devices get at most a toast and other devices get the
        // exit dialog.
        if (Config.meetingSignStatus.equals("02") || Config.isSign.equals("02")) {
            if (Config.isPushScreen == 0){
                if (Config.isMeetingStatus == 0){
                    if (Config.vote_statu == 0){
                        showExitView(1, "确定退出系统？");
                    }else{
                        ToastUtil.showSingletonShort("请等待投票结束.....");
                    }
                }else{
                    ToastUtil.showSingletonShort("会议暂停中.....");
                }
            }else{
                ToastUtil.showSingletonShort("同屏共享中.....");
            }
        }else{
            if (dev_type.equals("01")){
                if (Config.meetingSignStatus.equals("01")) {
                    ToastUtil.showSingletonShort("签到进行中,请稍后再试.....");
                }
            }else{
                showExitView(1, "确定退出系统？");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the receiver and the service binding inside a try. Reset paths may already have
        // unbound Config.connection, and a second unbind throws, which is caught and logged here.
        try {
            if (myReceiver != null) {
                unregisterReceiver(myReceiver);
                myReceiver = null;
            }
            unbindService(Config.connection);
        } catch (Exception e) {
            XLog.error(e.toString(), MainActivity.class);
        }
        // The floating player would outlive the activity, so it is stopped here. The RxBus
        // subscription is cleared before super.onDestroy.
        if (ServiceUtils.isServiceWork(MainActivity.this, "svs.meeting.service.FloatPointService")) {
            Intent intent=new Intent(MainActivity.this, FloatPointService.class);
            stopService(intent);
        }
        mCompositeDisposable.clear();
        super.onDestroy();
    }

    public void requestPerms(String[] permissions, int requestCode, String rationale) {
        // An empty permission list returns at once. Permissions already held report success
        // straight away; otherwise EasyPermissions asks with the rationale text.
        if (permissions.length == 0) {
            return;
        }

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        notificationManagerCompat.areNotificationsEnabled();

        if(EasyPermissions.hasPermissions(this, permissions)){
            onRequestPermissionsResult(true, requestCode, null);
        }else{
            EasyPermissions.requestPermissions(this, rationale, requestCode, permissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, MainActivity.this);
    }

    public void onRequestPermissionsResult(boolean isSuccess, int requestCode, List<String> perms) {

    }

    /**
     * One-shot guard, so the overlay prompt after the first permission result appears once,
     * whether the result was granted or denied.
     */
    private  boolean isShow2=true;
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // From Android M on, missing overlay permission opens ShowWindow, since shares and video
        // playback use a floating window.
        onRequestPermissionsResult(true, requestCode, perms);
        if (isShow2){
            isShow2=false;
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this))) {
                ShowWindow("同屏,视频点播等需要取得权限以使用悬浮窗,否则无法正常运行");
            }
        }

    }
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A denial leads to the same one-time overlay prompt as a grant.
        onRequestPermissionsResult(false, requestCode, perms);
        if (isShow2){
            isShow2=false;
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this))) {
                ShowWindow("同屏,视频点播等需要取得权限以使用悬浮窗,否则无法正常运行");
            }
        }

    }

    /**
     * Acts as a toggle. Without overlay permission on Android M or later, a dialog leads to the
     * settings screen. With it, an existing stream sender stops the recording service; otherwise
     * startScreenPushIntent starts recording or first asks for the capture grant.
     */
    public void onPushScreen() {
        boolean onWbPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this);
        if (onWbPermission) {
            final TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance("推送屏幕需要APP出现在顶部.是否确定?");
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
                    startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
                    dialogFragment.dismissAllowingStateLoss();
                }
            });
        }else {
            if (RecordService2.streamingSender != null) {
                Intent intent = new Intent(getApplicationContext(), RecordService2.class);
                stopService(intent);
            } else {
                //申请录屏权限
                startScreenPushIntent();
            }
        }
    }

    public static final int REQUEST_CAMERA_PERMISSION = 1003;

    public static final String KEY_ENABLE_BACKGROUND_CAMERA = "key_enable_background_camera";
    static final String TAG = "EasyPusher";
    private static final int REQUEST_SCAN_TEXT_URL = 1003;
    /**
     * Request code for the screen-capture consent screen opened by startScreenPushIntent and
     * checked in onActivityResult.
     */
    public static final int REQUEST_MEDIA_PROJECTION = 1002;
    /**
     * Only an approved screen-capture request is handled. The home fragment's icon button is
     * disabled, the grant is stored in MainActivitySec's static fields, and startScreenPushIntent
     * now finds it and starts RecordService2. Results for other codes only reach the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            if (resultCode == RESULT_OK) {
                mainMenuFragment.setIconButtonDisable();
                LogUtils.e(TAG, "get capture permission success!");
                // RecordService2 takes the grant from MainActivitySec
                MainActivitySec.mResultCode = resultCode;
                MainActivitySec.mResultIntent = data;
                startScreenPushIntent();
            }
        }
    }

    private void startScreenPushIntent(){
        // A cached grant (non-null intent and non-zero result code) starts RecordService2
        // directly, so later pushes skip the consent screen. Otherwise, from Lollipop on, the
        // system capture consent screen opens; on older versions nothing happens.
        if(MainActivitySec.mResultIntent != null && MainActivitySec.mResultCode != 0) {
            Intent intent = new Intent(getApplicationContext(), RecordService2.class);
            startService(intent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaProjectionManager mMediaProjectionManager = (MediaProjectionManager) getApplicationContext().getSystemService(MEDIA_PROJECTION_SERVICE);
            Intent captureIntent = mMediaProjectionManager.createScreenCaptureIntent();
            startActivityForResult(captureIntent, REQUEST_MEDIA_PROJECTION);
        }
    }

    @Override
    public void onNumChange(int count) {
        // A count of 0 hides the chat badge. A positive count is shown only when
        // setServierVisivble enabled chat; with chat disabled, the badge keeps its earlier state.
        if (count == 0){
            dpvMsg.setVisibility(View.GONE);
        }else{
            if (showMsg) {
                dpvMsg.setVisibility(View.VISIBLE);
                dpvMsg.setText("" + count);
            }
        }
    }

    @Override
    public void onServerNumChange(int count) {
        // The same rule for the service badge, gated by showServer.
        if (count == 0){
            dpvServer.setVisibility(View.GONE);
        }else{
            if (showServer) {
                dpvServer.setVisibility(View.VISIBLE);
                dpvServer.setText("" + count);
            }
        }
    }

    /**
     * Each setter replaces the one registered listener, so only the latest registrant is notified.
     */
    public void setOnVoteLister(onVoteLister onVoteLister) {
        this.onVoteLister = onVoteLister;
    }
    public void setOnShareLister(onShareScreenLister onShareLister) {
        this.onShareLister = onShareLister;
    }
    public void setOnThrowScreenLister(onThrowScreenLister onThrowScreenLister){
        this.onThrowScreenLister = onThrowScreenLister;
    }
    /**
     * Opens PlayVideoActivity for a thrown video with flag 1, not the current shareFlag.
     */
    private void startShareVideo(String liveUrl,String userLabel){
        Bundle bundle = new Bundle();
        bundle.putString("playUrl", liveUrl);
        bundle.putInt("flag", 1);
        bundle.putString("userLabel",userLabel);
        Intent intent = new Intent(this,PlayVideoActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }
    /**
     * Starts the floating player with the fields left by the MSG_VIDEO_THROW handler, marked as a
     * video share and carrying the file path.
     */
    private void startFloatService(){
        Intent intent = new Intent(MainActivity.this, FloatPointService.class);
        intent.putExtra("playUrl", liveUrl);
        intent.putExtra("flag", shareFlag);
        intent.putExtra("userLabel",userLabel);
        intent.putExtra("isVideoShare",true);
        intent.putExtra("filePath",Config.filePath);
        startService(intent);
    }

    public void setServierVisivble(){
        JSONObject func_config=Config.func_config;
        // Returns without changes when no function config exists, leaving the clientButtons result
        // from onCreate in place.
        if (func_config==null)return;
        JSONArray array_all=new JSONArray();//所有的按钮
        try {
            JSONObject bns=null;
            // The button set is func_01 for "01" devices and func_02 for "02". A leader ("01")
            // gets func_05 regardless of type; any other case leaves it null, and the resulting
            // exception skips the rest.
            if (dev_type.equals("01")){
                bns=func_config.getJSONObject("func_01");
            }
            if (dev_type.equals("02")){
                bns=func_config.getJSONObject("func_02");
            }
            if (isleader.equals("01")){
                bns=func_config.getJSONObject("func_05");
            }
            JSONArray array_bns01=bns.getJSONArray("btns01");
            JSONArray array_bns02=bns.getJSONArray("btns02");
            JSONArray array_bns05=bns.getJSONArray("btns05");

            // The three lists btns01, btns02 and btns05 are merged into array_all.
            if (array_bns01!=null){
                for (int i=0;i<array_bns01.length();i++){
                    array_all.put(array_bns01.get(i));
                }
            }
            if (array_bns02!=null){
                for (int i=0;i<array_bns02.length();i++){
                    array_all.put(array_bns02.get(i));
                }
            }
            if (array_bns05!=null){
                for (int i=0;i<array_bns05.length();i++){
                    JSONObject obj=array_bns05.getJSONObject(i);
                    // "01" devices keep every btns05 entry. Other devices drop the end-meeting and
                    // pause-meeting labels.
                    if (dev_type.equals("01")){//终端
                        array_all.put(array_bns05.get(i));
                    }else{
                        if (!obj.getString("label").equals("结束会议")&&!obj.getString("label").equals("暂停会议"))//平板
                            array_all.put(array_bns05.get(i));
                    }
                }
            }
            // Both tabs start hidden and reappear only for an entry whose label matches and whose
            // enabled is "01". showServer and showMsg are set along the way and later gate the
            // badges. The "签到" entry decides whether btnCkjg is shown.
            findViewById(R.id.rb_server).setVisibility(View.GONE);
            findViewById(R.id.rb_msg).setVisibility(View.GONE);
            for (int i=0;i<array_all.length();i++){
                JSONObject obj=array_all.getJSONObject(i);
                if (obj==null)continue;
                String label=obj.getString("label");//按钮名称
                String enabled=obj.getString("enabled");//是否启用
                if ("呼叫服务".equals(label)&&enabled.equals("01")){
                            findViewById(R.id.rb_server).setVisibility(View.VISIBLE);
                            showServer = true;
                }
                if ("即时交流".equals(label)&&enabled.equals("01")){
                            findViewById(R.id.rb_msg).setVisibility(View.VISIBLE);
                            showMsg = true;
                }
                if ("签到".equals(label)){
                    btnCkjg.setVisibility(enabled.equals("01")?View.VISIBLE:View.GONE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
