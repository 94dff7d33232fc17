/*
 * Runs the main meeting screen for host ("01"), attendee ("02") and leader clients. The role
 * fields that getRole reads from Config decide which center, bottom and "mine" labels are built,
 * and every tap is routed by its label text through clickName, isUseDev01 or clickMineName. An
 * RxBus subscription set up in onCreate receives MQTT events and, for each message type, opens
 * other screens, changes disabledLabels or replies through MqttManagerV3 with "\~^"-joined fields.
 * Server changes go out as HQL requests whose callbacks chain the next step. initTheme must run
 * before setContentView, and getRole before any menu is built.
 */
package svs.meeting.app;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.widget.Toast;
import com.bumptech.glide.Glide;
import com.github.promeg.pinyinhelper.Pinyin;
import com.google.gson.Gson;
import com.trycatch.mysnackbar.TSnackbar;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import svs.meeting.activity.CalculatorActivity;
import svs.meeting.activity.ServiceActivity;
import svs.meeting.activity.CheckResultActivity;
import svs.meeting.activity.EndActivity;
import svs.meeting.activity.FilesShowOfPerson;
import svs.meeting.activity.NotesActivity;
import svs.meeting.activity.PlayVideoActivity;
import svs.meeting.activity.PublicPaletteActivity;
import svs.meeting.activity.ServerActivity;
import svs.meeting.activity.ShowDesktopActivity;
import svs.meeting.activity.SignInActivity;
import svs.meeting.activity.SignInShowActivity;
import svs.meeting.activity.StartVoteBallotActivity;
import svs.meeting.activity.SuspendActivity;
import svs.meeting.activity.Transparent2Activity;
import svs.meeting.activity.TransparentActivity;
import svs.meeting.activity.VideoPlayActivity;
import svs.meeting.activity.VoteBallotActivity;
import svs.meeting.activity.VoteBallotDetailActivity;
import svs.meeting.activity.VoteSignInShowActivity;
import svs.meeting.activity.external.ExternalVideoList2Activity;
import svs.meeting.activity.external.ExternalVideoListActivity;
import svs.meeting.activity.external2.VideoExternalVideo2Activity;
import svs.meeting.adapter.BottomGridViewAdpter;
import svs.meeting.adapter.CenterAdapter;
import svs.meeting.adapter.CenterGridViewAdpter;
import svs.meeting.adapter.DeviceControllAdapter;
import svs.meeting.adapter.MineGridViewAdpter;
import svs.meeting.adapter.MyViewPagerAdapter;
import svs.meeting.data.Config;
import svs.meeting.data.EventEntity;
import svs.meeting.data.ExternalViedeoBean;
import svs.meeting.data.Friend;
import svs.meeting.data.HomeBean;
import svs.meeting.data.MettingDeviceBean;
import svs.meeting.data.MsgEntity;
import svs.meeting.data.MsgType;
import svs.meeting.data.SceneControlBean;
import svs.meeting.data.User;
import svs.meeting.db.DBDao;
import svs.meeting.db.DBDaoImpl;
import svs.meeting.service.AuthService;
import svs.meeting.service.FloatMenuService;
import svs.meeting.service.FloatPointService;
import svs.meeting.service.LocalService;
import svs.meeting.service.MessageProcessor;
import svs.meeting.service.MqttManagerV3;
import svs.meeting.service.TimeIntentService;
import svs.meeting.service.TimerService;
import svs.meeting.service.VoiceRecoderService;
import svs.meeting.service.VoteSignTimerService;
import svs.meeting.shapediagram.MeetingAgendaActivity;
import svs.meeting.shapediagram.MyMeetingMap;
import svs.meeting.update.ApkUtils;
import svs.meeting.update.AppUtils;
import svs.meeting.update.StorageUtils;
import svs.meeting.util.DBUtil;
import svs.meeting.util.DisplayHelper;
import svs.meeting.util.Helper;
import svs.meeting.util.LogUtils;
import svs.meeting.util.NotificationUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.RequestManagerForMedia;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.RxBus;
import svs.meeting.util.ServiceUtils;
import svs.meeting.util.SnackbarUtils;
import svs.meeting.util.StringUtils;
import svs.meeting.util.SystemHelper;
import svs.meeting.util.ToastUtil;
import svs.meeting.util.WDXSendMessage;
import svs.meeting.util.XLog;
import svs.meeting.widgets.CustomPopWindow;
import svs.meeting.widgets.TipsDialogFragment;

/**
 * 控制主界面
 * <p>
 * Meeting screen that builds the bottom menu and the exit, stop and "mine" popups, and sends all
 * of their button clicks through onClick. Each popup field stays null until shown and is reset to
 * null when dismissed, so the next show rebuilds it from the current state.
 * <p>
 * Main screen that routes menu taps by their literal Chinese label text, so any change to a label
 * in the menu data must be matched in the switch cases below.
 */
public class MainActivitySec extends BaseActivity implements EasyPermissions.PermissionCallbacks, View.OnClickListener, PopupWindow.OnDismissListener, TimeIntentService.onUpdateListener {

    /**
     * What-codes that mdownApkRunnable posts to mHandler. DOWN_UPDATE copies the latest percentage
     * to the progress bar. DOWN_OVER marks the end of the stream and starts installAPK. DOWN_ERROR
     * is posted for any exception during the download and closes the update dialog. The three
     * codes must stay distinct, because handleMessage checks them one after another and ignores
     * any other value.
     */
    private static final int DOWN_UPDATE = 1;
    private static final int DOWN_OVER = 2;
    private static final int DOWN_ERROR = 3;
    /**
     * Request code for the screen-capture consent prompt started by startScreenPushIntent.
     * onActivityResult reacts to this code only. Results for any other request, such as the
     * overlay settings page opened with MainActivity's code, go to super and nothing else happens
     * here.
     */
    public static final int REQUEST_MEDIA_PROJECTION = 1002;
    /**
     * Assigned near the end of onCreate, after receivers and services are in place, so it points
     * at a screen whose menus and role fields are already filled. This class never resets it.
     */
    public static MainActivitySec instance;
    /**
     * Static, so the capture consent outlives this activity instance, and later starts skip the
     * system prompt.
     */
    public static int mResultCode;
    /**
     * Consent data returned together with mResultCode. startScreenPushIntent starts RecordService2
     * directly only when this intent is non-null and the code is non-zero. Clearing either one
     * brings the system consent prompt back on the next push.
     */
    public static Intent mResultIntent;
    private LinearLayout container;
    private TextView tvTitle, tvTitle2;

    private GridView grid_center;

    //底部view
    private ViewPager viewPager;
    private LinearLayout group;
    private TextView tvInfo;
    private LinearLayout tv_pause, tv_stop, tv_exit;
    private TextView tv_pp;
    private TextView tv_enter;
    private LinearLayout show_title_linear;
    private TextView show_text;
    //录音
    private RelativeLayout rl_record;
    private ImageView iv_record;
    private CenterAdapter centerAdapter;
    private List<View> viewPagerList;
    private List<HomeBean> centerMenu = new ArrayList<>();
    private List<HomeBean> mineMenu = new ArrayList<>();
    private DeviceControllAdapter deviceAdapter;
    private MineGridViewAdpter mineAdapter;
    /**
     * popWindow belongs to showPop and is closed only by its own buttons in handleLogic. Each of
     * the other four fields is guarded by a null check in its show method. onDismiss sets them all
     * back to null, so a fresh window can be built on the next open.
     */
    private CustomPopWindow popWindow, exitPopWindow, minePopWindow, devicePopWindow, stopPopWindow;
    private int spanCountCenter = 4;
    // 每页显示底部6个图标
    private int mPageSize = 6;
    /**
     * Most of these are filled from Config by getRole. endFlag is set by the end dialogs, mVoteId
     * by a vote sign-in start message, and liveUrl by incoming share and video messages.
     * auto_complete defaults to "false", which keeps automatic sign-in completion off unless
     * signSetting supplies "true".
     */
    private String dev_type, isleader, seat_no, uname, meeting_id, liveUrl, meetingPause, endFlag, mVoteId, auto_complete = "false";
    /**
     * menuArray comes from initMenuObject and backs isEnable for the center grid. bottomMenuArray
     * comes from initMenu and backs getEnableBottom. When func_config is null, initMenu never
     * runs, so bottomMenuArray stays null and getEnableBottom reports every label as enabled.
     */
    private JSONArray menuArray, bottomMenuArray;
    /**
     * 广播接收器
     */
    private BaseActivity.LocalReceiver myReceiver = null;
    /**
     * Text of the previous RxBus event. Together with lastTime it drives the one-second duplicate
     * filter in initRxbus, and both are updated even when an event is dropped.
     */
    private String lastMsg = null;
    private CompositeDisposable mCompositeDisposable;//RxJava用来处理取消订阅
    /**
     * sendFlag comes from the starting intent or onNewIntent. A value of 1 makes onResume send the
     * enter message once and then reset the flag to 0. shareFlag is 1 for a screen share and 2 for
     * a video share or throw, and it is passed as "flag" to the player screens and to the floating
     * window.
     */
    private int sendFlag, shareFlag;
    /**
     * valueObject is the parsed controlb_config row from queryConfig and supplies the ip and port
     * for scene-control commands. voteObject is the data of the last MSG_VOTE message, which
     * sendVote forwards to newcomers. voteLoginObject is the data of the last vote sign-in start,
     * which sendSignInfoEnd2 reads.
     */
    private JSONObject valueObject, voteObject, voteLoginObject;
    private long lastTime = 0;
    /**
     * Set to false on the first onResume, so the one-second wait and the permission request run
     * only once per instance.
     */
    private boolean isShow = true;
    /**
     * Lets only the first "mqttClient" event send the enter message. Later reconnection events
     * leave it at false and send nothing.
     */
    boolean isSend = true;
    /**
     * Filled by do_query and shared by the device grid adapter and its click handler. The handler
     * compares entries with equals so that only the tapped key stays selected.
     */
    private List<SceneControlBean> controlBeans = new ArrayList<>();
    private DBDao dao;

    /**
     * Center grid candidates for device type "01". initCenterMenu keeps only the labels that
     * isEnable allows. The text must match the clickName cases exactly, because taps are routed by
     * label.
     */
    private String[] center_01 = {"会议资料", "屏幕共享", "电子白板", "视频播放"};
    /**
     * Used for a leader on a device that is not "01". It holds the same four labels as center_01,
     * so such a leader gets the host's center grid.
     */
    private String[] center_isleader = {"会议资料", "屏幕共享", "电子白板", "视频播放"};
    /**
     * Attendee center labels. "申请同屏" takes the place of screen sharing and leads to a request sent
     * to the host, not a direct push.
     */
    private String[] center_02 = {"会议资料", "申请同屏", "电子白板", "视频播放"};
    /**
     * The bottom arrays are used only when Config.func_config is null. Otherwise initMenu builds
     * the bottom bar from the config, and these arrays are ignored.
     */
    private String[] bottom_01 = {"我的", "签到", "投票表决", "会议议程", "公共白板", "即时交流", "桌牌显示", "外部视频", "人员布局"};

    /**
     * Leader fallback list. It differs from bottom_01 by having "离开" and calculator or
     * call-service entries instead of sign-in and voting.
     */
    private String[] bottom_isleader = {"我的", "会议议程", "公共白板", "即时交流", "外部视频", "计算器", "桌牌显示", "呼叫服务", "人员布局", "离开"};

    private String[] bottom_02 = {"我的", "会议议程", "即时交流", "外部视频", "计算器", "桌牌显示", "呼叫服务", "人员布局", "申请发言", "申请离开"};
    /**
     * Devices with dev_type "01" get the longer list, which adds calculator and call service. Both
     * lists can still be trimmed by the function config and by MAC binding in showMine.
     */
    private String[] mine_01 = {"个人资料", "会议笔记", "计算器", "呼叫服务", "注销"};
    private String[] mine_02 = {"个人资料", "会议笔记", "注销"};
    /**
     * showProgressDialog creates the dialog only when this field is null, and dismissDialog resets
     * it to null. A second show while one is still open therefore keeps the first message and
     * shows nothing new.
     */
    private ProgressDialog progressDialog;
    /**
     * Label of the current share or video. It is taken from incoming MSG_SHARE, MSG_VIDEO_SHARE or
     * MSG_VIDEO_THROW data and passed with liveUrl to the player screens and to tv_enter.
     */
    private String userLabel;
    private String apkUrl;//APK下载地址
    private ImageView[] ivPoints;//小圆点图片的集合
    private int totalPage;  //总的页数
    /**
     * Labels in this list are refused by both clickName and clickMineName with an "unavailable"
     * toast before any routing happens.
     */
    private List<String> disabledLabels = new ArrayList<>();
    private ImageView ivBg;

    /**
     * 0 selects the red icon set; any other value selects the blue one.
     */
    private int theme = 0;
    /**
     * Index of the page last selected in the bottom pager. The page change listener in initPager
     * writes it.
     */
    private int bottomPagePosition = 0;
    // 场景控制gv
    private GridView gvdevice;
    /**
     * Bottom bar items in display order. initBottomMenu or initMenu builds the list, initRecorder
     * extends it, and "场景控制" may be added once the config query answers. initPager then splits the
     * list into pages of six.
     */
    private List<HomeBean> bottomHomeBeans;
    /**
     * One adapter per bottom page, appended by initPager. updateVoice and updateBottom walk this
     * list to refresh every page.
     */
    private List<BottomGridViewAdpter> adapterList = new ArrayList();
    /**
     * Adds a mute entry to the "mine" grid. audioEnable picks its label: true shows "静音", false
     * shows "已静音".
     */
    private boolean showJingYin = false;//是否显示静音的弹框
    /**
     * Set to true when a recorder terminal answers the start message with "reply". voiceHandler
     * reads it on each 500 ms tick to decide whether to call the media start request.
     */
    private boolean isNormal = false;
    /**
     * Non-null while a recording start is waiting for a recorder reply. stopThread and the timeout
     * message both reset it, so startVoice can run again afterwards.
     */
    private VoiceThread voiceThread = null;
    /**
     * True means sound is on; the "mine" menu label and the play binder are both kept in step with
     * this flag.
     */
    private boolean audioEnable = true;
    TipsDialogFragment authorizationMessage = null;

    /**
     * Set by voiceConnection once VoiceRecoderService is bound. The mute entry in clickMineName
     * and the jingyin method do nothing while it is still null.
     */
    private VoiceRecoderService.PlayBinder playBinder;
    /**
     * mProgress, progress and downLoadThread belong to the update download. The download thread
     * writes progress, and mHandler copies it to mProgress on the main thread.
     */
    private ProgressBar mProgress;
    private int progress;
    private Thread downLoadThread;
    //是否取消下载
    private boolean intercept = false;
    /**
     * Absolute path of the downloaded APK. The download thread sets it before writing, and
     * installAPK reads it after DOWN_OVER.
     */
    private String saveFileName = null;
    /**
     * The download progress dialog. DOWN_ERROR dismisses it and sets it back to null.
     */
    private AlertDialog updateDialog = null;
    /**
     * Lets the overlay-permission prompt after the first permission result appear only once,
     * whichever of the granted or denied callbacks fires first.
     */
    private boolean isShow2 = true;

    /**
     * Watchdog for a recording start. It only posts to voiceHandler, which was created on the main
     * thread during construction, so all handling of its ticks runs on the main thread.
     */
    class VoiceThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                // Posts what=0 ten times at 500 ms intervals, then what=1, about five seconds in
                // all.
                int count = 0;
                while (count < 10) {
                    voiceHandler.sendEmptyMessage(0);
                    sleep(500);
                    count++;
                }
                voiceHandler.sendEmptyMessage(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The vote counted down by TimeIntentService. startTimer sets it, and onUpdate reads its id
     * and changes its status when the count reaches zero.
     */
    private VoteBallotEntity entity;

    /**
     * Bound by bindVideoService. onServiceDisconnected leaves playBinder as it was.
     */
    private ServiceConnection voiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            playBinder = (VoiceRecoderService.PlayBinder) binder;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    // 0：录音检测中，1：录音检测超时
    private Handler voiceHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            int what = msg.what;
            // Ticks with what 0 do nothing until isNormal is true. They then stop the watchdog and
            // ask the media server to start recording. what 1 arrives only after ten ticks without
            // a confirmed reply, and it closes the progress dialog and frees voiceThread.
            if (what != 0) {
                if (what == 1) {
                    ToastUtil.showTextLong("录音失败");
                    dismissDialog();
                    voiceThread = null;
                }
            } else if (isNormal) {
                stopThread();
                checkIsNormal();
            }
        }
    };

    /**
     * Created on the main thread, so the download thread can post here to change mProgress and
     * updateDialog, which may only be touched on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (what != DOWN_UPDATE) {
                if (what != DOWN_OVER) {
                    if (what == DOWN_ERROR && updateDialog != null && updateDialog.isShowing()) {
                        updateDialog.dismiss();
                        updateDialog = null;
                    }
                } else {
                    installAPK();
                }
            } else {
                // Shows the value written by the download thread most recently. Several queued
                // ticks may show the same percentage, because only the last write is read.
                mProgress.setProgress(progress);
            }
        }
    };

    // 下载APK到缓存目录
    private Runnable mdownApkRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Runs on downLoadThread, so blocking network and file I/O stay off the main
                // thread. Any exception jumps to the catch and posts DOWN_ERROR.
                HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
                conn.connect();
                // Content length from the response header. It feeds the percentage below and is -1
                // when the server does not report a length.
                int length = conn.getContentLength();
                InputStream is = conn.getInputStream();
                File cacheDir = StorageUtils.getCacheDirectory(MainActivitySec.this);
                // The file is named after the last path segment of apkUrl. For example,
                // ".../pkg/meeting.apk" is saved as "meeting.apk" in the cache directory, and
                // FileOutputStream replaces any earlier file of that name.
                String fileName = apkUrl.substring(apkUrl.lastIndexOf("/") + 1, apkUrl.length());
                File apkFile = new File(cacheDir, fileName);
                saveFileName = apkFile.getAbsolutePath();
                FileOutputStream fos = new FileOutputStream(apkFile);
                byte[] buf = new byte[10240];
                int count = 0;
                // Checked before each read. The cancel button sets intercept, which stops the copy
                // after the current buffer without posting DOWN_OVER, so no install starts.
                while (!intercept) {
                    int numread = is.read(buf);
                    count += numread;
                    // Percentage of bytes read so far. For example, 250,000 of 1,000,000 bytes
                    // gives 25. A DOWN_UPDATE is posted after every read of up to 10,240 bytes.
                    progress = (int) ((float) count / length * 100.0F);
                    mHandler.sendEmptyMessage(DOWN_UPDATE);
                    // read returns -1 at the end of the stream. That case posts DOWN_OVER, which
                    // makes mHandler call installAPK, and leaves the loop before any write.
                    if (numread <= 0) {
                        mHandler.sendEmptyMessage(DOWN_OVER);
                        break;
                    }
                    fos.write(buf, 0, numread);
                }
                fos.close();
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(DOWN_ERROR);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);                                    //去掉标题栏
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);                       //全屏显示

        initTheme();
        setContentView(R.layout.activity_main_sec);
        // The calls that follow depend on this order. initView looks up the views that setTitle,
        // getRole and the menu builders fill. getRole sets dev_type and isleader, which
        // initMenuObject, initCenterMenu and initBottomMenu read.
        initView();
        setBackgroundImg();
        setTitle();
        getRole();
        // initMenuObject must run before initCenterMenu, because isEnable filters the center
        // labels against the menuArray it builds.
        initMenuObject();
        initCenterMenu();
        initBottomMenu();
        // sendFlag is only stored here. onResume, which follows onCreate, sends the enter message
        // when the value is 1.
        if (getIntent().hasExtra("sendFlag")) {
            sendFlag = getIntent().getIntExtra("sendFlag", 0);
        }
        // A meeting pause state of "01" on an attendee device opens the pause screen at once, so a
        // device joining a paused meeting does not see the menus first. dev_type must already be
        // set, which is why this check comes after getRole.
        if (!TextUtils.isEmpty(meetingPause) && dev_type.equals("02") && meetingPause.equals("01")) {
            Bundle bundle = new Bundle();
            bundle.putString("text", "会议暂停...");
            Helper.switchActivity(this, SuspendActivity.class, bundle);
        }
        // Stores the local MQTT broker settings under the "local" group: server, port 1883, user
        // name, credentials and this client's address as "mobile".
        DBUtil.putConfigVariable("local", "server", Config.LOCAL_HOST);
        DBUtil.putConfigVariable("local", "port", "1883");
        DBUtil.putConfigVariable("local", "user", "sytem");
        DBUtil.putConfigVariable("local", "password", "<MQTT_PASSWORD>");
        DBUtil.putConfigVariable("local", "mobile", Config.CLIENT_IP);

        LogUtils.e("init-------------2222-------------------" + Config.CLIENT_IP);

        // LocalService is bound through the shared Config.connection, and its ACTION broadcasts go
        // to a BaseActivity.LocalReceiver. Both are released in onDestroy, or earlier in the
        // seat-swap and config-update handlers before the screen restarts.
        bindService(new Intent(this, LocalService.class), Config.connection, BIND_AUTO_CREATE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LocalService.ACTION);
        myReceiver = new BaseActivity.LocalReceiver();
        registerReceiver(myReceiver, intentFilter);
        MessageProcessor.getInstance().updateChatlogs();
        instance = this;
        // The RxBus subscription starts only after the menus and role fields exist, since its
        // handlers read dev_type, isleader, seat_no and the bottom adapters.
        initRxbus();
        // tv_exit follows the "返回桌面" config entry. getEnableBottom treats unconfigured labels as
        // enabled, so tv_exit is shown when there is no function config at all.
        if (!getEnableBottom("返回桌面")) {
            tv_exit.setVisibility(View.GONE);
        } else {
            tv_exit.setVisibility(View.VISIBLE);
        }
        // AuthService runs for the life of this screen and is stopped in onDestroy.
        startAuthService();

    }

    private void initView() {
        ivBg = findViewById(R.id.iv_bg);
        container = findViewById(R.id.container);
        tvTitle = findViewById(R.id.tv_title);
        tvTitle2 = findViewById(R.id.tv_title2);
        grid_center = findViewById(R.id.grid_center);
        viewPager = findViewById(R.id.viewpager);
        group = findViewById(R.id.points);
        tvInfo = findViewById(R.id.tv_info);
        tv_pause = findViewById(R.id.tv_pause);
        tv_stop = findViewById(R.id.tv_stop);
        tv_pp = findViewById(R.id.tv_pp);
        tv_exit = findViewById(R.id.tv_exit);
        tv_enter = findViewById(R.id.tv_enter);
        show_title_linear = findViewById(R.id.show_title_linear);
        show_text = findViewById(R.id.show_text);
        rl_record = findViewById(R.id.rl_record);
        iv_record = findViewById(R.id.iv_record);
        // Every direct click target here goes to onClick, which switches on the view id. The
        // popups register the same listener for their own buttons.
        tv_exit.setOnClickListener(this);
        tv_pause.setOnClickListener(this);
        tv_stop.setOnClickListener(this);
        tv_enter.setOnClickListener(this);
        rl_record.setOnClickListener(this);
        iv_record.setOnClickListener(this);
        // dao stores incoming chat and service-reply messages from the RxBus handler. It is also
        // handed to each bottom page adapter built by initPager.
        dao = new DBDaoImpl(this);
    }

    private void setBackgroundImg() {
        String image_url = null;
        try {
            // The logo path is relative to WEB_URL. A meetingInfo without "logo" throws before
            // Glide is called, so the layout keeps its own background.
            image_url = Config.WEB_URL + "/" + Config.meetingInfo.getString("logo");
            Glide.with(this).load(image_url).into(ivBg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setTitle() {
        // Waits for the first layout pass so the title views are measured before their text and
        // size are set. The listener removes itself at once, so the styling runs only one time.
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                container.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                LinearLayout.LayoutParams pa = (LinearLayout.LayoutParams) tvTitle.getLayoutParams();
                LinearLayout.LayoutParams pa2 = (LinearLayout.LayoutParams) tvTitle2.getLayoutParams();
                try {
                    // The "font" value is read and discarded. A missing key still throws, though,
                    // and skips all the styling below, as any other missing key would.
                    Config.meetingInfo.getString("font");
                    int size = Config.meetingInfo.getInt("size");
                    int content_size = Config.meetingInfo.getInt("content_size");

                    String color = Config.meetingInfo.getString("color");
                    String content_color = Config.meetingInfo.getString("content_color");
                    String name = Config.meetingInfo.getString("name");
                    tvTitle.setText(name);
                    // size and content_size are converted by Helper.Px2Dp before setTextSize,
                    // which treats its argument as scaled pixels.
                    tvTitle.setTextSize(Helper.Px2Dp(MainActivitySec.this, size));

                    String content = Config.meetingInfo.getString("content");
                    tvTitle2.setText(content);
                    tvTitle2.setTextSize(Helper.Px2Dp(MainActivitySec.this, content_size));

                    if (!TextUtils.isEmpty(color)) {//判空
                        // A color is given as hex digits without "#". For example, "FF0000"
                        // becomes "#FF0000". The text "null" keeps the layout's color, and an
                        // empty value forces black.
                        if (!"null".equals(color)) {
                            tvTitle.setTextColor(Color.parseColor("#" + color));
                        }
                    } else {//黑色
                        tvTitle.setTextColor(Color.BLACK);
                    }
                    if (!TextUtils.isEmpty(content_color)) {//判空
                        if (!"null".equals(content_color)) {
                            tvTitle2.setTextColor(Color.parseColor("#" + content_color));
                        }
                    } else {//黑色
                        tvTitle2.setTextColor(Color.BLACK);
                    }
                    tvTitle.setLayoutParams(pa);
                    tvTitle2.setLayoutParams(pa2);


                    // An empty subtitle hides tvTitle2 so that it takes no space below the title.
                    if (content == null || "".equals(content)) {
                        tvTitle2.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


    }


    /**
     * 获取角色
     */
    private void getRole() {
        try {
            // Keys are read in order, and a missing key throws and leaves every later field unset.
            // For example, a missing "display_name" also leaves meetingPause null and
            // auto_complete at "false".
            dev_type = Config.clientInfo.getString("dev_type");
            isleader = Config.clientInfo.getString("isleader");
            seat_no = Config.clientInfo.getString("tid");
            meeting_id = Config.meetingInfo.getString("id");
            uname = Config.clientInfo.getString("display_name");
            // Tablets, meaning a diagonal of 7 inches or more (see isPad), put everything on one
            // line. For example, seat "5" on a host gives "5(主持端)" followed by the display name.
            // Phones split role and seat over two lines.
            if (isPad()) {
                tvInfo.setText(seat_no + (dev_type.equals("01") ? "(主持端)" : "(参会端)") + uname);
            } else {
                tvInfo.setText((dev_type.equals("01") ? "主持端" : "参会端") + "\n" + seat_no + "(" + uname + ")");
            }
            String isLEader = Config.clientInfo.getString("isleader");
            // A leader replaces the text chosen above with the chairman label, whatever the device
            // type.
            if (!TextUtils.isEmpty(isLEader) && isLEader.equals("01")) {

                tvInfo.setText(seat_no + "( 主席端 )" + uname);
            }
            meetingPause = Config.meetingInfo.getString("pause");

            // auto_complete keeps its "false" default when signSetting has no such key.
            if (Config.signSetting.has("auto_complete")) {
                auto_complete = Config.signSetting.getString("auto_complete");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 按角色从功能配置中汇总菜单项
     */
    public void initMenuObject() {
        JSONObject func_config = Config.func_config;


        JSONObject object = null;
        JSONObject object01 = null;
        menuArray = new JSONArray();


        // With no function config, menuArray stays empty. isEnable checks func_config first and
        // reports every label as enabled, so the center grid shows all candidates.
        if (func_config == null) return;

        try {
            if (dev_type.equals("01"))
                object = func_config.getJSONObject("func_01");
            if (dev_type.equals("02"))
                object = func_config.getJSONObject("func_02");
            // The leader check comes last, so a leader's func_05 replaces whichever device config
            // was chosen above.
            if (isleader.equals("01"))
                object = func_config.getJSONObject("func_05");

            // getJSONArray throws when a key is missing, so all three lists must exist before any
            // entry is collected. Entries are appended in the order btns01, btns02, btns05.
            JSONArray array01 = object.getJSONArray("btns01");
            JSONArray array02 = object.getJSONArray("btns02");
            JSONArray array05 = object.getJSONArray("btns05");

            for (int i = 0; array01 != null && i < array01.length(); i++) {

                menuArray.put(array01.get(i));
            }

            for (int i = 0; array02 != null && i < array02.length(); i++) {

                menuArray.put(array02.get(i));
            }

            // btns05 entries are kept only on device "01", and there only when the label is
            // neither "结束会议" nor "暂停会议". On other devices none of them reach menuArray. For
            // example, an attendee's "外部视频" that appears only in btns05 is treated as disabled by
            // isEnable.
            for (int i = 0; array05 != null && i < array05.length(); i++) {
                object01 = array05.getJSONObject(i);

                if (dev_type.equals("01") && !object01.getString("label").equals("结束会议") && !object01.getString("label").equals("暂停会议"))
                    menuArray.put(array05.get(i));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void initCenterMenu() {

        // Cleared first, so calling this again rebuilds the list instead of appending to it.
        centerMenu.clear();
        String[] center = null;
        // Device type takes priority over the leader flag: a leader on a "01" device still gets
        // center_01.
        if ("01".equals(dev_type)) {
            center = center_01;
        } else if ("01".equals(isleader)) {
            center = center_isleader;
        } else {
            center = center_02;
        }
        for (int i = 0; center != null && i < center.length; i++) {
            String title = center[i];
            // isEnable matches labels against menuArray. The center label "屏幕共享" also matches a
            // config entry named "同屏共享".
            if (isEnable(title)) {
                if (theme == 0) {
                    HomeBean momeBean = getHomeBeanByLabelCenterRed(title);
                    centerMenu.add(momeBean);
                } else {
                    HomeBean momeBean = getHomeBeanByLabelCenterBlue(title);
                    centerMenu.add(momeBean);
                }
            }
        }
        CenterGridViewAdpter centerAdapter = new CenterGridViewAdpter(this, centerMenu);
        // One column per item puts the whole center menu in a single row. For example, three
        // enabled labels give three columns.
        grid_center.setNumColumns(centerMenu.size());
        grid_center.setAdapter(centerAdapter);

        grid_center.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tap is resolved by label through clickName, so the disabledLabels check and
                // the role routing apply here as well.
                clickName(centerMenu.get(position).getName());
            }
        });
    }

    private void initBottomMenu() {
        JSONObject bottom_config = Config.func_config;
        bottomHomeBeans = new ArrayList<>();
        // Without a function config, fall back to the built-in menu for this device/role
        if (bottom_config == null) {
            // The built-in arrays are chosen by device type first and then by the leader flag, in
            // the same order as the center menu.
            String[] bottom = null;
            if ("01".equals(dev_type)) {
                bottom = bottom_01;
            } else {
                if ("01".equals(isleader)) {
                    bottom = bottom_isleader;
                } else {
                    bottom = bottom_02;
                }
            }

            // "同屏共享" and "结束会议" never go into the bottom bar, whatever the source array holds.
            for (int i = 0; i < bottom.length; i++) {
                if (!bottom[i].equals("同屏共享")&&!bottom[i].equals("结束会议")) {
                    if (theme == 0) {
                        bottomHomeBeans.add(getHomeBeanByLabelBottomRed(bottom[i]));
                    } else {
                        bottomHomeBeans.add(getHomeBeanByLabelBottomBlue(bottom[i]));
                    }
                }

            }
            // Pause and stop controls are made visible only on this fallback path. The config path
            // leaves their visibility as it is.
            if ("01".equals(dev_type)) {
                tv_pause.setVisibility(View.VISIBLE);
                tv_stop.setVisibility(View.VISIBLE);
            }
        }else{
            initMenu();
        }

        // Runs after either branch, so the recorder and config query always follow the menu build.
        initRecorder();
        // queryConfig answers asynchronously and builds the pager in its callback. Items added
        // above, including the recorder entry from initRecorder, therefore come before the "场景控制"
        // item it may append.
        queryConfig();
    }

    /**
     * Labels that are not listed get iconId 0, meaning no drawable. The same holds for the blue
     * variant.
     */
    public HomeBean getHomeBeanByLabelCenterRed(String label) {
        int iconId = 0;
        // Several labels share one drawable: both screen-share labels and the share request use
        // the same icon, and both whiteboard labels share another.
        switch (label) {
            case "同屏共享":
            case "屏幕共享":
            case "申请同屏":
                iconId = R.drawable.menu_pmgx_red;
                break;
            case "视频播放":
                iconId = R.drawable.menu_spbf_red;
                break;
            case "公共白板":
            case "电子白板":
                iconId = R.drawable.menu_dzbb_red;
                break;
            case "会议资料":
                iconId = R.drawable.menu_hyzl_red;
                break;
        }
        return new HomeBean(label, iconId);
    }

    public HomeBean getHomeBeanByLabelCenterBlue(String label) {
        int iconId = 0;
        switch (label) {
            case "同屏共享":
            case "屏幕共享":
            case "申请同屏":
                iconId = R.drawable.menu_pmgx_blue;
                break;
            case "视频播放":
                iconId = R.drawable.menu_spbf_blue;
                break;
            case "公共白板":
            case "电子白板":
                iconId = R.drawable.menu_dzbb_blue;
                break;
            case "会议资料":
                iconId = R.drawable.menu_hyzl_blue;
                break;
        }
        return new HomeBean(label, iconId);
    }

    /**
     * Unknown labels fall to the default "mine" icon, so every bottom entry gets a drawable.
     */
    public HomeBean getHomeBeanByLabelBottomBlue(String label) {
        int iconId = 0;
        switch (label) {
            case "签到":
                iconId = R.drawable.menu_bottom_qd_blue;
                break;
            case "申请发言":
            case "发言":
                iconId = R.drawable.menu_bottom_sqfy_blue;
                break;
            case "投票表决":
                iconId = R.drawable.menu_bottom_tp_blue;
                break;
            case "会议议程":
                iconId = R.drawable.menu_bottom_hyyc_blue;
                break;
            case "公共白板":
                iconId = R.drawable.menu_bottom_ggbb_blue;
                break;
            case "即时交流":
                iconId = R.drawable.menu_bottom_jsjl_blue;
                break;
            case "桌牌显示":
                iconId = R.drawable.menu_bottom_zpxs_blue;
                break;
            // Both recording labels share one icon, so only the text tells the two states apart.
            case "开始录音":
            case "结束录音":
                iconId = R.drawable.menu_bottom_ksly_bllue;
                break;
            case "外部视频":
                iconId = R.drawable.menu_bottom_wbsp_blue;
                break;
            case "人员布局":
            case "与会分布图":
                iconId = R.drawable.menu_bottom_rybj_blue;
                break;
            case "场景控制":
                iconId = R.drawable.menu_bottom_cjkz_blue;
                break;
            case "离开":
            case "申请离开":
                iconId = R.drawable.menu_bottom_sqlk_blue;
                break;
            case "计算器":
                iconId = R.drawable.menu_bottom_jsq_blue;
                break;
            case "呼叫服务":
                iconId = R.drawable.menu_bottom_hjfw_blue;
                break;
            case "喇叭":
                iconId = R.drawable.menu_bottom_mine_red;
                break;
            default:
                iconId = R.drawable.menu_bottom_mine_blue;
                break;
        }
        return new HomeBean(label, iconId);
    }

    public HomeBean getHomeBeanByLabelBottomRed(String label) {
        int iconId = 0;
        switch (label) {
            case "签到":
                iconId = R.drawable.menu_bottom_qd_red;
                break;
            case "申请发言":
            case "发言":
                iconId = R.drawable.menu_bottom_sqfy_red;
                break;
            case "投票表决":
                iconId = R.drawable.menu_bottom_tp_red;
                break;
            case "会议议程":
                iconId = R.drawable.menu_bottom_hyyc_red;
                break;
            case "公共白板":
                iconId = R.drawable.menu_bottom_ggbb_red;
                break;
            case "即时交流":
                iconId = R.drawable.menu_bottom_jsjl_red;
                break;
            case "桌牌显示":
                iconId = R.drawable.menu_bottom_zpxs_red;
                break;
            case "开始录音":
            case "结束录音":
                iconId = R.drawable.menu_bottom_ksly_red;
                break;
            case "外部视频":
                iconId = R.drawable.menu_bottom_wbsp_red;
                break;
            case "人员布局":
            case "与会分布图":
                iconId = R.drawable.menu_bottom_rybj_red;
                break;
            case "场景控制":
                iconId = R.drawable.menu_bottom_cjkz_red;
                break;
            case "离开":
            case "申请离开":
                iconId = R.drawable.menu_bottom_sqlk_red;
                break;
            case "计算器":
                iconId = R.drawable.menu_bottom_jsq_red;
                break;
            case "呼叫服务":
                iconId = R.drawable.menu_bottom_hjfw_red;
                break;
            // "喇叭" and "我的" fall through to the default case. Any label not listed here therefore
            // looks like the "我的" entry.
            case "喇叭":
            case "我的":
            default:
                iconId = R.drawable.menu_bottom_mine_red;
                break;
        }
        return new HomeBean(label, iconId);
    }

    /**
     * Unknown labels get iconId 0. "静音" and "已静音" share one icon and differ only in text.
     */
    public HomeBean getHomeBeanByLabelMine(String label) {
        int iconId = 0;
        switch (label) {
            case "个人资料":
                iconId = R.drawable.icon_grzl;
                break;
            case "会议笔记":
                iconId = R.drawable.icon_hybj;
                break;
            case "计算器":
                iconId = R.drawable.icon_jsq;
                break;
            case "呼叫服务":
                iconId = R.drawable.icon_hjfw;
                break;
            case "注销":
                iconId = R.drawable.icon_zx;
                break;
            case "静音":
            case "已静音":
                iconId = R.drawable.icon_jy;
                break;
        }
        return new HomeBean(label, iconId);
    }

    /**
     * Does nothing while an exit popup already exists, which prevents stacked dialogs. The window
     * is half the screen width by height/2.4, e.g. 1920x1080 gives 960x450.
     */
    public void showExitPop() {
        if (exitPopWindow == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_exit, null);
            LinearLayout ll_returnDesk = contentView.findViewById(R.id.ll_returnDesk);
            ll_returnDesk.setOnClickListener(this);
            // The return-to-desktop entry appears only when the function config enables "返回桌面".
            if (!getEnableBottom("返回桌面")) {
                ll_returnDesk.setVisibility(View.GONE);
            }
            contentView.findViewById(R.id.ll_exit).setOnClickListener(this);
            contentView.findViewById(R.id.ll_return).setOnClickListener(this);
            Button button = contentView.findViewById(R.id.btn_close_exit);
            button.setOnClickListener(this);
            // The size comes from the full display metrics of the current orientation, so a
            // rotated screen gets a popup sized to the new width.
            int width = getWidthSize(this);
            int height = getHeightSize(this);
            // onDismiss nulls every popup field when this window closes, including by an outside
            // touch, so the null check above allows the next show.
            exitPopWindow = new CustomPopWindow.PopupWindowBuilder(this)
                    .setView(contentView)
                    .closeAct(true)
                    .setClippingEnable(false)
                    .enableBackgroundDark(true)
                    .enableOutsideTouchableDissmiss(true)
                    .setOnDissmissListener(this)
                    .size(width / 2, (int) (height / 2.4))
                    .create()
                    .showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Offers stop, switch to next meeting, and return. Its close and return buttons share ids with
     * the exit popup, so onClick handles both.
     */
    public void showStopPop() {
        if (stopPopWindow == null) {
            // This layout shares button ids with the exit popup, so the same onClick cases close
            // whichever of the two is showing.
            View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_stop, null);
            Button button = contentView.findViewById(R.id.btn_close_exit);
            button.setOnClickListener(this);
            contentView.findViewById(R.id.ll_stop).setOnClickListener(this);
            contentView.findViewById(R.id.ll_change).setOnClickListener(this);
            LinearLayout ll_return = contentView.findViewById(R.id.ll_return);
            ll_return.setOnClickListener(this);
            int width = getWidthSize(this);
            int height = getHeightSize(this);
            stopPopWindow = new CustomPopWindow.PopupWindowBuilder(this)
                    .setView(contentView)
                    .closeAct(true)
                    .setClippingEnable(false)
                    .enableBackgroundDark(true)
                    .enableOutsideTouchableDissmiss(true)
                    .setOnDissmissListener(this)
                    .size(width / 2, (int) (height / 2.4))
                    .create()
                    .showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Rebuilt from scratch each time it is opened, so changes to the config, mute state or MAC
     * binding show up on the next open.
     */
    public void showMine() {
        if (minePopWindow == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_mine, null);
            Button button = contentView.findViewById(R.id.btn_close_exit);
            button.setOnClickListener(this);
            int width = getWidthSize(this);
            int height = getHeightSize(this);
            GridView grid_mine = contentView.findViewById(R.id.gv_mine);
            String[] mine = null;
            // Device "01" starts from the longer mine_01 list. The column counts set here are
            // replaced further down once the final item count is known.
            if ("01".equals(dev_type)) {
                mine = mine_01;
                grid_mine.setNumColumns(6);
            } else {
                mine = mine_02;
                grid_mine.setNumColumns(4);
            }
            // mineMenu is shared with the adapter and the item click handler. It is cleared so a
            // rebuild does not append duplicates.
            mineMenu.clear();
            for (int i = 0; mine != null && i < mine.length; i++) {
                String mineName = mine[i];

                // These entries are only shown when enabled in the function config
                if ((mineName.equals("会议笔记") || mineName.equals("计算器") || mineName.equals("呼叫服务"))) {
                    if (!getEnableBottom(mineName)) {
                        continue;
                    }
                }

                // Devices bound to a MAC address cannot log out
                if (Config.BINDEDMAC && "注销".equals(mineName)) {
                    continue;
                }

                HomeBean bean = getHomeBeanByLabelMine(mineName);
                mineMenu.add(bean);
            }
            // showJingYin is set by initRecorder when the meeting uses recordType "02". The same
            // step binds the player service that the mute entry drives.
            if (showJingYin) {
                HomeBean bean = getHomeBeanByLabelMine("静音");
                if (!audioEnable) {
                    bean = getHomeBeanByLabelMine("已静音");
                }
                mineMenu.add(bean);
            }
            // Overrides the 6/4 column count set above: every entry ends up in a single row.
            grid_mine.setNumColumns(mineMenu.size());
            // Side margins shrink as the row grows, e.g. width 1920 gives 128px for 4 items, 96px
            // for 5 and about 174px for 3. Other counts keep the layout's own margins.
            if (mineMenu.size() == 4) {
                RelativeLayout.LayoutParams gl_mine = (RelativeLayout.LayoutParams) grid_mine.getLayoutParams();
                gl_mine.setMargins(width / 15, 0, width / 15, 0);
                grid_mine.setLayoutParams(gl_mine);
            }
            if (mineMenu.size() == 5) {
                RelativeLayout.LayoutParams gl_mine = (RelativeLayout.LayoutParams) grid_mine.getLayoutParams();
                gl_mine.setMargins(width / 20, 0, width / 20, 0);
                grid_mine.setLayoutParams(gl_mine);
            }
            if (mineMenu.size() == 3) {
                RelativeLayout.LayoutParams gl_mine = (RelativeLayout.LayoutParams) grid_mine.getLayoutParams();
                gl_mine.setMargins(width / 11, 0, width / 11, 0);
                grid_mine.setLayoutParams(gl_mine);
            }
            mineAdapter = new MineGridViewAdpter(this, mineMenu);
            grid_mine.setAdapter(mineAdapter);
            grid_mine.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The popup is dismissed and nulled before the action runs, so an action that
                    // opens another dialog starts from a clean state. The item name is read from
                    // mineMenu, which still matches the shown grid.
                    minePopWindow.dissmiss();
                    minePopWindow = null;
                    String mineName = mineMenu.get(position).getName();
                    clickMineName(mineName, position);
                }
            });

            // The privacy link opens PrivacyActivity with KEY_TITLE "unAuto". The popup stays open
            // behind it.
            TextView tv_yinsixieyi = contentView.findViewById(R.id.tv_yinsixieyi);
            tv_yinsixieyi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent_privacy = new Intent(MainActivitySec.this, PrivacyActivity.class);
                    intent_privacy.putExtra("KEY_TITLE", "unAuto");
                    startActivity(intent_privacy);
                }
            });

            minePopWindow = new CustomPopWindow.PopupWindowBuilder(this)
                    .setView(contentView)
                    .closeAct(true)
                    .setClippingEnable(false)
                    .enableBackgroundDark(true)
                    .setOnDissmissListener(this)
                    .enableOutsideTouchableDissmiss(true)
                    .size(width / 2, (int) (height / 2.4))
                    .create()
                    .showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * The device popup is built only when none exists. do_query supplies what it needs.
     */
    public void showDeviceControll() {
        if (devicePopWindow == null) {
            do_query();
        }
    }

    @Override
    public void onClick(View view) {
        // Several ids are shared between popups, so each case checks every popup it could belong
        // to before dismissing it.
        switch (view.getId()) {
            case R.id.ll_returnDesk:
                // The exit popup is closed before leaving, so it is not still open when the user
                // returns.
                if (exitPopWindow != null && exitPopWindow.isShowIng()) {
                    exitPopWindow.dissmiss();
                    exitPopWindow = null;
                }
                // Go to the home screen and leave a floating menu, which needs the overlay permission
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Without the overlay permission nothing happens after the popup closes. The
                    // user stays on this screen.
                    if (Settings.canDrawOverlays(this)) {
                        // FloatMenuService is started with type 1 before the home intent, so the
                        // floating way back into the app exists when the launcher appears.
                        Intent intent = new Intent(this, FloatMenuService.class);
                        intent.putExtra("type", 1);
                        startService(intent);
                        Intent intent_ = new Intent(Intent.ACTION_MAIN);
                        intent_.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent_.addCategory(Intent.CATEGORY_HOME);
                        startActivity(intent_);
                    }
                } else {
                    Intent intent = new Intent(this, FloatMenuService.class);
                    intent.putExtra("type", 1);
                    startService(intent);
                    Intent intent_ = new Intent(Intent.ACTION_MAIN);
                    intent_.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent_.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent_);
                }

                break;
            case R.id.ll_exit:
                // exit applies the sign-in, share, pause and vote checks before offering the exit
                // confirmation, and the popup itself stays open.
                exit();
                break;
            case R.id.ll_return:
                // "Return" exists in both the stop and the exit dialog and simply closes whichever
                // is showing.
                if (stopPopWindow != null && stopPopWindow.isShowIng()) {
                    stopPopWindow.dissmiss();
                    stopPopWindow = null;
                }
                if (exitPopWindow != null && exitPopWindow.isShowIng()) {
                    exitPopWindow.dissmiss();
                    exitPopWindow = null;
                }
                break;
            // The shared close button dismisses any of the four popups and nulls it, so the next
            // open builds a fresh one.
            case R.id.btn_close_exit:
                if (exitPopWindow != null && exitPopWindow.isShowIng()) {
                    exitPopWindow.dissmiss();
                    exitPopWindow = null;
                }
                if (stopPopWindow != null && stopPopWindow.isShowIng()) {
                    stopPopWindow.dissmiss();
                    stopPopWindow = null;
                }
                if (minePopWindow != null && minePopWindow.isShowIng()) {
                    minePopWindow.dissmiss();
                    minePopWindow = null;
                }
                if (devicePopWindow != null && devicePopWindow.isShowIng()) {
                    devicePopWindow.dissmiss();
                    devicePopWindow = null;
                }
                break;

            // The stop dialog closes first, then a separate confirmation asks before the meeting
            // ends.
            case R.id.ll_stop:
                if (stopPopWindow != null && stopPopWindow.isShowIng()) {
                    stopPopWindow.dissmiss();
                    stopPopWindow = null;
                }
                showStopMeetView("你确定要结束会议吗？");
                break;
            // Passes the stream URL, share flag and user label that were stored earlier to the
            // player screen.
            case R.id.tv_enter:
                Bundle bundle = new Bundle();
                // liveUrl, shareFlag and userLabel are those of the last share or video message.
                // Before any such message arrives they are null, 0 and null.
                bundle.putString("playUrl", liveUrl);
                bundle.putInt("flag", shareFlag);
                bundle.putString("userLabel", userLabel);
                Helper.switchActivity(this, LivePlayerDemoActivity.class, bundle);
                break;

            case R.id.rl_record:
                // rl_record and iv_record are never visible together (see updateVoice and
                // initRecorder), so only the action that fits the current recording state can be
                // tapped.
                startVoice();
                break;

            case R.id.iv_record:
                stopVoice();
                break;
            case R.id.tv_exit:
                // Has the same effect as the exit popup's desktop entry, but no popup is involved.
                // On API 23+ without overlay permission, nothing happens.
                returnDesk();

                break;
            case R.id.tv_stop:
                showStopPop();
                break;

            case R.id.tv_pause:
                // The label shows the action available now: "暂停会议" means the meeting is running,
                // so the prompt asks to pause. Any other text asks to resume.
                if (tv_pp.getText().toString().equals("暂停会议")) {
                    showMeetingView("您确定要暂停会议吗？");
                } else {
                    showMeetingView("您确定要继续会议吗？");
                }
                break;

            // Same flow as ll_stop, but the confirmation is for switching to the next meeting.
            case R.id.ll_change:
                if (stopPopWindow != null && stopPopWindow.isShowIng()) {
                    stopPopWindow.dissmiss();
                    stopPopWindow = null;
                }
                showStopMeetView("你确定要切换至下场会议吗？");
                break;
        }
    }

    //获取当前分辨率的宽
    public int getWidthSize(Context context) {
        // Pixels of the display in its current orientation. They size the popups and the side
        // margins of the "mine" grid.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    //获取当前分辨率的高
    public int getHeightSize(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Device type "01" or leader "01" gets the full host menu. Otherwise only device type "02"
     * gets the attendee menu, so by then isleader is not "01".
     */
    private void clickName(String itemname) {
        // Labels are added by initDisable during shares, votes and external video, and removed all
        // at once by clearDisable. Tapping one meanwhile shows an unavailable toast and routes
        // nowhere.
        if (disabledLabels.contains(itemname)) {
            Toast.makeText(this, itemname + "不可用", Toast.LENGTH_SHORT).show();
            return;
        }
        // A leader on a device that is not "01" also lands in this branch. Host-only actions
        // reached through isUseDev01 therefore check dev_type themselves where it matters, as in
        // the desk-card case.
        if (dev_type.equals("01") || "01".equals(isleader)) {
            switch (itemname) {
                case "返回桌面":
                    Log.e("====", Build.VERSION.SDK_INT + "");
                    // On API 23+ the floating menu needs overlay permission; without it the tap
                    // does nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
                // The "mine" popup opens only when none exists, because showMine checks its field
                // first.
                case "我的":
                    showMine();
                    break;
                // updateVoice flips the bottom item text between "开始录音" and "停止录音", so the same
                // grid cell starts or stops recording.
                case "开始录音":
                    startVoice();
                    break;
                case "停止录音":
                    stopVoice();
                    break;
                // The scene-control entry exists only on device "01" when the controller config is
                // enabled (see queryConfig).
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
                    // No request is sent while a screen push is marked active (Config.isPushScreen
                    // 1). The tap is then ignored without any message.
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
                // Both whiteboard labels open the same personal board screen.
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
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
        if (disabledLabels.contains(itemname)) {
            Toast.makeText(this, itemname + "不可用", Toast.LENGTH_SHORT).show();
            return;
        }
        switch (itemname) {
            // Each entry opens its screen directly, except "注销", which first goes through
            // takeoff's state checks.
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
            // Config.isSign "02" opens the sign-in detail with type 2. Any other value opens the
            // live sign-in overview.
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
            // Confirming starts the board for all clients through open() and then opens it on this
            // device (see showPublicPaletteView).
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
        // Cancel only closes the dialog. OK closes it and calls onPushScreen, which starts a push,
        // or stops one that is already running.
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
                        // The package URI opens this app's overlay setting page. The request code
                        // comes from MainActivity.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:svs.meeting.app"));
                        startActivityForResult(intent, MainActivity.REQUEST_OVERLAY_PERMISSION);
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
        // The screen-capture consent request: a cancelled prompt leaves everything
        // unchanged.
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            if (resultCode != RESULT_OK) {
                return;
            } else {
                // initDisable runs before the service starts, so menu labels that conflict with
                // sharing are refused while pushing. They are released again by a share-stop
                // message that calls clearDisable.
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
            // createScreenCaptureIntent shows the system consent prompt. Its answer arrives in
            // onActivityResult with REQUEST_MEDIA_PROJECTION.
            MediaProjectionManager projectionManager = (MediaProjectionManager) getApplicationContext().getSystemService(MEDIA_PROJECTION_SERVICE);
            startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
        }
    }

    /**
     * 是否同屏
     */
    private void showTPTipsView(String s) {
        // The answer to this request comes back as an MSG_RESPONSE addressed to this client. That
        // handler stops the dialog countdown and shows a success or error snackbar.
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

    private void initRxbus() {
        mCompositeDisposable =new CompositeDisposable();
        // Events are received on an io thread and delivered on the main thread, so the handler
        // below may touch views and start activities directly. onDestroy clears the disposable,
        // and after that no further events reach this screen.
        Disposable disposable = RxBus.getInstance().toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // Catches everything, so a malformed payload only prints a trace. An
                        // exception thrown out of accept would end the subscription, and no later
                        // event would arrive.
                        try {
                        // 根据类型和值可以自己逻辑判断进行功能分发
                        if (o instanceof EventEntity) {

                            EventEntity entity = (EventEntity) o;
                            String type = entity.type;
                            String value = entity.value;

                            //一秒内重复的相同消息直接忽略
                            long nowTime = System.currentTimeMillis();
                            long timeInterval = nowTime - lastTime;
                            // Identical events within one second are dropped, and each drop also
                            // refreshes lastTime. For example, identical events at 0, 800 and 1700
                            // ms are handled once, because the third comes 900 ms after the
                            // second.
                            if (entity.toString().equals(lastMsg) && timeInterval <= 1000) {
                                lastMsg = entity.toString();
                                lastTime = System.currentTimeMillis();
                                return;
                            }
                            lastMsg = entity.toString();
                            lastTime = System.currentTimeMillis();
                            Log.e("einfo", lastMsg);


                            // Events that do not come from MQTT. "created" reports a failed share,
                            // "stop_push2" opens Transparent2Activity, and "show" confirms a
                            // published share.
                            if (type.equals("created")) {
                                Toast.makeText(MainActivitySec.this.getApplicationContext(), "同屏失败,请稍后再试...", Toast.LENGTH_SHORT).show();
                            } else if (type.equals("stop_push2")) {
                                Helper.switchActivity(MainActivitySec.this, Transparent2Activity.class);
                            } else if (type.equals("show")) {
                                ToastUtil.showSingletonLong("同屏共享已发布...");
                            } else if (type.equals("mqttClient")) {
                                // Only the first "mqttClient" event after creation sends the enter
                                // message, and only from non-host devices.
                                if (isSend) {
                                    if (!dev_type.equals("01")) {
                                        sendSign2();
                                    }
                                    isSend = false;
                                }
                            } else if (type.equals("MQTT_MSG")) {

                                // Every MQTT message type below is handled only while
                                // Config.sign_statu is 1. Once a leave sets it to 0, incoming
                                // messages are ignored.
                                if (Config.sign_statu == 1) {
                                    EventEntity.MQEntity mqEntity = entity.getMqEntity();
                                    if ("server_rep".equals(mqEntity.getMsgType())) {
                                        String content = mqEntity.getContent();

                                        JSONObject jSONObject = new JSONObject(content);
                                        if ("auth_rep".equals(jSONObject.getString("action"))) {

                                        }
                                    } else if (MsgType.MSG_CHAT.equals(mqEntity.getMsgType())
                                            || MsgType.MSG_SERVICE.equals(mqEntity.getMsgType())) {
                                        LogUtils.e("name", "name==" + Config.clientInfo.getString("display_name"));

                                        // content is JSON whose "content" field is itself a JSON
                                        // string holding strContent and type, so it is parsed a
                                        // second time below.
                                        String content = mqEntity.getContent();
                                        String topic = mqEntity.getTopic();
                                        JSONObject jobj = new JSONObject(content);

                                        //用户帐号
                                        String uname = jobj.getString("uname");
                                        //座位号
                                        String seat = jobj.getString("seat_no");
                                        // Messages from this device's own seat are dropped, so its
                                        // own broadcast chat does not come back as an incoming
                                        // message.
                                        if (seat_no.equals(seat)) {
                                            return;
                                        }
                                        //服务请求时间
                                        String request_time = jobj.getString("time");
                                        //来自
                                        String from_ip = jobj.getString("ip");
                                        //消息内容
                                        String strcontent = jobj.getString("content");
                                        JSONObject jobj3 = new JSONObject(strcontent);
                                        String msg = jobj3.getString("strContent");
                                        String type1 = jobj3.getString("type");
                                        MsgEntity msgEntity = new MsgEntity();
                                        msgEntity.setPid(seat_no);
                                        // The stored time is the local receipt time in "yyyy-MM-dd
                                        // HH:mm:ss". The sender's time goes into sid.
                                        String msg_time = getNowTime();
                                        msgEntity.setMsg_time(msg_time);
                                        msgEntity.setMsg(msg);
                                        msgEntity.setTopic(type1);
                                        msgEntity.setFrom_name(uname);
                                        msgEntity.setFrom_seat(seat);
                                        msgEntity.setMeeting_id(meeting_id);
                                        msgEntity.setSid(request_time);
                                        msgEntity.setOid("");
                                        msgEntity.setType(2);
                                        msgEntity.setIsRead("0");
                                        // Service messages are moved to this device's own seat
                                        // topic. A "reply" is stored only while ServerActivity is
                                        // not open (Config.inServerActivity false), and any reply
                                        // raises the app.
                                        if (MsgType.MSG_SERVICE.equals(mqEntity.getMsgType())) {
                                            msgEntity.setMsg_type(MsgType.MSG_SERVICE);
                                            msgEntity.setTopic("meeting." + msgEntity.getPid()); //消息主题替换为自己座位号
                                            msgEntity.setFrom_seat(msgEntity.getPid());
                                            if (!Config.inServerActivity) {
                                                if ("reply".equals(type1)) { //保存服务回复信息
                                                    dao.addMsgInfo(msgEntity);
                                                }
                                            }
                                            if ("reply".equals(type1)) {
                                                setTop();
                                            }
                                        } else if (MsgType.MSG_CHAT.equals(mqEntity.getMsgType())) {
                                            setTop();
                                            msgEntity.setMsg_type(MsgType.MSG_CHAT);
                                            if (Config.inMainActivity) { //仅在主页面才保存对话信息
                                                dao.addMsgInfo(msgEntity);
                                            }
                                        }
                                        // After storing, the "mine" grid (if its popup is showing)
                                        // and every bottom page are asked to redraw.
                                        updateMinServer();
                                        updateBottom();

                                        // On the "svs/all" topic the Friend's address is left
                                        // empty. Other topics keep the sender's address.
                                        Friend friend = new Friend();
                                        //消息来自svs/all时ip置空
                                        if (topic.equals("svs/all")) {
                                            friend.setIp_addr("");
                                        } else {
                                            friend.setIp_addr(from_ip);
                                        }

                                        friend.setUname(uname);
                                        friend.setSeat_no(seat);
                                        friend.setTopic(type1);
                                        User frienduser = new User();
                                        frienduser.setUsername(uname);
                                        friend.setFriendUser(frienduser);
                                        // The initial is the first letter of the pinyin of the
                                        // name's first character, upper-cased. For example, a name
                                        // starting with 张 gives "Z".
                                        String pinyin = Pinyin.toPinyin(uname.charAt(0)).substring(0, 1).toUpperCase();
                                        friend.setPinyin(pinyin);

                                        if (MsgType.MSG_SERVICE.equals(mqEntity.getMsgType())) {
                                            Intent intent = null;
                                            // Type "03" devices open ServiceActivity from the
                                            // notification, all others open ServerActivity. Only
                                            // "reply" messages post a notification.
                                            if (dev_type.equals("03")) {
                                                intent = new Intent(MainActivitySec.this,
                                                        ServiceActivity.class);
                                            } else {
                                                intent = new Intent(MainActivitySec.this,
                                                        ServerActivity.class);
                                            }
                                            // Request code -1 with FLAG_UPDATE_CURRENT reuses one
                                            // PendingIntent per target screen and updates its
                                            // extras with the newest message.
                                            PendingIntent pendingIntent = PendingIntent.getActivity(MainActivitySec.this, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                            NotificationUtils notificationUtils = new NotificationUtils(MainActivitySec.this, pendingIntent);
                                            if ("reply".equals(type1)) {
                                                notificationUtils.sendNotification("通知消息", uname);
                                            }
                                        } else if (MsgType.MSG_CHAT.equals(mqEntity.getMsgType())) {
                                            // Chat notifications, like chat storage, happen only
                                            // while Config.inMainActivity is true.
                                            if (Config.inMainActivity) { //仅在主页面才推送消息
                                                Intent intent = new Intent(MainActivitySec.this, MsgActivity.class);

                                                intent.putExtra("msg", "chat");
                                                intent.putExtra("friend", friend);
                                                PendingIntent pendingIntent = PendingIntent.getActivity(MainActivitySec.this, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                                NotificationUtils notificationUtils = new NotificationUtils(MainActivitySec.this, pendingIntent);
                                                notificationUtils.sendNotification("即时交流", uname);
                                            }
                                        }
                                    } else if (MsgType.MSG_LOGIN.equals(mqEntity.getMsgType())) {
                                        String content = mqEntity.getContent();
                                        LogUtils.e("MSG_LOGIN", "MSG_LOGIN==" + content);
                                        JSONObject contentJson = new JSONObject(content);
                                        // The handled login actions are start, end, repeat_login,
                                        // enter, leave and sign. Unknown actions, and payloads
                                        // without "action", are ignored.
                                        if (contentJson.has("action")) {
                                            String action = contentJson.getString("action");
                                            if ("start".equals(action)) {
                                                if (Config.sign_statu == 0) {
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("sign_status", "01");
                                                    Helper.switchActivity(MainActivitySec.this, SignInActivity.class, bundle);
                                                }
                                            } else if ("end".equals(action)) {
                                                // Sign-in end marks the meeting sign status "02",
                                                // which unlocks exit and logoff. The host also
                                                // clears the sign timer flag and opens the sign-in
                                                // result.
                                                Config.meetingSignStatus = "02";
                                                if (dev_type.equals("01")) {
                                                    Config.isStartTimerService = false;
                                                    Bundle bundle = new Bundle();
                                                    bundle.putInt("type", 1);
                                                    Helper.switchActivity(MainActivitySec.this, VoteBallotDetailActivity.class, bundle);
                                                }
                                            } else if ("repeat_login".equals(action)) {
                                                // Another login with the same identity sends
                                                // attendee devices back to the splash screen after
                                                // closing all activities.
                                                if (dev_type.equals("02")) {
                                                    activitysManager.clearAll();
                                                    Helper.switchActivity(MainActivitySec.this, SplashActivity.class);
                                                }
                                            } else if ("enter".equals(action)) {
                                                // Every device refreshes its contact list on an
                                                // enter. The host then replays the running state to
                                                // the newcomer alone.
                                                Config.isRefresh_Contact = 1;
                                                RxBus.getInstance().send(new EventEntity("refresh_contact", "refresh_contact"));
                                                if (dev_type.equals("01")) {
                                                    // The newcomer's address is the fifth ';'-separated
                                                    // piece of the raw content. Every forward below is
                                                    // sent only to that address.
                                                    String from = mqEntity.getContent().split(";")[4];
                                                    String dev_type_new = contentJson.getString("dev_type");
                                                    // While sign-in runs, newcomers of dev_type "04" get
                                                    // a start with the remaining minutes and seconds
                                                    // that onUpdate keeps.
                                                    if (Config.meetingSignStatus.equals("01") && Config.isStartTimerService) { //签到已启动
                                                        if (dev_type_new.equals("04")) {
                                                            MqttManagerV3 sendMsg = MqttManagerV3.getInstance();
                                                            JSONObject j2 = new JSONObject();
                                                            j2.put("action", "start");
                                                            j2.put("durationMinute", Config.durationMinute_sign);
                                                            j2.put("durationSenconds", Config.durationSenconds_sign);
                                                            String content1 = j2.toString();
                                                            String mtid = Config.clientInfo.getString("tid");
                                                            String name = Config.clientInfo.getString("display_name");
                                                            String msg = name + "\\~^" + mtid + "\\~^" + MsgType.MSG_LOGIN + "\\~^" + content1 + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
                                                            sendMsg.send(msg, from);
                                                        }
                                                    }


                                                    //投票发送start消息
                                                    if (Config.vote_statu != 0) {
                                                        // Any active vote is forwarded through sendVote,
                                                        // which for attendees first checks sign-in and
                                                        // earlier votes.
                                                        sendVote(dev_type_new, from);
                                                    }
                                                    // An active screen share is replayed as a START with
                                                    // this screen's size and the label saved from the
                                                    // original share.
                                                    if (Config.isPushScreen == 1) { //如果开启了同屏共享,转发给新进入者
                                                        MqttManagerV3 sendMsg = MqttManagerV3.getInstance();
                                                        int height = DisplayHelper.getScreenHeight(MainActivitySec.this.getApplicationContext());
                                                        int width = DisplayHelper.getScreenWidth(MainActivitySec.this.getApplicationContext());
                                                        String mtid = Config.clientInfo.getString("tid");
                                                        String name = Config.clientInfo.getString("display_name");
                                                        JSONObject j6 = new JSONObject();
                                                        j6.put("action", "START");
                                                        j6.put("shareMode", "01");
                                                        j6.put("videoName", "screen_push");
                                                        j6.put("width", width);
                                                        j6.put("height", height);
                                                        j6.put("success_01", true);
                                                        j6.put("success_02", false);
                                                        j6.put("userLabel", Config.publishLabel);
                                                        String content1 = j6.toString();

                                                        String msg = name + "\\~^" + mtid + "\\~^" + MsgType.MSG_SHARE + "\\~^" + content1 + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
                                                        sendMsg.send(msg, from);
                                                    }
                                                    //会中播放视频,转发给新进入者
                                                    if (!TextUtils.isEmpty(Config.PID)) {
                                                        int height = DisplayHelper.getScreenHeight(MainActivitySec.this.getApplicationContext());
                                                        int width = DisplayHelper.getScreenWidth(MainActivitySec.this.getApplicationContext());
                                                        MqttManagerV3 sendMsg = MqttManagerV3.getInstance();
                                                        JSONObject j7 = new JSONObject();
                                                        j7.put("action", "START");
                                                        j7.put("width", width);
                                                        j7.put("height", height);
                                                        j7.put("videoName", Config.videoName);
                                                        j7.put("userLabel", Config.userLabel);
                                                        j7.put("playType", Config.playType);
                                                        j7.put("pid", Config.PID);
                                                        j7.put("success_01", true);
                                                        j7.put("success_02", false);
                                                        String content1 = j7.toString();
                                                        String mtid = Config.clientInfo.getString("tid");
                                                        String name = Config.clientInfo.getString("display_name");
                                                        String msg = name + "\\~^" + mtid + "\\~^" + MsgType.MSG_VIDEO_SHARE + "\\~^" + content1 + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
                                                        // The replay depends on playType: "04" reaches every
                                                        // newcomer, "03" only dev_type "04", and "02" only
                                                        // dev_type "02". Other values send nothing.
                                                        if (Config.playType.equals("04")) {
                                                            sendMsg.send(msg, from);
                                                        } else if (Config.playType.equals("03")) {
                                                            if (dev_type_new.equals("04")) {
                                                                sendMsg.send(msg, from);
                                                            }
                                                        } else if (Config.playType.equals("02")) {
                                                            if (dev_type_new.equals("02")) {
                                                                sendMsg.send(msg, from);
                                                            }
                                                        }

                                                    }
                                                    if (!TextUtils.isEmpty(Config.external)) {
                                                        try {

                                                            MqttManagerV3 sendMsg = MqttManagerV3.getInstance();
                                                            String content1 = new Gson().toJson(Config.videoBean);
                                                            // The external-video replay puts "me" in the sender
                                                            // slot, Config.external in the time slot and
                                                            // "parent" in the last slot, not the usual field
                                                            // values.
                                                            String msg = "me" + "\\~^" + Config.clientInfo.getString("tid") + "\\~^" + MsgType.MSG_BROADCAST_VIDEO + "\\~^" + content1 + "\\~^" + Config.external + "\\~^" + "parent";
                                                            sendMsg.send(msg, from);

                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }

                                                    }
                                                    // A running vote sign-in is replayed with
                                                    // sign_status "01" written into the shared
                                                    // VoteSignInShowActivity.jsonObject. Only "04"
                                                    // devices also get the remaining time.
                                                    if (!TextUtils.isEmpty(Config.timeVoteId)) {
                                                        MqttManagerV3 sendMsg1 = MqttManagerV3.getInstance();
                                                        JSONObject json = new JSONObject();
                                                        json.put("action", "start");

                                                        VoteSignInShowActivity.jsonObject.put("sign_status", "01");
                                                        json.put("data", VoteSignInShowActivity.jsonObject);
                                                        if (dev_type_new.equals("04")) {
                                                            json.put("durationMinute", Config.durationMinute_sign);
                                                            json.put("durationSenconds", Config.durationSenconds_sign);
                                                        }
                                                        String content1 = json.toString();
                                                        String mtid = Config.clientInfo.getString("tid");
                                                        String name = Config.clientInfo.getString("display_name");
                                                        String msg = name + "\\~^" + mtid + "\\~^" + MsgType.MSG_VOTE_LOGIN + "\\~^" + content1 + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
                                                        sendMsg1.send(msg, from);

                                                    }


                                                }
                                                // This part runs on every device type, not only the
                                                // host. A device that is playing a thrown video
                                                // forwards it to suitable newcomers.
                                                String dev_type_new, isleader_new;

                                                if (contentJson.has("dev_type")) {
                                                    dev_type_new = contentJson.getString("dev_type");
                                                } else {
                                                    dev_type_new = null;
                                                }

                                                if (contentJson.has("isleader")) {
                                                    isleader_new = contentJson.getString("isleader");
                                                } else {
                                                    isleader_new = null;
                                                }

                                                if (Config.isVideoThrow == 1) {
                                                    if (Config.isPlayer == 1 && !"01".equals(dev_type_new)) {
                                                        // The newcomer is matched against playType: "02"
                                                        // needs a leader, "03" a dev_type "04" device, and
                                                        // "04" anyone. Hosts ("01") are never sent the
                                                        // video.
                                                        if (("02".equals(Config.playType) && "01".equals(isleader_new))
                                                                || ("03".equals(Config.playType) && "04".equals(dev_type_new))
                                                                || "04".equals(Config.playType)) {
                                                            String from = mqEntity.getContent().split(";")[4];
                                                            contentJson.getString("dev_type");
                                                            MqttManagerV3 sendMsg = MqttManagerV3.getInstance();
                                                            DisplayHelper.getScreenHeight(MainActivitySec.this.getApplicationContext());
                                                            DisplayHelper.getScreenWidth(MainActivitySec.this.getApplicationContext());
                                                            try {
                                                                String mtid = Config.clientInfo.getString("tid");
                                                                String name = Config.clientInfo.getString("display_name");
                                                                new JSONObject();
                                                                // The newcomer's own enter payload is reused as the
                                                                // message body, with action and play details written
                                                                // over it.
                                                                contentJson.put("action", "START");
                                                                contentJson.put("filePath", Config.filePath);  //文档路径
                                                                contentJson.put("playUrl", "http://" + Config.WEB_HOST + "/" + Config.filePath);
                                                                contentJson.put("userLabel", Config.userLabel);
                                                                contentJson.put("playType", Config.playType);
                                                                String content1 = contentJson.toString();
                                                                String msg = name + "\\~^" + mtid + "\\~^" + MsgType.MSG_VIDEO_THROW + "\\~^" + content1 + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
                                                                Log.e("infoo", "ip:" + from + "  发送消息：" + msg);
                                                                sendMsg.send(msg, from);

                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }

                                                    }
                                                }

                                            } else if ("leave".equals(action)) {
                                                // A leave only refreshes the contact list and leaves
                                                // the sign-in state as it is.
                                                Config.isRefresh_Contact = 1;
                                                RxBus.getInstance().send(new EventEntity("refresh_contact", "refresh_contact"));

                                            } else if ("sign".equals(action)) {

                                                // Automatic sign-in completion is done by the host
                                                // only, and only when signSetting turned
                                                // auto_complete on.
                                                if (dev_type.equals("01") && auto_complete.equals("true")) {
                                                    isLogin();
                                                }
                                            }

                                        }

                                    } else if (MsgType.MSG_VOTE_LOGIN.equals(mqEntity.getMsgType())) {
                                        String content = mqEntity.getContent();
                                        LogUtils.e("MSG_VOTE_LOGIN", "MSG_LOGIN==" + content);
                                        JSONObject contentJson = new JSONObject(content);
                                        if (contentJson.has("action")) {
                                            String action = contentJson.getString("action");
                                            if ("start".equals(action)) {
                                                setTop();
                                                // data is a JSON string and is parsed separately.
                                                // Its id becomes mVoteId, which a later "sign"
                                                // action uses to check completion.
                                                voteLoginObject = new JSONObject(contentJson.getString("data"));

                                                mVoteId = voteLoginObject.getString("id");
                                                // Only signed-in attendees are sent to the vote
                                                // sign-in screen. Every device disables voting and
                                                // the other conflicting labels.
                                                if (Config.sign_statu == 1 && dev_type.equals("02")) {
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("flag", mVoteId);
                                                    bundle.putString("name", voteLoginObject.getString("vote_name"));
                                                    Helper.switchActivity(MainActivitySec.this, SignInActivity.class, bundle);
                                                }
                                                disabledLabels.add("投票表决");

                                                initDisable();

                                            } else if ("end".equals(action)) {
                                                Config.timeVoteId = "";
                                                // On end, only attendees close their other screens
                                                // and clear the disabled labels.
                                                if (dev_type.equals("02")) {
                                                    activitysManager.clearOther();

                                                    clearDisable();

                                                }
                                            } else if ("sign".equals(action)) {

                                                if (dev_type.equals("01") && auto_complete.equals("true")) {
                                                    isLogin2(mVoteId);
                                                }
                                            }

                                        }
                                    } else if (MsgType.MSG_REQUEST.equals(mqEntity.getMsgType())) {
                                        // Requests (speak, leave, share) are acted on by the host
                                        // only. It raises the app and shows them in
                                        // TransparentActivity with the raw content.
                                        if (dev_type.equals("01")) {
                                            setTop();
                                            String content = mqEntity.getContent();
                                            Bundle bundle = new Bundle();
                                            bundle.putString("str", content);
                                            Helper.switchActivity(MainActivitySec.this, TransparentActivity.class, bundle);
                                        }
                                    } else if (MsgType.MSG_SETTING_CHANGE.equals(mqEntity.getMsgType())) {
                                        String content = mqEntity.getContent();
                                        JSONObject contentJson = new JSONObject(content);
                                        String action = contentJson.getString("action");
                                        // Settings actions: "end" opens the end screen,
                                        // "clearClientData" is ignored here, "swapSeat" and
                                        // "resetPublicCmd" have their own branches, and anything
                                        // else reloads the configuration.
                                        if (action.equals("end")) {
                                            Helper.switchActivity(MainActivitySec.this, EndActivity.class);
                                        } else if (!action.equals("clearClientData")) {
                                            if (action.equals("swapSeat")) {
                                                try {
                                                    Toast.makeText(MainActivitySec.this.getApplicationContext(), "调整座位...", Toast.LENGTH_SHORT).show();

                                                    try {
                                                        if (RecordService2.streamingSender != null) { //如果同屏服务在运行,关闭同屏服务
                                                            Intent service = new Intent(MainActivitySec.this.getApplicationContext(), RecordService2.class);
                                                            MainActivitySec.this.stopService(service);
                                                        }
                                                        Intent intent = new Intent(MainActivitySec.this, FloatPointService.class);
                                                        MainActivitySec.this.stopService(intent);

                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    // The host tells all clients to stop external video
                                                    // and to reset public commands before its own state
                                                    // is torn down. CLIENT_IP is still set at this point
                                                    // and is cleared only afterwards.
                                                    if (dev_type.equals("01")) {
                                                        ExternalVideoList2Activity.sendExternalVideo("", null, "all");

                                                        try {

                                                            String mtid = Config.clientInfo.getString("tid");
                                                            String name = Config.clientInfo.getString("display_name");
                                                            MqttManagerV3 sendMsg = MqttManagerV3.getInstance();
                                                            JSONObject jsonobj = new JSONObject();
                                                            jsonobj.put("action", "resetPublicCmd");


                                                            String content1 = jsonobj.toString();
                                                            String msg1 = name + "\\~^" + mtid + "\\~^" + MsgType.MSG_SETTING_CHANGE + "\\~^" + content1 + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;

                                                            sendMsg.send(msg1, "");
                                                            LogUtils.e("MqttSend", msg1);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    // Teardown order: activities are closed, the
                                                    // receiver and the LocalService binding are
                                                    // released, the splash screen opens, and then the
                                                    // shared Config state is reset so the restart begins
                                                    // from clean values.
                                                    activitysManager.clearAll();
                                                    if (myReceiver != null) {
                                                        unregisterReceiver(myReceiver);
                                                        myReceiver = null;
                                                    }
                                                    unbindService(Config.connection);
                                                    activitysManager.clearOther();
                                                    Helper.switchActivity(MainActivitySec.this, SplashActivity.class);
                                                    Config.timeVoteId = null;
                                                    Config.external = null;
                                                    Config.PID = "";
                                                    System.out.println("**5**" + Config.PID);
                                                    Config.isPushScreen = 0;
                                                    Config.vote_statu = 0;
                                                    Config.meetingSignStatus = "";
                                                    Config.isStartTimerService = false;
                                                    Config.CLIENT_IP = "";

                                                    MainActivitySec.this.finish();

                                                } catch (Exception e) {
                                                    XLog.error(e.toString(), MainActivitySec.class);
                                                    XLog.writeLog(XLog.getErrorInfoFromException(e));
                                                    Toast.makeText(MainActivitySec.this.getApplicationContext(), "更新配置出错001,请退出程序后,重新进入", Toast.LENGTH_SHORT).show();

                                                }
                                            } else if (action.equals("resetPublicCmd")) {
                                                if (RecordService2.streamingSender != null) { //如果同屏服务在运行,关闭同屏服务
                                                    Intent service = new Intent(MainActivitySec.this.getApplicationContext(), RecordService2.class);
                                                    MainActivitySec.this.stopService(service);
                                                }
                                                //如果是正在播放视频，需要停止播放
                                                if (Config.isVideoThrow == 1 && Config.isPlayer == 1) {
                                                    PlayVideoActivity plvideo = PlayVideoActivity.instance;
                                                    if (plvideo != null) {
                                                        plvideo.toFinish();
                                                    }
                                                }
                                                if (ServiceUtils.isServiceWork(MainActivitySec.this, "svs.meeting.service.FloatPointService")) {
                                                    Intent intent = new Intent(MainActivitySec.this, FloatPointService.class);
                                                    MainActivitySec.this.stopService(intent);
                                                }

                                                // Shared sessions end on every device: other screens
                                                // close and all labels are allowed again.
                                                activitysManager.clearOther();
                                                clearDisable();

                                            } else {
                                                try {
                                                    // A payload with a real "version" value is skipped.
                                                    // Only a missing version, or the text "null",
                                                    // reloads the configuration.
                                                    if (contentJson.has("version")) {
                                                        if (!"null".equals(contentJson.getString("version"))) {
                                                            return;
                                                        }
                                                    }
                                                    Toast.makeText(MainActivitySec.this.getApplicationContext(), "更新配置...", Toast.LENGTH_SHORT).show();
                                                    // The reload follows the same order as the seat
                                                    // swap: close screens, clear CLIENT_IP, release the
                                                    // receiver and the LocalService binding, then
                                                    // restart from the splash screen and finish.
                                                    activitysManager.clearAll();
                                                    Config.CLIENT_IP = "";
                                                    if (myReceiver != null) {
                                                        unregisterReceiver(myReceiver);
                                                        myReceiver = null;
                                                    }
                                                    unbindService(Config.connection);

                                                    Helper.switchActivity(MainActivitySec.this, SplashActivity.class);


                                                    MainActivitySec.this.finish();

                                                } catch (Exception e) {
                                                    XLog.error(e.toString(), MainActivitySec.class);
                                                    XLog.writeLog(XLog.getErrorInfoFromException(e));
                                                    Toast.makeText(MainActivitySec.this.getApplicationContext(), "更新配置出错,请退出程序后,重新进入", Toast.LENGTH_SHORT).show();

                                                }
                                            }
                                        }

                                    } else if (MsgType.MSG_VOTE.equals(mqEntity.getMsgType())) {
                                        String content = mqEntity.getContent();
                                        JSONObject contentJson = new JSONObject(content);
                                        String action = contentJson.getString("action");

                                        // The vote arrives as a JSON string in "data". Every field
                                        // read below must exist, otherwise the outer catch drops
                                        // the message.
                                        voteObject = new JSONObject(contentJson.getString("data"));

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
                                        //通过率,默认51
                                        String pass_rate = "51";
                                        // For example, atts of {"pass_rate":"67"} gives "67",
                                        // while atts without that key keeps "51".
                                        if (voteObject.has("atts")) {
                                            JSONObject jatt = new JSONObject(voteObject.getString("atts"));
                                            if (jatt.has("pass_rate")) {
                                                pass_rate = jatt.getString("pass_rate");
                                            }
                                        }
                                        voteEntity.setPass_rate(pass_rate);
                                        if ("start".equals(action)) {
                                            // Any external video playback is stopped before the
                                            // ballot opens.
                                            RxBus.getInstance().send(new EventEntity("stop_external","stop_external"));

                                            Bundle bundle = new Bundle();
                                            int duration;
                                            if (contentJson.has("durationMinute")) {
                                                String durationMinute = contentJson.getString("durationMinute");
                                                String durationSenconds = contentJson.getString("durationSenconds");
                                                // For example, "2" minutes and "30" seconds give 150
                                                // seconds. Without durationMinute, the vote's own
                                                // duration string is used.
                                                duration = Integer.parseInt(durationMinute) * 60 + Integer.parseInt(durationSenconds);
                                            } else {
                                                duration = Integer.parseInt(voteEntity.getDuration());
                                            }

                                            bundle.putString("title", voteEntity.getVote_name());
                                            bundle.putInt("time", duration);
                                            bundle.putSerializable("voteballot", voteEntity);

                                            Helper.switchActivity(MainActivitySec.this, StartVoteBallotActivity.class, bundle);

                                            initDisable();

                                        } else if ("close".equals(action)) {
                                            // Close stops the countdown service, clears the vote
                                            // flag that blocks exit and logoff, closes any open
                                            // ballot and result screens, and then opens the final
                                            // result with type 1.
                                            if (ServiceUtils.isServiceWork(MainActivitySec.this, "svs.meeting.service.TimeIntentService")) {
                                                Intent intent = new Intent(MainActivitySec.this, TimeIntentService.class);
                                                MainActivitySec.this.stopService(intent);
                                            }
                                            Config.vote_statu = 0;
                                            activitysManager.finishActivityclass(StartVoteBallotActivity.class);
                                            if (activitysManager.judgeActivity(CheckResultActivity.class)) {
                                                activitysManager.finishActivityclass(CheckResultActivity.class);
                                            }
                                            Bundle bundle = new Bundle();
                                            bundle.putString("title", voteEntity.getVote_name());
                                            bundle.putString("id", voteEntity.getId());
                                            bundle.putSerializable("voteballot", voteEntity);
                                            bundle.putInt("type", 1);

                                            Helper.switchActivity(MainActivitySec.this, CheckResultActivity.class, bundle);
                                            clearDisable();
                                        }

                                    } else if (MsgType.MSG_BOARD.equals(mqEntity.getMsgType())) {
                                        String content = mqEntity.getContent();
                                        JSONObject contentJson = new JSONObject(content);
                                        String action = contentJson.getString("action");
                                        if ("start".equals(action)) {
                                            setTop();
                                            // A start with dataInfo always opens the board with
                                            // that data. Without dataInfo, the board opens only if
                                            // this device has not started one (isBroadStart 0).
                                            if (contentJson.has("dataInfo")) {
                                                JSONObject j7 = contentJson.getJSONObject("dataInfo");

                                                Bundle bundle = new Bundle();
                                                bundle.putString("dataInfo", j7.toString());
                                                Helper.switchActivity(MainActivitySec.this, PublicPaletteActivity.class, bundle);
                                            } else {
                                                if (Config.isBroadStart == 0) {
                                                    Helper.switchActivity(MainActivitySec.this, PublicPaletteActivity.class);
                                                }
                                            }
                                        }

                                    } else if (MsgType.MSG_RESPONSE.equals(mqEntity.getMsgType())) {
                                        String to = mqEntity.getTopic();
                                        String to_Ip;
                                        // The target is the third '/' segment of a topic that
                                        // contains "nodes". For example, "a/nodes/X" gives "X".
                                        // Other topics yield an empty target.
                                        if (to.contains("nodes")) {
                                            to_Ip = to.split("/")[2];
                                        } else {
                                            to_Ip = "";
                                        }
                                        // The first ';'-separated piece of the content is JSON
                                        // whose "type" names the answer.
                                        String from = mqEntity.getContent().split(";")[0];

                                        JSONObject j6 = new JSONObject(from);
                                        String res_type = j6.getString("type");
                                        if (Config.CLIENT_IP.equals(to_Ip)) {
                                            // Uses the static fragmentM of TipsDialogFragment to
                                            // stop the countdown of the request dialog that is
                                            // still open.
                                            TipsDialogFragment.fragmentM.stopTimeRun(); //停止倒计时
                                            if ("shareScreen_agree".equals(res_type)) { //同屏共享同意
                                                if (Config.isRequestScreenMain == 0) {
                                                    ShowSuccs("同屏共享已同意！");
                                                }

                                            } else if ("shareScreen_refuse".equals(res_type)) { //同屏共享被拒绝
                                                if (Config.isRequestScreenMain == 0) {
                                                    ShowError("同屏共享被拒绝！");
                                                }
                                            } else if ("speaker_agree".equals(res_type)) { //发言申请已同意
                                                ShowSuccs("申请发言已同意！");
                                            } else if ("speaker_refuse".equals(res_type)) { //发言申请被拒绝
                                                ShowError("申请发言被拒绝！");
                                            } else if ("leave_agree".equals(res_type)) { //离会申请已同意
                                                // A granted leave clears sign_statu, so later MQTT
                                                // messages are ignored, and records the leave on the
                                                // server. The snackbar's dismissal then opens the
                                                // desktop card screen.
                                                Config.sign_statu = 0;
                                                ShowSuccs("申请离开已同意！");
                                                doLeave();
                                            } else if ("leave_refuse".equals(res_type)) { //离会申请被拒绝
                                                ShowError("申请离开被拒绝！");
                                            } else if ("videoPlay_agree".equals(res_type)) { //播放视频被同意
                                                ToastUtil.showSingletonShort("申请播放视频已同意！");
                                            } else if ("videoPlay_refuse".equals(res_type)) { //播放视频拒绝
                                                ToastUtil.showSingletonShort("申请播放视频被拒绝！");
                                            }
                                        }


                                    } else if (MsgType.MSG_SHARE.equals(mqEntity.getMsgType())) {

                                        String content = mqEntity.getContent();
                                        Log.e("infoo", content);
                                        JSONObject contentJson = new JSONObject(content);
                                        String action = contentJson.getString("action");

                                        if ("START".equals(action)) {
                                            // Any external video window is closed before the share
                                            // is shown.
                                            activitysManager.finishActivityclass(VideoExternalVideo2Activity.class);


                                            String shareMode = contentJson.getString("shareMode");

                                            userLabel = contentJson.getString("userLabel");
                                            Config.publishLabel = userLabel;
                                            String display_name = Config.clientInfo.getString("display_name");
                                            // The publisher's own START is ignored, but only after
                                            // its label and Config.publishLabel have been stored.
                                            if (Config.CLIENT_IP.equals(mqEntity.getClientId())) { //判断是否为同一终端发布
                                                return;
                                            }
                                            setTop();


                                            String videoName;

                                            int width = contentJson.getInt("width");
                                            int height = contentJson.getInt("height");
                                            videoName = contentJson.getString("videoName");

                                            tv_enter.setVisibility(View.GONE);
                                            tv_enter.setText(userLabel);

                                            liveUrl = "rtmp://" + Config.LOCAL_HOST + "/live/" + videoName;


                                            shareFlag = 1;
                                            Config.isPushScreen = 1; //开启同屏后,所有进入者需要转发开启屏幕共享消息
                                            // shareOpen "02" opens the full-screen player. Any
                                            // other value uses the floating window, which needs
                                            // overlay permission on API 23+.
                                            if (Config.meetingInfo.getString("shareOpen").equals("02")) {
                                                initDisable();

                                                Bundle b = new Bundle();
                                                b.putString("playUrl", liveUrl);
                                                b.putInt("flag", shareFlag);
                                                b.putString("userLabel", userLabel);
                                                Helper.switchActivity(MainActivitySec.this, LivePlayerDemoActivity.class, b);

                                            } else {

                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    if (!Settings.canDrawOverlays(MainActivitySec.this)) {
                                                        ToastUtil.showSingletonShort("同屏,视频点播等需要取得权限以使用悬浮窗,否则无法正常运行");
                                                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:svs.meeting.app"));
                                                        startActivityForResult(intent, MainActivity.REQUEST_OVERLAY_PERMISSION);
                                                    } else {

                                                        initDisable();
                                                        Intent intent = new Intent(MainActivitySec.this, FloatPointService.class);
                                                        intent.putExtra("playUrl", liveUrl);
                                                        intent.putExtra("flag", shareFlag);
                                                        intent.putExtra("userLabel", userLabel);
                                                        startService(intent);
                                                    }
                                                } else {
                                                    //悬浮窗
                                                    initDisable();
                                                    Intent intent = new Intent(MainActivitySec.this, FloatPointService.class);
                                                    intent.putExtra("playUrl", liveUrl);
                                                    intent.putExtra("flag", shareFlag);
                                                    intent.putExtra("userLabel", userLabel);
                                                    startService(intent);
                                                }
                                            }


                                        } else if ("FORCESTOP".equals(action)) {
                                            Config.isPushScreen = 0; //关闭同屏
                                            if (ServiceUtils.isServiceWork(MainActivitySec.this, "svs.meeting.service.FloatPointService")) {
                                                Intent intent = new Intent(MainActivitySec.this, FloatPointService.class);
                                                MainActivitySec.this.stopService(intent);
                                            }
                                            tv_enter.setVisibility(View.GONE);
                                            clearDisable();
                                            // FORCESTOP also stops a local push. Any other
                                            // non-START action only closes the viewer window.
                                            try {
                                                Intent service = new Intent(MainActivitySec.this, RecordService2.class);
                                                MainActivitySec.this.stopService(service);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            clearDisable();
                                            Config.isPushScreen = 0;
                                            tv_enter.setVisibility(View.GONE);
                                            if (ServiceUtils.isServiceWork(MainActivitySec.this, "svs.meeting.service.FloatPointService")) {
                                                Intent intent = new Intent(MainActivitySec.this, FloatPointService.class);
                                                MainActivitySec.this.stopService(intent);
                                            }
                                        }


                                    } else if (MsgType.MSG_INFO.equals(mqEntity.getMsgType())) {
                                        // Only attendee devices act on info messages: "show" opens
                                        // the pause screen with the sent text, and "card" opens
                                        // the desktop card.
                                        if (dev_type.equals("02")) {
                                            setTop();
                                            String content = mqEntity.getContent();

                                            JSONObject contentJson = new JSONObject(content);
                                            if (contentJson.has("action")) {
                                                String action = contentJson.getString("action");
                                                Bundle bundle = new Bundle();
                                                if ("show".equals(action)) {
                                                    bundle.putString("text", contentJson.getString("text"));
                                                    bundle.putString("action", action);
                                                    Helper.switchActivity(MainActivitySec.this, SuspendActivity.class, bundle);
                                                } else if ("card".equals(action)) {

                                                    Helper.switchActivity(MainActivitySec.this, ShowDesktopActivity.class);
                                                }
                                            }
                                        }

                                    } else if (MsgType.MSG_VIDEO_SHARE.equals(mqEntity.getMsgType())) {
                                        System.out.println("*****-Config.receiveVideo----" + Config.receiveVideo);
                                        if (dev_type.equals("02")) {
                                            // Attendees that are not leaders skip shared video
                                            // unless Config.receiveVideo is on.
                                            if ((!isleader.equals("01")) && (!Config.receiveVideo)) {
                                                return;
                                            }

                                        }

                                        String content = mqEntity.getContent();
                                        JSONObject contentJson = new JSONObject(content);
                                        String action = contentJson.getString("action");
                                        if ("START".equals(action)) {
                                            setTop();
                                            activitysManager.finishActivityclass(VideoExternalVideo2Activity.class);//关闭播放窗口


                                            String videoName = "";
                                            try {
                                                videoName = contentJson.getString("videoName");

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            Config.videoName = videoName;
                                            int width = contentJson.getInt("width");
                                            int height = contentJson.getInt("height");
                                            userLabel = contentJson.getString("userLabel");
                                            Config.userLabel = userLabel;
                                            String display_name = Config.clientInfo.getString("display_name");

                                            liveUrl = "rtmp://" + Config.LOCAL_HOST + "/live/" + videoName;
                                            shareFlag = 2;
                                            String shareOpen = Config.meetingInfo.getString("shareOpen");
                                            // An empty PID means no video was running: the host
                                            // records the new pid for replay to newcomers, and
                                            // other devices clear it. When a PID is already set,
                                            // the full-screen player opens directly.
                                            if (TextUtils.isEmpty(Config.PID)) {


                                                tv_enter.setVisibility(View.GONE);
                                                tv_enter.setText(userLabel);

                                                if (dev_type.equals("01")) {
                                                    Config.PID = contentJson.getString("pid");
                                                    System.out.println("**6**" + Config.PID);
                                                } else {
                                                    Config.PID = "";
                                                }

                                                if (shareOpen.equals("02")) {
                                                    Bundle b = new Bundle();
                                                    b.putString("playUrl", liveUrl);
                                                    b.putInt("flag", shareFlag);
                                                    b.putString("userLabel", userLabel);
                                                    Helper.switchActivity(MainActivitySec.this, LivePlayerDemoActivity.class, b);
                                                } else {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                        if (!Settings.canDrawOverlays(MainActivitySec.this)) {
                                                            ToastUtil.showSingletonShort("同屏,视频点播等需要取得权限以使用悬浮窗,否则无法正常运行");
                                                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:svs.meeting.app"));
                                                            startActivityForResult(intent, MainActivity.REQUEST_OVERLAY_PERMISSION);
                                                        } else {

                                                            Intent intent = new Intent(MainActivitySec.this, FloatPointService.class);
                                                            intent.putExtra("playUrl", liveUrl);
                                                            intent.putExtra("flag", shareFlag);
                                                            intent.putExtra("userLabel", userLabel);
                                                            startService(intent);
                                                        }
                                                    } else {
                                                        Intent intent = new Intent(MainActivitySec.this, FloatPointService.class);
                                                        intent.putExtra("playUrl", liveUrl);
                                                        intent.putExtra("flag", shareFlag);
                                                        intent.putExtra("userLabel", userLabel);
                                                        startService(intent);
                                                    }
                                                }
                                            } else {

                                                Bundle b = new Bundle();
                                                b.putString("playUrl", liveUrl);
                                                b.putInt("flag", shareFlag);
                                                b.putString("userLabel", userLabel);
                                                Helper.switchActivity(MainActivitySec.this, LivePlayerDemoActivity.class, b);

                                            }
                                        } else { //action不是START
                                            tv_enter.setVisibility(View.GONE);

                                            if (ServiceUtils.isServiceWork(MainActivitySec.this, "svs.meeting.service.FloatPointService")) {
                                                Intent intent = new Intent(MainActivitySec.this, FloatPointService.class);
                                                MainActivitySec.this.stopService(intent);
                                            }
                                            System.out.println("**7**" + Config.PID);
                                            // The host keeps its PID after a stop, so the enter
                                            // handler still replays the video to later newcomers.
                                            // Attendees clear it.
                                            if (!dev_type.equals("01")) {
                                                Config.PID = "";
                                            }
                                            System.out.println("**7**" + Config.PID);

                                        }


                                    } else if (MsgType.MSG_VIDEO.equals(mqEntity.getMsgType())) {
                                        String content = mqEntity.getContent();
                                        JSONObject contentJson = new JSONObject(content);
                                        String action = contentJson.getString("action");
                                        if ("start".equals(action)) {
                                            String videoType = contentJson.getString("type");
                                            // Hosts play any video, while attendees skip type
                                            // "03". The play URL is WEB_URL followed by the item's
                                            // file_path.
                                            if (dev_type.equals("01")) {
                                                JSONObject video_item = contentJson.getJSONObject("video_item");
                                                String file_path = video_item.getString("file_path");
                                                String file_name = video_item.getString("file_name");

                                                Bundle bundle = new Bundle();
                                                bundle.putString("playUrl", Config.WEB_URL + "/" + file_path);
                                                bundle.putString("userLabel", file_name);
                                                Helper.switchActivity(MainActivitySec.this, LivePlayerDemoActivity.class, bundle);
                                            } else if (dev_type.equals("02")) {
                                                if (!videoType.equals("03")) {
                                                    JSONObject video_item = contentJson.getJSONObject("video_item");
                                                    String file_path = video_item.getString("file_path");
                                                    String file_name = video_item.getString("file_name");

                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("playUrl", Config.WEB_URL + "/" + file_path);
                                                    bundle.putString("userLabel", file_name);
                                                    Helper.switchActivity(MainActivitySec.this, LivePlayerDemoActivity.class, bundle);

                                                }
                                            }

                                        }


                                    } else if (MsgType.MSG_VIDEO_THROW.equals(mqEntity.getMsgType())) {

                                        if (dev_type.equals("02")) {
                                            if ((!isleader.equals("01")) && (!Config.receiveVideo)) {
                                                return;
                                            }

                                        }

                                        String content = mqEntity.getContent();
                                        JSONObject contentJson = new JSONObject(content);
                                        String action = contentJson.getString("action");
                                        Log.i("infoo", contentJson.toString());
                                        String original_action = null;
                                        if (contentJson.has("original_action")) {
                                            original_action = contentJson.getString("original_action");
                                        }

                                        // A START that carries original_action "START_CONN" is
                                        // skipped. A START without original_action is handled.
                                        if ("START".equals(action) && !"START_CONN".equals(original_action)) {
                                            setTop();

                                            String filePath = "";//文档路径
                                            String playType = "";
                                            try {
                                                userLabel = contentJson.getString("userLabel");
                                                filePath = contentJson.getString("filePath");
                                                playType = contentJson.getString("playType");

                                            } catch (Exception e) {
                                                playType = "";
                                            }
                                            // Play details are stored in Config before the
                                            // isVideoThrow check. A device that is already playing
                                            // a thrown video therefore records them but opens
                                            // nothing new.
                                            Config.videoName = "";
                                            userLabel = contentJson.getString("userLabel");
                                            Config.userLabel = userLabel;
                                            Config.userLabel = userLabel;
                                            Config.playType = playType;
                                            Config.filePath = filePath;

                                            liveUrl = "http://" + Config.WEB_HOST + "/" + filePath;

                                            shareFlag = 2;
                                            String shareOpen = Config.meetingInfo.getString("shareOpen");
                                            tv_enter.setVisibility(View.GONE);
                                            tv_enter.setText(userLabel);
                                            if (Config.isVideoThrow == 1) {
                                                return;
                                            }
                                            if (shareOpen.equals("02")) {
                                                initDisable();

                                                startShareVideo(liveUrl, userLabel);
                                            } else {
                                                //悬浮窗
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    if (!Settings.canDrawOverlays(MainActivitySec.this)) {
                                                        ToastUtil.showSingletonShort("同屏,视频点播等需要取得权限以使用悬浮窗,否则无法正常运行");
                                                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:svs.meeting.app"));
                                                        startActivityForResult(intent, MainActivity.REQUEST_OVERLAY_PERMISSION);
                                                    } else {

                                                        initDisable();


                                                        startFloatService();
                                                    }
                                                } else {
                                                    initDisable();
                                                    startFloatService();
                                                }
                                            }


                                        } else if ("STOP".equals(action) || "FORCESTOP".equals(action)) {
                                            tv_enter.setVisibility(View.GONE);
                                            if (ServiceUtils.isServiceWork(MainActivitySec.this, "svs.meeting.service.FloatPointService")) {
                                                Intent intent = new Intent(MainActivitySec.this, FloatPointService.class);
                                                MainActivitySec.this.stopService(intent);
                                            }

                                            clearDisable();

                                            // Resets the throw flag, so the next START opens a
                                            // player again.
                                            Config.isVideoThrow = 0;
                                        }
                                    } else if (MsgType.MSG_BROADCAST_VIDEO.equals(mqEntity.getMsgType())) {
                                        if (dev_type.equals("02")) {

                                            // Attendees that are not leaders skip external video
                                            // unless Config.receiveExtVideo is on. Hosts ignore
                                            // this message type entirely.
                                            if ((!isleader.equals("01")) && (!Config.receiveExtVideo)) {
                                                return;
                                            }

                                        }
                                        if (!dev_type.equals("01")) {
                                            String content = mqEntity.getContent();
                                            String contents[] = content.split(";");
                                            // The first ';' piece is the JSON row and the fourth
                                            // is the target. Only the target "all" is played.
                                            if (contents[0].length() != 0) { //内容不为空
                                                String jsonString = contents[0];
                                                Gson gson = new Gson();
                                                ExternalViedeoBean.RowsBean entityItems = gson.fromJson(jsonString, ExternalViedeoBean.RowsBean.class);
                                                String target = contents[3];
                                                if (target.equals("all")) {
                                                    RxBus.getInstance().send(new EventEntity("stop_external","stop_external"));


                                                    Config.external = "all";
                                                    Bundle bundle = new Bundle();
                                                    bundle.putSerializable("item", entityItems);
                                                    bundle.putInt("flag", 1);
                                                    Helper.switchActivity(MainActivitySec.this, VideoExternalVideo2Activity.class, bundle);
                                                }


                                            }

                                        }

                                    } else if (MsgType.MSG_THROW_SCREEN.equals(mqEntity.getMsgType())) {
                                        if (!dev_type.equals("01")) {
                                            String content = mqEntity.getContent();
                                            JSONObject jsonObject1 = new JSONObject(content);
                                            String action = jsonObject1.getString("action");

                                            // An external throw START marks Config.external as "1"
                                            // and disables conflicting labels. STOP clears both.
                                            if ("START".equals(action)) {
                                                setTop();
                                                Config.external = "1";
                                                initDisable();
                                            } else if ("STOP".equals(action)) {
                                                Config.external = "";
                                                clearDisable();
                                            }

                                        }

                                    } else if (MsgType.MSG_TERMINAL_CONFIG.equals(mqEntity.getMsgType())) { //扫描终端配置
                                        String content = mqEntity.getContent();
                                        String contents[] = content.split(";");
                                        JSONObject jsonObject1 = new JSONObject(contents[0]);

                                        String action = jsonObject1.getString("action");
                                        // Scan requests get a reply from WDXSendMessage. An unbind
                                        // that names this device's MAC sends it to the splash
                                        // screen with the device list open.
                                        String type1 = jsonObject1.getString("type");
                                        //广播查找终端
                                        if (type1.equals("scan")) {
                                            if (action.equals("start")) { //扫描所有终端
                                                WDXSendMessage.sendReply(getApplicationContext());
                                            }
                                        } else if (type1.equals("bind")) { //绑定终端
                                            if (action.equals("start")) {
                                            }
                                        } else if (type1.equals("unbind")) { //解除绑定终端
                                            if (action.equals("start")) {
                                                String mac = jsonObject1.getString("mac");
                                                if (mac.equals(LogUtils.getMacAddress(MainActivitySec.this.getApplicationContext()))) {
                                                    Bundle bundle = new Bundle();
                                                    Config.CLIENT_IP = null;
                                                    bundle.putBoolean("openrecyclerview", true);
                                                    Helper.switchActivity(MainActivitySec.this, SplashActivity.class, bundle);
                                                    MainActivitySec.this.finish();
                                                }

                                            }
                                        }
                                    } else if (MsgType.MSG_RECORD.equals(mqEntity.getMsgType())) { //录音信息
                                        if (dev_type.equals("01")) {
                                            String content = mqEntity.getContent();
                                            String contents[] = content.split(";");
                                            JSONObject jsonObject1 = new JSONObject(contents[0]);
                                            String action = jsonObject1.getString("action");
                                            if (action.equals("reply")) { //录音终端回复,判定同步录音是否正常;
                                                isNormal = true;
                                            } else if (action.equals("quite")) { //录音终端退出
                                                Toast.makeText(MainActivitySec.this, "录音终端退出，已停止录制", Toast.LENGTH_SHORT).show();
                                                dismissDialog();
                                                updateVoice("开始录音");
                                            }

                                        }
                                    }else if (MsgType.MSG_NETWORK_ASSESS.equals(mqEntity.getMsgType())) { //网络评估
                                        String content = mqEntity.getContent();
                                        String contents[] = content.split(";");
                                        JSONObject jsonObject1 = new JSONObject(contents[0]);
                                        String action = jsonObject1.getString("action");
                                        String assessType = jsonObject1.getString("type");
                                        // A scan gets a reply carrying this device's MAC and tid.
                                        // An assess result opens DownloadActivity with reach_rate
                                        // as a float.
                                        if(assessType.equals("scan")){
                                            if(action.equals("start")){
                                                netAccessReply();
                                            }
                                        }else if(assessType.equals("assess")){
                                            if(action.equals("start")){ //评估结果
                                               double reach_rate=jsonObject1.getDouble("reach_rate");
                                                Bundle bundle=new Bundle();
                                                bundle.putFloat("reach_rate", (float) (reach_rate));
                                                Helper.switchActivity(MainActivitySec.this,DownloadActivity.class,bundle);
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

    @Override
    protected void onResume() {
        super.onResume();
        // The one-second sleep blocks the main thread before the first permission request. Thanks
        // to isShow, this runs once per instance.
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

        // Marks the main page as visible, which turns on storing and notifying incoming chat
        // messages.
        Config.inMainActivity = true;
        updateBottom();
        // Sends the enter message once when the screen was opened with sendFlag 1, then resets the
        // flag so later resumes do not repeat it.
        if (sendFlag == 1) {
            sendSign2();
            sendFlag = 0;
        }
    }

    @Override
    protected void onDestroy() {
        // The seat-swap and config-update handlers may already have unregistered the receiver and
        // unbound LocalService. The receiver is guarded by its null check, and an unbind error is
        // caught and logged.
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
            // voiceConnection is bound only for recordType "02". Unbinding a connection that was
            // never bound throws, and the exception is caught here.
            unbindService(voiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean isFloat = ServiceUtils.isServiceWork(MainActivitySec.this, "svs.meeting.service.FloatPointService");
        if (isFloat) {
            stopService(new Intent(this, FloatPointService.class));
        }

        // Clearing the RxBus subscription stops event handling for this destroyed screen before
        // super runs.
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
            // The enter payload carries dev_type and isleader. The host's "enter" handler reads
            // them to decide which running state to replay to this device.
            data.put("dev_type", dev_type);
            data.put("action", "enter");
            data.put("isleader", isleader);
            String jsonStr = data.toString();

            String tid = Config.clientInfo.getString("tid");
            String rawData = Config.clientInfo.getString("display_name") + "\\~^" + tid + "\\~^"
                    + MsgType.MSG_LOGIN + "\\~^" + jsonStr + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
            // Sent with an empty target, like the other broadcasts in this class. Replies meant
            // for one device pass its address instead.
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
        // When every permission is already granted, the empty overload is called directly and the
        // EasyPermissions callbacks do not fire, so the overlay prompt in onPermissionsGranted is
        // not shown.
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
        // Hands the system result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this); //调用EasyPermissions框架处理结果。
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        onRequestPermissionsResult(true, requestCode, perms);

        // Granted or denied, the first result checks overlay permission on API 23+ and offers the
        // settings page once.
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
        // Cancel just closes the dialog. OK opens this app's overlay settings page with
        // MainActivity's request code, which onActivityResult here does not handle.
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
                startActivityForResult(intent, MainActivity.REQUEST_OVERLAY_PERMISSION);//悬浮窗权限请求
                dialogFragment.dismissAllowingStateLoss();
            }
        });
    }

    private String getNowTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(new Date());
    }

    /**
     * 发送投票开始消息；flag 为 "02" 时先按 alone_sign 检查签到和投票结果
     */
    private void sendVote(String flag, String ip) {
        try {
            // flag is the newcomer's dev_type and ip is its address. An attendee ("02") gets the
            // vote only if it has not voted yet, and, when the vote needs its own sign-in
            // (alone_sign "true"), only if it has also signed in for it.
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
                // Other device types receive the start at once, without a remaining duration.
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
        // Anchored to tv_pause and shown for 2000 ms. The follow-up action runs when the snackbar
        // is dismissed, not when it appears.
        SnackbarUtils.Custom(tv_pause, msg, 2000).gravityFrameLayout(1).backColor(getResources().getColor(R.color.color_58bf22))
                .messageColor(getResources().getColor(R.color.white)).leftAndRightDrawable(R.drawable.tips_xiaolian, null).radius(5)
                .setAction("确定", view -> {
                }).setCallback(new TSnackbar.Callback() {
            @Override
            public void onDismissed(TSnackbar TSnackbar, int event) {
                super.onDismissed(TSnackbar, event);

                // A granted share starts the push only once overlay permission exists. Otherwise
                // the user is offered the settings page and has to share again later.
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
                    // A granted leave opens the desktop card with flag "1". isEnd is added unless
                    // sign-in is still running ("01").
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

    /**
     * 收到退会消息
     */
    private void doLeave() {
        // seat_no is escaped with StringUtils.escapeHql, and meeting_id is inserted as read from
        // meetingInfo.
        String hql = "update logins set login_type='02' where seat_no='" + StringUtils.escapeHql(seat_no) + "' and meeting_id=" + meeting_id;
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
                                // The leave goes out over MQTT only after the server accepts the
                                // change, and it makes other devices refresh their contacts.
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

    private void isLogin() {
        // Counts this meeting's logins whose login_type is not '02' (left). doQuery then compares
        // that count with the number of enabled devices.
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
        // Counts enabled host and attendee devices. Only an exact match with length completes
        // sign-in. For example, 12 devices and 12 active logins complete it, while 11 logins do
        // nothing.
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
                            // flag "login" stops TimerService and flag "vote" stops
                            // VoteSignTimerService. Both then go on to updateSignInfo with the
                            // same flag.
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
            // Meeting sign-in is closed only while it is still "01", so a repeated completion does
            // nothing.
            if (!Config.meetingSignStatus.equals("01")) return;
            hql = "update meeting set sign_status='02'  where id=" + meeting_id;
        } else {
            // Closing a vote sign-in uses mVoteId from the last vote sign-in start message.
            hql = "update votes set sign_status='02'  where id='" + StringUtils.escapeHql(mVoteId) + "'";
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
                                    // Success broadcasts the matching end message: MSG_LOGIN for
                                    // the meeting, or MSG_VOTE_LOGIN plus the detail screen for a
                                    // vote.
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
        // The same check as isLogin, but over vote_logins for a single vote.
        String hql = "select * from vote_logins where login_type<>'02' and vote_id='" + StringUtils.escapeHql(vote_id) + "'";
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
        // flag 1 is passed here whatever shareFlag holds. filePath comes from Config, where the
        // video throw handler stored it.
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
        // isVideoShare marks this as a thrown video, and filePath travels along with the URL.
        intent.putExtra("isVideoShare", true);
        intent.putExtra("filePath", Config.filePath);
        startService(intent);
    }

    private void isVoteSigned(String vote_id, String sign_id) {
        // A row exists only if the device at sign_id signed in for this vote and has not left.
        // Only then does isVote decide whether to send the start.
        String hql = "select * from vote_logins where login_type<>'02' and vote_id='" + StringUtils.escapeHql(vote_id) + "' and ip_addr='" + StringUtils.escapeHql(sign_id) + "'";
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
        // The seat is the text after the last '.' of sign_id. For example, "a.b.c.15" gives "15".
        // Without any '.', the whole string is used.
        String hql = "select * from vote_result where vote_id='" + StringUtils.escapeHql(vote_id) + "' and seat_no='" + StringUtils.escapeHql(sign_id.substring(sign_id.lastIndexOf(".") + 1)) + "'";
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
                                    // No result row means the newcomer has not voted, so it
                                    // receives the start together with the remaining time.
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

            // Clears the sign timer flag, so later newcomers are not sent a sign-in start, and
            // closes the sign-in overview through RxBus.
            Config.isStartTimerService = false;

            EventEntity eventEntity = new EventEntity("sign_show", "close");
            RxBus.getInstance().send(eventEntity);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendSignInfoEnd2() {
        try {
            MqttManagerV3 mainManager = MqttManagerV3.getInstance();
            JSONObject temp = new JSONObject();
            temp.put("action", "end");
            String content = temp.toString();
            String tid = Config.clientInfo.getString("tid");

            mainManager.send(Config.clientInfo.getString("display_name") + "\\~^"
                    + tid + "\\~^" + MsgType.MSG_VOTE_LOGIN + "\\~^" + content + "\\~^"
                    + (new Date()).getTime() + "\\~^" + Config.CLIENT_IP, "");
            Bundle bundle = new Bundle();
            Gson gson = new Gson();
            // voteLoginObject must have been set by a vote sign-in start. Gson maps its fields
            // onto VoteBallotEntity for the detail screen.
            VoteBallotEntity entity = gson.fromJson(voteLoginObject.toString(), VoteBallotEntity.class);
            bundle.putString("title", entity.getVote_name());
            bundle.putSerializable("voteballot", entity);
            // Clearing timeVoteId stops the enter handler from replaying the vote sign-in to
            // newcomers.
            Config.timeVoteId = "";
            Helper.switchActivity(this, VoteBallotDetailActivity.class, bundle);
            RxBus.getInstance().send(new EventEntity("vote_sign_show", "close"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 会议暂停
     */
    private void showMeetingView(String msg) {
        TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(msg);
        dialogFragment.show(getSupportFragmentManager(), "showMeetingView");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                dialogFragment.dismissAllowingStateLoss();
                // The action follows the current tv_pp text, not the prompt. Pause and resume
                // therefore alternate with the label that doSetMeeting flips.
                doSetMeeting(tv_pp.getText().toString());
            }
        });
    }

    /**
     * 会议结束和退出
     */
    private void showStopMeetView(String msg) {
        TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(msg);
        dialogFragment.show(getSupportFragmentManager(), "showMeetingView");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                // Any prompt containing "结束" means end ("1"), otherwise switch to the next meeting
                // ("2"). The end request follows only after recordings are stopped:
                // stopAllRecorder, then stopEndMeeting, then endMeeting.
                if (msg.contains("结束")) {
                    endFlag = "1";
                } else {
                    endFlag = "2";
                }
                stopAllRecorder();
            }
        });
    }

    private void doSetMeeting(String type) {
        if (type.equals("暂停会议")) {
            // isMeetingStatus 1 blocks exit and logoff. The label flips at once, before the server
            // confirms. For example, "暂停会议" becomes "继续会议".
            Config.isMeetingStatus = 1;
            setMeetingPause();
            tv_pp.setText("继续会议");
        } else {
            Log.e("ee=", "22");
            Config.isMeetingStatus = 0;
            setMeetingStart();
            tv_pp.setText("暂停会议");
        }
    }

    private void setMeetingPause() {
        try {
            // pause '01' marks the meeting as paused on the server. Attendees then receive an
            // MSG_INFO "show" and open the pause screen.
            String hql = "update meeting set pause='01' where id=" + Config.meetingInfo.getString("id");
            Map map = Config.getParameters();
            map.put("type", "hql");
            map.put("ql", hql);
            RequestManager.getInstance().mServiceStore.setMeetingStatu(map)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String result) {
                            LogUtils.e("setMeetingStatu", result);
                            if (!TextUtils.isEmpty(result)) {
                                try {
                                    JSONObject resultObj = new JSONObject(result);
                                    if (resultObj.getBoolean("success")) {
                                        ToastUtil.showSingletonShort("会议暂停...");
                                        MqttManagerV3 mainManager = MqttManagerV3.getInstance();
                                        JSONObject temp = new JSONObject();
                                        temp.put("action", "show");
                                        temp.put("text", "会议暂停...");
                                        String content = temp.toString();
                                        String tid = Config.clientInfo.getString("tid");
                                        mainManager.send(Config.clientInfo.getString("display_name") + "\\~^"
                                                + tid + "\\~^" + MsgType.MSG_INFO + "\\~^" + content + "\\~^"
                                                + (new Date()).getTime() + "\\~^" + Config.CLIENT_IP, "");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(String result) {
                            LogUtils.e("setMeetingStatu onError", result);
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setMeetingStart() {
        try {
            // pause '00' resumes the meeting. The broadcast uses action "quit" with the resume
            // text.
            String hql = "update meeting set pause='00' where id=" + Config.meetingInfo.getString("id");
            Map map = Config.getParameters();
            map.put("type", "hql");
            map.put("ql", hql);
            RequestManager.getInstance().mServiceStore.setMeetingStatu(map)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String result) {
                            LogUtils.e("setMeetingStatu", result);
                            if (!TextUtils.isEmpty(result)) {
                                try {
                                    JSONObject resultObj = new JSONObject(result);
                                    if (resultObj.getBoolean("success")) {
                                        ToastUtil.showSingletonShort("会议继续进行...");
                                        MqttManagerV3 mainManager = MqttManagerV3.getInstance();
                                        JSONObject temp = new JSONObject();
                                        temp.put("action", "quit");
                                        temp.put("text", "会议继续进行...");
                                        String content = temp.toString();
                                        String tid = Config.clientInfo.getString("tid");
                                        mainManager.send(Config.clientInfo.getString("display_name") + "\\~^"
                                                + tid + "\\~^" + MsgType.MSG_INFO + "\\~^" + content + "\\~^"
                                                + (new Date()).getTime() + "\\~^" + Config.CLIENT_IP, "");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(String result) {
                            LogUtils.e("setMeetingStatu onError", result);
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void open() {
        String dev_type = null;
        try {
            dev_type = Config.clientInfo.getString("dev_type");
            String tid = Config.clientInfo.getString("tid");
            MqttManagerV3 mainManager = MqttManagerV3.getInstance();
            JSONObject temp = new JSONObject();
            // Receivers of this MSG_BOARD start open the public board. creator carries this
            // device's tid.
            temp.put("action", "start");
            temp.put("dev_type", dev_type);
            temp.put("creator", tid);
            String content = temp.toString();
            mainManager.send(Config.clientInfo.getString("display_name") + "\\~^"
                    + tid + "\\~^" + MsgType.MSG_BOARD + "\\~^" + content + "\\~^"
                    + (new Date()).getTime() + "\\~^" + Config.CLIENT_IP, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 公共白板
     *
     * @param msg
     */
    private void showPublicPaletteView(String msg) {
        TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(msg);
        dialogFragment.show(getSupportFragmentManager(), "PublicPalette");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                dialogFragment.dismissAllowingStateLoss();
                open();
                // Setting isBroadStart to 1 makes the MSG_BOARD handler skip opening the board for
                // a start without dataInfo, so this device opens it only through the line below.
                Config.isBroadStart = 1;
                Helper.switchActivity(MainActivitySec.this, PublicPaletteActivity.class);
            }
        });
    }

    private void sendCard() {
        MqttManagerV3 mainManager = null;
        try {
            mainManager = MqttManagerV3.getInstance();
            JSONObject temp = new JSONObject();
            // Attendees that receive MSG_INFO "card" open their desktop card screen.
            temp.put("action", "card");
            String content = temp.toString();
            String tid = Config.clientInfo.getString("tid");
            mainManager.send(Config.clientInfo.getString("display_name") + "\\~^"
                    + tid + "\\~^" + MsgType.MSG_INFO + "\\~^" + content + "\\~^"
                    + (new Date()).getTime() + "\\~^" + Config.CLIENT_IP, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发言相关提示
     *
     * @param msg
     */
    private void showLeaderTipsView(String msg) {
        TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(msg);
        dialogFragment.show(getSupportFragmentManager(), "showFKTipsView");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                dialogFragment.dismissAllowingStateLoss();
                // A speak prompt only closes the dialog. A leave prompt clears sign_statu, opens
                // the desktop card with flag "1" (plus isEnd unless sign-in is running) and
                // records the leave on the server.
                if (!msg.contains("发言")) {
                    if (msg.contains("离开")) {
                        Config.sign_statu = 0;
                        Bundle b = new Bundle();
                        if (Config.meetingSignStatus.equals("01")) {
                            b.putString("flag", "1");
                            Helper.switchActivity(MainActivitySec.this, ShowDesktopActivity.class, b);
                        } else {
                            b.putBoolean("isEnd", true);
                            b.putString("flag", "1");
                            Helper.switchActivity(MainActivitySec.this, ShowDesktopActivity.class, b);
                        }
                        doLeave();
                    }
                }
            }
        });
    }

    /**
     * 离开提示
     *
     * @param msg
     */
    private void showFKTipsView(String msg) {
        TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(msg);
        dialogFragment.show(getSupportFragmentManager(), "showFKTipsView");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                // The dialog stays open with a countdown of 10 while the request goes out. An
                // MSG_RESPONSE addressed to this client stops the countdown.
                dialogFragment.startTimeRun(10);
                sendInfo("leave");
            }
        });
    }

    /**
     * 发言申请
     *
     * @param msg
     */
    private void showFYTipsView(String msg) {
        TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(msg);
        dialogFragment.show(getSupportFragmentManager(), "showFYTipsView");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                // Same flow as the leave request, but it sends a speak request. The host sees it
                // through its MSG_REQUEST handler.
                dialogFragment.startTimeRun(10);
                sendInfo("speaker");
            }
        });
    }

    private void takeoff() {
        if (Config.isSign != null
                && (Config.isSign.equals("02") || Config.meetingSignStatus.equals("02") || Config.isSign != null)) {
            // Logoff is refused while a share, a pause or a vote is active, checked in that order,
            // each with its own toast.
            if (Config.isPushScreen == 0) {
                if (Config.isMeetingStatus == 0) {
                    if (Config.vote_statu == 0) {
                        showExitView(2, "确定注销吗？");
                    } else {
                        ToastUtil.showSingletonShort("请等待投票结束.....");
                    }
                } else {
                    ToastUtil.showSingletonShort("会议暂停中.....");
                }
            } else {
                ToastUtil.showSingletonShort("同屏共享中.....");
            }
        } else if (dev_type.equals("01")) {
            if (Config.meetingSignStatus.equals("01")) {
                ToastUtil.showSingletonShort("签到进行中,请稍后再试.....");
            }
        } else {
            showExitView(2, "确定注销吗？");
        }
    }

    private void showExitView(final int type, String msg) {
        TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(msg);
        dialogFragment.show(getSupportFragmentManager(), "showExitView");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                // type 2 logs off through the server. Any other type exits the whole app through
                // MyApplication.
                if (type == 2) {
                    dialogFragment.dismissAllowingStateLoss();
                    System.out.println();
                    Map map = Config.getParameters();
                    map.put("ip", Config.CLIENT_IP);
                    // The server identifies the device by its address, the meeting id and its MAC.
                    map.put("meeting_id", Config.meetingId + "");
                    map.put("mac", LogUtils.getMacAddress(getApplicationContext()));
                    RequestManager.getInstance().mServiceStore.logOff(map)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                                @Override
                                public void onSuccess(String result) {
                                    JSONObject bindResultInfo = new JSONObject();
                                    try {
                                        bindResultInfo = new JSONObject(result);
                                        if (bindResultInfo.getString("success").equals("true")) {
                                            MqttManagerV3 mainManager = MqttManagerV3.getInstance();
                                            // The old address is saved before CLIENT_IP is
                                            // cleared, so the unbind notice still names it after
                                            // resubscribing without an address.
                                            String unboundIp = Config.CLIENT_IP;
                                            try {
                                                mainManager.unsubscribeWhat(Config.CLIENT_IP);
                                                Config.CLIENT_IP = null;
                                                mainManager.subscribe();
                                            } catch (MqttException e) {
                                                e.printStackTrace();
                                            }
                                            mainManager.sendUnbindIp(unboundIp);
                                            Helper.switchActivity(MainActivitySec.this, SplashActivity.class);
                                            finish();
                                        } else {
                                            ToastUtil.showSingletonLong("注销失败" + bindResultInfo.getString("message"));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(String result) {
                                    LogUtils.e("onError   " + result);
                                    ToastUtil.showSingletonLong("异常!" + result);
                                }
                            }));
                } else {
                    dialogFragment.dismissAllowingStateLoss();
                    MyApplication.getInstance().exit();
                }
            }
        });
    }

    private void do_query() {
        Map param = Config.getParameters();
        param.put("type", "hql");
        // Loads at most ten press keys, ordered by code.
        param.put("ql", "select * from press_keys order by code limit 0,10");
        RequestManager.getInstance().mServiceStore.do_query(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        LogUtils.e("setMeetingStatu", result);
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject signInfo = new JSONObject(result);
                                // A failed query keeps the previous controlBeans, but the popup is
                                // still built and shown.
                                if (signInfo.getString("success").equals("true")) {
                                    controlBeans.clear();
                                    JSONArray keysInfo = signInfo.getJSONArray("rows");
                                    for (int i = 0; i < keysInfo.length(); i++) {
                                        SceneControlBean bean = new Gson().fromJson(keysInfo.getJSONObject(i).toString(), SceneControlBean.class);
                                        controlBeans.add(bean);
                                    }
                                }

                                View view = LayoutInflater.from(MainActivitySec.this).inflate(R.layout.dialog_control, null);
                                gvdevice = view.findViewById(R.id.gv_controll);
                                Button closePop = view.findViewById(R.id.btn_close_exit);
                                /**
                                 * 关闭管控设备
                                 */
                                closePop.setOnClickListener(MainActivitySec.this);
                                // 获取宽高
                                int width = getWidthSize(MainActivitySec.this);
                                int height = getHeightSize(MainActivitySec.this);

                                /**
                                 * 设置gridview item界面
                                 */
                                deviceAdapter = new DeviceControllAdapter(MainActivitySec.this, controlBeans);
                                gvdevice.setAdapter(deviceAdapter);
                                // 窗口中的回调
                                gvdevice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        SceneControlBean bean = controlBeans.get(position);
                                        // Each key code becomes lowercase hex, zero-padded to two
                                        // digits. For example, code 10 gives "0a", which appears
                                        // twice between the fixed prefix and the fixed suffix.
                                        // Codes of 256 or more keep all their digits.
                                        String hex = Integer.toHexString(bean.getCode());
                                        if (hex.length() == 1) {
                                            hex = "0" + hex;
                                        }
                                        String mInfoOneMsg = "A1 B2 C3 D4 E5 " + hex + " " + hex + " 0D";
                                        Map map = Config.getParameters();
                                        try {
                                            // Nothing is sent until queryConfig has stored the
                                            // controller's ip and port.
                                            if (valueObject == null) return;
                                            map.put("ip", valueObject.getString("ip"));
                                            map.put("port", valueObject.getString("port"));
                                            map.put("cmdStr", mInfoOneMsg);
                                            RequestManager.getInstance().mServiceStore.sendSocket(map)
                                                    .subscribeOn(Schedulers.io())
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                                                        @Override
                                                        public void onSuccess(String result) {
                                                            LogUtils.e("setMeetingStatu", result);
                                                            if (!TextUtils.isEmpty(result)) {
                                                                try {
                                                                    JSONObject resultObject = new JSONObject(result);
                                                                    if (resultObject.getString("success").equals("true")) {
                                                                        ToastUtil.showSingletonShort("操作成功");
                                                                        // On success, the tapped key becomes the only
                                                                        // selected entry.
                                                                        for (int i = 0; i < controlBeans.size(); i++) {
                                                                            if (!controlBeans.get(i).equals(bean)) {
                                                                                controlBeans.get(i).setSelect(false);
                                                                            }
                                                                        }
                                                                        bean.setSelect(true);
                                                                    } else {
                                                                        ToastUtil.showSingletonShort("操作失败");
                                                                    }
                                                                    Helper.dismisDialog();
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                    ToastUtil.showSingletonShort("操作异常");
                                                                    Helper.dismisDialog();
                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        public void onError(String result) {
                                                            ToastUtil.showSingletonShort("场景控制器连接异常");
                                                            Helper.dismisDialog();
                                                        }
                                                    }));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                                // 创建并显示popWindow
                                devicePopWindow = new CustomPopWindow.PopupWindowBuilder(MainActivitySec.this)
                                        .setView(view)
                                        .closeAct(true)
                                        .setClippingEnable(false)
                                        .enableBackgroundDark(true) //弹出popWindow时，背景是否变暗
                                        .enableOutsideTouchableDissmiss(true)//点击外部是否关闭
                                        .setOnDissmissListener(MainActivitySec.this)//dismiss监听
                                        .size(width / 2, (int) (height / 2.4))//设置宽高
                                        .create()
                                        .showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);//居中显示
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String result) {
                        Helper.dismisDialog();
                    }
                }));
    }

    private void showPop() {


        View contentView;

        contentView = LayoutInflater.from(this).inflate(R.layout.pop_done, null);

        handleLogic(contentView);
        // Outside touches do not close this dialog, so only its own buttons do.
        popWindow = new CustomPopWindow.PopupWindowBuilder(this)
                .setView(contentView)
                .closeAct(true)
                .setClippingEnable(false)
                .enableBackgroundDark(true) //弹出popWindow时，背景是否变暗
                .setBgDarkAlpha(5.0f) // 控制亮度
                .enableOutsideTouchableDissmiss(false)
                .create()
                .showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);


    }

    private void handleLogic(View contentView) {
        RadioGroup rg_s = contentView.findViewById(R.id.rg_s);
        RadioButton rb_js = contentView.findViewById(R.id.rb_js);
        RadioButton rb_xc = contentView.findViewById(R.id.rb_xc);
        TextView tv_ok = contentView.findViewById(R.id.tv_ok);
        TextView tv_cancel = contentView.findViewById(R.id.tv_cancel);
        // Reset to "1" each time the dialog is built so a choice from an earlier dialog does not
        // carry over.
        endFlag = "1";
        // The radio choice rewrites endFlag directly, and endMeeting reads it later in its
        // callback.
        rg_s.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_js:

                        endFlag = "1";
                        break;
                    case R.id.rb_xc:

                        endFlag = "2";
                        break;
                }
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popWindow.dissmiss();
            }
        });
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popWindow.dissmiss();
                // The dialog is closed before the request starts, so nothing here blocks a second
                // end request.
                if (endFlag.equals("1")) {
                    ToastUtil.showSingletonShort("1");
                } else if (endFlag.equals("2")) {
                    ToastUtil.showSingletonShort("2");
                }
                // endMeeting reads endFlag in its callback, so the choice made before OK decides
                // between "end" and "next".
                endMeeting();
            }
        });

    }

    /**
     * Sends the end request for the meeting in Config.meetingInfo and, on success, tells devices
     * over MQTT; a missing "id" aborts before any request is made.
     */
    private void endMeeting() {

        try {
            String mid = Config.meetingInfo.getString("id");

            Map params = Config.getParameters();
            params.put("mid", mid);

            RequestManager.getInstance().mServiceStore.endMeeting(params).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String result) {
                            if (!TextUtils.isEmpty(result)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    if (jsonObject.getBoolean("success")) {
                                        //通知设备,会议已结束
                                        String sendType = "";
                                        // endFlag "1" always broadcasts "end"; "2" broadcasts
                                        // "next" only when the server returns at least one row,
                                        // otherwise it falls back to "end".
                                        if (endFlag.equals("1")) {
                                            sendType = "end";
                                        } else if (endFlag.equals("2")) {
                                            JSONArray jsonArray = jsonObject.getJSONArray("rows");
                                            if (jsonArray.length() > 0) {
                                                sendType = "next";
                                                ToastUtil.showSingletonShort("会议结束");
                                            } else {
                                                sendType = "end";
                                                ToastUtil.showSingletonShort("会议已结束,未有待进行的会议");
                                            }
                                        }
                                        //发送消息
                                        MqttManagerV3 manager1 = MqttManagerV3.getInstance();

                                        String message = "";
                                        JSONObject jsonObjectSend = new JSONObject();
                                        jsonObjectSend.put("action", sendType);
                                        // The whole meetingInfo travels as "data", so receivers
                                        // know which meeting ended.
                                        jsonObjectSend.put("data", Config.meetingInfo);
                                        message = jsonObjectSend.toString();
                                        String receiverId = Config.clientInfo.getString("tid");
                                        // The fields are joined by the literal text \~^ in this
                                        // order: sender display name, receiver tid, message type,
                                        // JSON payload, send time in epoch milliseconds, client
                                        // IP.
                                        manager1.send(Config.clientInfo.getString("display_name") + "\\~^" + receiverId + "\\~^" + MsgType.MSG_SETTING_CHANGE + "\\~^" + message + "\\~^" + (new Date()).getTime() + "\\~^" + Config.CLIENT_IP, "");

                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(String error) {
                            LogUtils.e("setMeetingStatu onError", error);
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onBackPressed() {
        // Back never simply closes the screen. It goes through the exit checks and the
        // confirmation dialog.
        exit();
    }

    private void exit() {

        // Exit is offered to a signed-in client only when no screen share, pause or vote is
        // running; each blocking state gets its own toast.
        if (Config.meetingSignStatus.equals("02")
                || Config.isSign.equals("02")) {
            if (Config.isPushScreen == 0) {
                if (Config.isMeetingStatus == 0) {
                    if (Config.vote_statu == 0) {
                        showExitView(1, "确定退出系统？");
                    } else {
                        ToastUtil.showSingletonShort("请等待投票结束.....");
                    }
                } else {
                    ToastUtil.showSingletonShort("会议暂停中.....");
                }
            } else {
                ToastUtil.showSingletonShort("同屏共享中.....");
            }
        } else {
            // A device of type "01" that has not signed in never gets the exit dialog; it shows a
            // toast only while sign-in is in progress ("01") and otherwise does nothing.
            if (dev_type.equals("01")) {
                if (Config.meetingSignStatus.equals("01")) {
                    ToastUtil.showSingletonShort("签到进行中,请稍后再试.....");
                }
            } else {
                showExitView(1, "确定退出系统？");
            }
        }


    }

    private void initTheme() {
        try {
            // With no meeting info the blue theme is used; any flatTheme containing "red" selects
            // red.
            if (Config.meetingInfo == null) {
                theme = 1;
            } else {
                String flatTheme;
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
            // setTheme takes effect only for views inflated afterwards, so this has to run before
            // the layout is set.
            if (theme == 0) {
                setTheme(R.style.redTheme);
            } else {
                setTheme(R.style.blueTheme);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据功能配置生成底部菜单
     */
    public void initMenu() {
        // "我的" is always the first bottom item, which also keeps bottomHomeBeans non-empty for
        // isContainsLabel below.
        if (theme == 0) {
            bottomHomeBeans.add(getHomeBeanByLabelBottomRed("我的"));
        } else {
            bottomHomeBeans.add(getHomeBeanByLabelBottomBlue("我的"));
        }
        JSONObject funcObject = null;
        JSONObject func_config = Config.func_config;
        bottomMenuArray = new JSONArray();
        try {
            if (dev_type.equals("01")) {
                funcObject = func_config.getJSONObject("func_01");
            }
            if (dev_type.equals("02")) {
                funcObject = func_config.getJSONObject("func_02");
            }
            // A leader's func_05 config replaces the one chosen by device type.
            if (isleader.equals("01")) {
                funcObject = func_config.getJSONObject("func_05");
            }
            JSONArray btns01 = funcObject.getJSONArray("btns01");
            JSONArray btns02 = funcObject.getJSONArray("btns02");
            JSONArray btns05 = funcObject.getJSONArray("btns05");
            for (int i = 0; btns01 != null && i < btns01.length(); i++) {
                bottomMenuArray.put(btns01.get(i));
            }
            for (int i = 0; btns02 != null && i < btns02.length(); i++) {
                bottomMenuArray.put(btns02.get(i));
            }
            // For example, an attendee's btns05 entry "暂停会议" is dropped while "外部视频" is kept. A
            // host keeps both here, and the label filter below removes the end and pause labels
            // anyway.
            for (int i = 0; btns05 != null && i < btns05.length(); i++) {
                JSONObject jsonObject = btns05.getJSONObject(i);
                // 结束会议、暂停会议仅大屏可用
                if (dev_type.equals("01") || !jsonObject.getString("label").equals("结束会议")
                        && !jsonObject.getString("label").equals("暂停会议")) {
                    bottomMenuArray.put(btns05.get(i));
                }
            }
            for (int i = 0; bottomMenuArray != null && i < bottomMenuArray.length(); i++) {
                JSONObject jsonObject = bottomMenuArray.getJSONObject(i);
                if (jsonObject != null) {
                    // Each entry needs both "label" and "enabled". A missing key throws, which
                    // stops the whole loop and skips the pause and stop visibility steps, leaving
                    // only the items added so far.
                    String label = jsonObject.getString("label");
                    String enabled = jsonObject.getString("enabled");
                    // These labels never become grid items; on device type "01" the calculator and
                    // call-service labels are dropped as well.
                    if (!label.equals("会议笔记") && !label.equals("同屏共享")
                            && !label.equals("结束会议") && !label.equals("暂停会议")
                            && (!dev_type.equals("01")
                            || !label.equals("计算器") && !label.equals("呼叫服务"))) {
                        HomeBean homeBean;
                        if (theme == 0) {
                            homeBean = getHomeBeanByLabelBottomRed(label);
                        } else {
                            homeBean = getHomeBeanByLabelBottomBlue(label);
                        }
                        // An item is added only if enabled is "01", its bean has a non-zero id,
                        // and isContainsLabel finds no reason to skip it.
                        if (enabled.equals("01") && homeBean.getId() != 0 && !isContainsLabel(label)) {
                            bottomHomeBeans.add(homeBean);
                        }
                    }
                }
            }
            // Pause and end appear as separate views, not grid items, and only on device type
            // "01"; an unconfigured label counts as enabled here.
            if ("01".equals(dev_type) && getEnableBottom("暂停会议")) {
                tv_pause.setVisibility(View.VISIBLE);
            }
            if ("01".equals(dev_type) && getEnableBottom("结束会议")) {
                tv_stop.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean isContainsLabel(String label) {
        for (int i = 0; i < bottomHomeBeans.size(); i++) {
            // Because the list already holds "我的", the loop runs at least once, so the fixed
            // labels listed here are always rejected, along with any name already present.
            if (bottomHomeBeans.get(i).getName().equals(label) || label.equals("会议资料")
                    || label.equals("屏幕共享") || label.equals("申请同屏")
                    || label.equals("电子白板") || label.equals("返回桌面")
                    || label.equals("视频播放")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each call appends again, so calling it twice leaves every label twice; clearDisable empties
     * the list.
     */
    public void initDisable() {
        disabledLabels.add("申请同屏");
        disabledLabels.add("同屏共享");
        disabledLabels.add("视频播放");
        disabledLabels.add("申请发言");
        disabledLabels.add("申请离开");
        disabledLabels.add("公共白板");
        disabledLabels.add("外部视频");
        disabledLabels.add("投票表决");
        disabledLabels.add("签到");
        disabledLabels.add("屏幕共享");
    }

    public void clearDisable() {
        // Releases every disabled label at once, including labels added by a vote sign-in start.
        disabledLabels.clear();
    }

    private void bindVideoService() {
        // BIND_AUTO_CREATE starts the service if needed; playBinder stays unset until
        // onServiceConnected runs.
        bindService(new Intent(this, VoiceRecoderService.class), voiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void startVoice() {
        // Only one start sequence runs at a time; a second call is ignored while voiceThread is
        // non-null.
        if (voiceThread == null) {
            showProgressDialog("正在开启录音");
            // The recorder terminals are told to start first. A "reply" sets isNormal, and the
            // watchdog then calls the media start request. Without a reply within about five
            // seconds, the start fails with a toast.
            sendRecorderMsg("start");
            voiceThread = new VoiceThread();
            voiceThread.start();
        }
    }

    private void stopVoice() {
        showProgressDialog("正在停止录音");
        RequestManagerForMedia.getInstance().mServiceStore.voiceStop().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        // The UI is switched back to "开始录音" only on a non-empty result, but the
                        // progress dialog is closed in every case.
                        if (!TextUtils.isEmpty(result)) {
                            updateVoice("开始录音");
                            updateRecordStatus("02");
                            // record_status '02' is saved, and the recorder terminals are told to
                            // stop, only after the media server answers.
                            sendRecorderMsg("stop");
                            ToastUtil.showTextLong("录音已停止");
                        }
                        dismissDialog();
                    }

                    @Override
                    public void onError(String error) {
                        dismissDialog();
                        LogUtils.e("doQuery onError", error);
                    }
                }));
    }

    private void updateVoice(String text) {
        // Assumes adapterList holds at least totalPage adapters, one per page built by initPager.
        for (int i = 0; i < totalPage; i++) {
            adapterList.get(i).updateTxt(text);
        }
        // "开始录音" means not recording: the idle record view shows and the recording indicator
        // hides.
        if ("开始录音".equals(text)) {
            rl_record.setVisibility(View.VISIBLE);
            iv_record.setVisibility(View.GONE);
        } else {
            rl_record.setVisibility(View.GONE);
            iv_record.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 底部菜单是否可用，未配置的按可用处理
     */
    private boolean getEnableBottom(String label) {
        for (int i = 0; bottomMenuArray != null && i < bottomMenuArray.length(); i++) {
            try {
                JSONObject jsonObject = bottomMenuArray.getJSONObject(i);
                String itemLabel = jsonObject.getString("label");
                String enabled = jsonObject.getString("enabled");
                if (itemLabel.equals(label)) {
                    // The first entry with a matching label decides; entries that fail to parse
                    // are skipped.
                    return enabled.equals("01");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A label absent from the menu config counts as enabled.
        return true;
    }

    private void queryConfig() {
        Map params = Config.getParameters();
        params.put("type", "hql");
        params.put("ql", "SELECT value FROM config where name='controlb_config'");
        RequestManager.getInstance().mServiceStore.do_query(params).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        LogUtils.e("queryConfig", result);
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                if (jsonObject.getString("success").equals("true")) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("rows");
                                    // The pager is built only when the config row exists, so with
                                    // no row the bottom menu stays empty.
                                    if (jsonArray.length() > 0) {
                                        String value = jsonArray.getJSONObject(0).getString("value");
                                        valueObject = new JSONObject(value);
                                        // "场景控制" is appended after the other items, so it lands on
                                        // the last page.
                                        if ("01".equals(dev_type)
                                                && valueObject.getString("enable_status").equals("01")) {
                                            if (theme == 0) {
                                                bottomHomeBeans.add(getHomeBeanByLabelBottomRed("场景控制"));
                                            } else {
                                                bottomHomeBeans.add(getHomeBeanByLabelBottomBlue("场景控制"));
                                            }
                                        }
                                        initPager();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String error) {
                        Helper.dismisDialog();
                        LogUtils.e("queryConfig", error);
                    }
                }));
    }

    private void initPager() {
        // Six items per page rounded up, e.g. 13 items give ceil(13 / 6.0) = 3 pages, the last
        // holding one item.
        totalPage = (int) Math.ceil(bottomHomeBeans.size() * 1.0 / mPageSize);
        viewPagerList = new ArrayList<>();
        for (int page = 0; page < totalPage; page++) {
            final GridView gridView = (GridView) View.inflate(this, R.layout.item_main_forhomme, null);
            // Every adapter gets the full list plus its page index.
            BottomGridViewAdpter adpter = new BottomGridViewAdpter(this, bottomHomeBeans, page, mPageSize, dao);
            adapterList.add(adpter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only HomeBean items are dispatched by name; other items are ignored.
                    Object item = gridView.getItemAtPosition(position);
                    if (item != null && item instanceof HomeBean) {
                        String name = ((HomeBean) item).getName();
                        clickName(name);
                    }
                }
            });
            gridView.setAdapter(adpter);
            viewPagerList.add(gridView);
        }
        viewPager.setAdapter(new MyViewPagerAdapter(viewPagerList));
        //页码指示点
        ivPoints = new ImageView[totalPage];
        for (int i = 0; i < totalPage; i++) {
            ivPoints[i] = new ImageView(this);
            // Page 0 starts focused to match the pager's first page; onPageSelected moves the
            // focus afterwards.
            if (i == 0) {
                ivPoints[i].setImageResource(R.drawable.page_focuese);
            } else {
                ivPoints[i].setImageResource(R.drawable.page_unfocused);
            }
            ivPoints[i].setPadding(8, 8, 8, 8);
            // One point per page is appended to group, in page order.
            group.addView(ivPoints[i]);
        }
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < totalPage; i++) {
                    if (i == position) {
                        ivPoints[i].setImageResource(R.drawable.page_focuese);
                    } else {
                        ivPoints[i].setImageResource(R.drawable.page_unfocused);
                    }
                }
                bottomPagePosition = position;
            }
        });
    }

    @Override
    public void onDismiss() {
        // Every popup reference is cleared whenever any of them is dismissed.
        minePopWindow = null;
        exitPopWindow = null;
        stopPopWindow = null;
        minePopWindow = null;
        devicePopWindow = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without the extra, the previous sendFlag is kept instead of resetting to 0.
        if (intent.hasExtra("sendFlag")) {
            sendFlag = intent.getIntExtra("sendFlag", 0);
        }
    }

    private void initRecorder() {
        try {
            // Recording is used only when isUseRecord is "02". recordType "02" also binds the
            // player service and adds the mute entry to the "mine" menu.
            if (Config.meetingInfo.has("isUseRecord") && "02".equals(Config.meetingInfo.getString("isUseRecord"))) {
                if (Config.meetingInfo.has("recordType") && "02".equals(Config.meetingInfo.getString("recordType"))) {
                    bindVideoService();
                    showJingYin = true;
                }
                if ("01".equals(dev_type)) {
                    String lable;
                    // record_status "01" means a recording is running, so the host's entry offers
                    // to stop it and the recording indicator view is shown.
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
        // Asks every page adapter to rebind its views, for example after a chat message is stored
        // or when the screen resumes.
        for (int i = 0; i < adapterList.size(); i++) {
            adapterList.get(i).notifyDataSetChanged();
        }
    }

    private void updateMinServer() {
        // Redraws the "mine" grid only while its popup is showing.
        if (minePopWindow != null && minePopWindow.isShowIng()) {
            if (mineAdapter != null) {
                mineAdapter.notifyDataSetChanged();
            }
        }
    }

    private void checkIsNormal() {
        // Called from voiceHandler after a recorder reply. Success saves record_status '01' and
        // switches the UI to the recording state.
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
                // t of 0 means the vote countdown ended. Vote state and stored remaining time are
                // reset, the host closes the vote on the server and broadcasts it, and an attendee
                // stops the service and finishes this screen.
                if (t == 0) {
                    try {
                        Config.vote_statu = 0;
                        Config.durationMinute_sign = 0;
                        Config.durationSenconds_sign = 0;
                        if (ServiceUtils.isServiceWork(MainActivitySec.this, "svs.meeting.service.TimeIntentService")) {
                            stopService(new Intent(MainActivitySec.this, TimeIntentService.class));

                        }
                        if (Config.clientInfo.getString("dev_type").equals("01")) {
                            // Uses the entity set by startTimer. Its id is inserted into the
                            // update as it is.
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
                                                    // status '03' is set on the entity before it is
                                                    // serialized, so receivers get the closed status.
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
                    // The remaining time is split for replay to newcomers. For example, t of 125
                    // gives minutes 2 and seconds 5, formatted as "02:05". Only the Config values
                    // are kept.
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
            // The dialog cannot be cancelled, so only dismissDialog closes it.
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
            // action "start" or "stop" goes to all recorder terminals. Their "reply" and "quite"
            // answers come back as MSG_RECORD.
            String message = sender_name + "\\~^" + sender_id + "\\~^" + MsgType.MSG_RECORD + "\\~^" + json.toString() + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
            mqttManagerV3.send(message, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void stopThread() {
        try {
            if (voiceThread != null) {
                // Interrupting ends the sleep in VoiceThread without the timeout message. Setting
                // the field to null lets startVoice run again.
                voiceThread.interrupt();
                voiceThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateRecordStatus(final String status) {
        // status is "01" or "02" when called from this class. On success, the local meetingInfo
        // copy is updated, so initRecorder sees the same state on the next build.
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
                                // Only a successful update stops the recorder terminals and moves
                                // on to stopping the media recording.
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
                        // An error still ends the meeting, while a success ends it only when the
                        // answer is non-empty.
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
            // Forces mute without changing the "mine" label. The next showMine builds "已静音" from
            // audioEnable.
            audioEnable = false;
            playBinder.setVoiceEnable(audioEnable);
        }
    }

    private void showNotifi() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, a notification must name a channel, so the channel is created
            // before the notification refers to it.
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
        // Brings the app to the foreground before showing something triggered by an incoming
        // message.
        SystemHelper.setTopApp(MainActivitySec.this);

    }

    private boolean isEnable(String menuLabel) {
        // Unlike getEnableBottom, this treats a label missing from menuArray as disabled. Only a
        // null function config enables everything.
        if (Config.func_config == null) {
            return true;
        }
        for (int i = 0; i < menuArray.length(); i++) {
            try {
                JSONObject json = menuArray.getJSONObject(i);
                String label = json.getString("label");
                String enable = json.getString("enabled");
                // The first matching entry decides. "屏幕共享" also matches a config entry named
                // "同屏共享".
                if (menuLabel.equals(label) || ((menuLabel.equals("屏幕共享") && label.equals("同屏共享")))) {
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

    /**
     * Hook for permission outcomes. It does nothing here.
     */
    public void onRequestPermissionsResult(boolean isCameraGranted, int requestCode, List<String> perms) {

    }

    private void sendMsg() {
        try {
            MqttManagerV3 mqttManagerV3 = MqttManagerV3.getInstance();
            JSONObject json = new JSONObject();
            // Registration bind message carrying this device's address and MAC, sent as
            // MSG_TERMINAL_CONFIG.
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
        // On API 23+ without overlay permission, nothing happens and the user stays on this
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
        // Screen diagonal in inches. For example, 1920x1200 pixels at 224 dpi gives 8.57 and 5.36
        // inches per side and about 10.1 inches diagonally, which counts as a tablet.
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
            // The reply identifies this device by MAC and tid, so the assessing side can match
            // answers to devices.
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
        // A running TimeIntentService is left alone, and entity is not replaced. Otherwise the
        // vote's duration (60 s when votes is null) is passed as "time", and this screen becomes
        // the update listener.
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

    private void stopTimeService() {
        try {
            // Applies to attendees only: the countdown service is stopped and this screen
            // finishes. Hosts are not affected.
            if (Config.clientInfo.getString("dev_type").equals("02")) {
                if (ServiceUtils.isServiceWork(MainActivitySec.this, "svs.meeting.service.TimeIntentService")) {
                    stopService(new Intent(MainActivitySec.this, TimeIntentService.class));
                }
                finish();
            }
        } catch (Exception e) {

        }
    }

    private void updateVersion() {
        String updateConfig = Config.app_update;
        if (!TextUtils.isEmpty(updateConfig)) {
            AppUtils.getVersionCode(MainActivitySec.this);
            String versionName = AppUtils.getVersionName(MainActivitySec.this);
            com.alibaba.fastjson.JSONObject updateInfo = com.alibaba.fastjson.JSONObject.parseObject(updateConfig);
            String apkPath;
            // VERSION "ty" compares with ty_version and uses ty_path, and any other build uses the
            // zx keys. Any difference in version name, not only a newer one, offers the download.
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
                    showUpdateDialog();
                }
            }
        }
    }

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
                // The positive button's color is set in onShow, because the dialog's buttons exist
                // only once it is shown.
                dialog.getButton(dialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.actionbar_color));
            }
        });
        dialog.show();
    }

    private void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivitySec.this);
        builder.setTitle("软件版本更新");
        View v = LayoutInflater.from(MainActivitySec.this).inflate(R.layout.progress, null);
        mProgress = v.findViewById(R.id.progress);
        builder.setView(v);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel sets intercept. The download thread stops before its next read and posts
                // nothing further, so no install follows.
                intercept = true;
            }
        });
        updateDialog = builder.create();
        // Outside touches cannot close the dialog, so only cancel or a download error ends it
        // early.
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
        // A missing file, for example after a failed download, leaves nothing to install.
        if (!file.exists()) {
            return;
        }
        ApkUtils.installAPk(MainActivitySec.this, file);
    }
}
