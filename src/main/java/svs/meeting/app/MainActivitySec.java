package svs.meeting.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

import svs.meeting.activity.BaseActivity;
import svs.meeting.activity.SuspendActivity;
import svs.meeting.adapter.BottomGridViewAdpter;
import svs.meeting.adapter.CenterAdapter;
import svs.meeting.adapter.CenterGridViewAdpter;
import svs.meeting.adapter.DeviceControllAdapter;
import svs.meeting.adapter.MineGridViewAdpter;
import svs.meeting.data.Config;
import svs.meeting.data.HomeBean;
import svs.meeting.data.SceneControlBean;
import svs.meeting.db.DBDao;
import svs.meeting.db.DBDaoImpl;
import svs.meeting.service.LocalService;
import svs.meeting.service.MessageProcessor;
import svs.meeting.service.TimeIntentService;
import svs.meeting.service.VoiceRecoderService;
import svs.meeting.update.StorageUtils;
import svs.meeting.util.DBUtil;
import svs.meeting.util.Helper;
import svs.meeting.util.LogUtils;
import svs.meeting.util.ToastUtil;
import svs.meeting.widgets.CustomPopWindow;
import svs.meeting.widgets.TipsDialogFragment;

public class MainActivitySec extends BaseActivity implements EasyPermissions.PermissionCallbacks, View.OnClickListener, PopupWindow.OnDismissListener, TimeIntentService.onUpdateListener {

    private static final int DOWN_UPDATE = 1;
    private static final int DOWN_OVER = 2;
    private static final int DOWN_ERROR = 3;
    public static final int REQUEST_MEDIA_PROJECTION = 1002;
    public static MainActivitySec instance;
    public static int mResultCode;
    public static Intent mResultIntent;
    private LinearLayout container;
    private TextView tvTitle, tvTitle2;

    private GridView grid_center;

    private ViewPager viewPager;
    private LinearLayout group;
    private TextView tvInfo;
    private LinearLayout tv_pause, tv_stop, tv_exit;
    private TextView tv_pp;
    private TextView tv_enter;
    private LinearLayout show_title_linear;
    private TextView show_text;
    private RelativeLayout rl_record;
    private ImageView iv_record;
    private CenterAdapter centerAdapter;
    private List<View> viewPagerList;
    private List<HomeBean> centerMenu = new ArrayList<>();
    private List<HomeBean> mineMenu = new ArrayList<>();
    private DeviceControllAdapter deviceAdapter;
    private MineGridViewAdpter mineAdapter;
    private CustomPopWindow popWindow, exitPopWindow, minePopWindow, devicePopWindow, stopPopWindow;
    private int spanCountCenter = 4;
    private int mPageSize = 6;
    private String dev_type, isleader, seat_no, uname, meeting_id, liveUrl, meetingPause, endFlag, mVoteId, auto_complete = "false";
    private JSONArray menuArray, bottomMenuArray;
    private BaseActivity.LocalReceiver myReceiver = null;
    private String lastMsg = null;
    private CompositeDisposable mCompositeDisposable;//RxJava用来处理取消订阅
    private int sendFlag, shareFlag;
    private JSONObject valueObject, voteObject, mVoteObject1;
    private long lastTime = 0;
    private boolean isShow = true;
    boolean isSend = true;
    private List<SceneControlBean> controlBeans = new ArrayList<>();
    private DBDao dao;

    private String[] center_01 = {"会议资料", "屏幕共享", "电子白板", "视频播放"};
    private String[] center_isleader = {"会议资料", "屏幕共享", "电子白板", "视频播放"};
    private String[] center_02 = {"会议资料", "申请同屏", "电子白板", "视频播放"};
    private String[] bottom_01 = {"我的", "签到", "投票表决", "会议议程", "公共白板", "即时交流", "桌牌显示", "外部视频", "人员布局"};

    private String[] bottom_isleader = {"我的", "会议议程", "公共白板", "即时交流", "外部视频", "计算器", "桌牌显示", "呼叫服务", "人员布局", "离开"};

    private String[] bottom_02 = {"我的", "会议议程", "即时交流", "外部视频", "计算器", "桌牌显示", "呼叫服务", "人员布局", "申请发言", "申请离开"};
    private String[] mine_01 = {"个人资料", "会议笔记", "计算器", "呼叫服务", "注销"};
    private String[] mine_02 = {"个人资料", "会议笔记", "注销"};
    private ProgressDialog progressDialog;
    private String userLabel;
    private String apkUrl;//APK下载地址
    private ImageView[] ivPoints;//小圆点图片的集合
    private int totalPage;  //总的页数
    private List<String> enableLasels = new ArrayList<>();
    private ImageView ivBg;

    private int theme = 0;
    private int bottomPagePosition = 0;
    private GridView gvdevice;
    private List<HomeBean> bottomHomeBeans;
    private List<BottomGridViewAdpter> adapterList = new ArrayList();
    private boolean showJingYin = false;//是否显示静音的弹框
    private boolean isNormal = false;
    private VoiceThread voiceThread = null;
    private boolean audioEnable = true;
    TipsDialogFragment authorizationMessage = null;

    private VoiceRecoderService.PlayBinder playBinder;
    private ProgressBar mProgress;
    private int progress;
    private Thread downLoadThread;
    private boolean intercept = false;
    private String saveFileName = null;
    private AlertDialog updateDialog = null;
    private boolean isShow2 = true;

    class VoiceThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                int count = 0;
                while (count < 10) {
                    voiceHander.sendEmptyMessage(0);
                    sleep(500);
                    count++;
                }
                voiceHander.sendEmptyMessage(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private VoteBallotEntity entity;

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
    private Handler voiceHander = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            int what = msg.what;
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
                mProgress.setProgress(progress);
            }
        }
    };

    // 下载APK到缓存目录
    private Runnable mdownApkRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
                conn.connect();
                int length = conn.getContentLength();
                InputStream is = conn.getInputStream();
                File cacheDir = StorageUtils.getCacheDirectory(MainActivitySec.this);
                String fileName = apkUrl.substring(apkUrl.lastIndexOf("/") + 1, apkUrl.length());
                File apkFile = new File(cacheDir, fileName);
                saveFileName = apkFile.getAbsolutePath();
                FileOutputStream fos = new FileOutputStream(apkFile);
                byte[] buf = new byte[10240];
                int count = 0;
                while (!intercept) {
                    int numread = is.read(buf);
                    count += numread;
                    progress = (int) ((float) count / length * 100.0F);
                    mHandler.sendEmptyMessage(DOWN_UPDATE);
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
        initView();
        setBackgroundImg();
        setTitle();
        getRole();
        initMenuObject();
        initCenterMenu();
        initBottomMenu();
        if (getIntent().hasExtra("sendFlag")) {
            sendFlag = getIntent().getIntExtra("sendFlag", 0);
        }
        if (!TextUtils.isEmpty(meetingPause) && dev_type.equals("02") && meetingPause.equals("01")) {
            Bundle bundle = new Bundle();
            bundle.putString("text", "会议暂停...");
            Helper.switchActivity(this, SuspendActivity.class, bundle);
        }
        DBUtil.putConfigVariable("local", "server", Config.LOCAL_HOST);
        DBUtil.putConfigVariable("local", "port", "1883");
        DBUtil.putConfigVariable("local", "user", "sytem");
        DBUtil.putConfigVariable("local", "password", "<MQTT_PASSWORD>");
        DBUtil.putConfigVariable("local", "mobile", Config.CLIENT_IP);

        LogUtils.e("init-------------2222-------------------" + Config.CLIENT_IP);

        bindService(new Intent(this, LocalService.class), Config.connection, BIND_AUTO_CREATE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LocalService.ACTION);
        myReceiver = new BaseActivity.LocalReceiver();
        registerReceiver(myReceiver, intentFilter);
        MessageProcessor.getInstance().updateChatlogs();
        instance = this;
        initRxbus();
        if (!getEnableBottom("返回桌面")) {
            tv_exit.setVisibility(View.GONE);
        } else {
            tv_exit.setVisibility(View.VISIBLE);
        }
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
        tv_exit.setOnClickListener(this);
        tv_pause.setOnClickListener(this);
        tv_stop.setOnClickListener(this);
        tv_enter.setOnClickListener(this);
        rl_record.setOnClickListener(this);
        iv_record.setOnClickListener(this);
        dao = new DBDaoImpl(this);
    }

    private void setBackgroundImg() {
        String image_url = null;
        try {
            image_url = Config.WEB_URL + "/" + Config.meetingInfo.getString("logo");
            Glide.with(this).load(image_url).into(ivBg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setTitle() {
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                container.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                LinearLayout.LayoutParams pa = (LinearLayout.LayoutParams) tvTitle.getLayoutParams();
                LinearLayout.LayoutParams pa2 = (LinearLayout.LayoutParams) tvTitle2.getLayoutParams();
                try {
                    Config.meetingInfo.getString("font");
                    int size = Config.meetingInfo.getInt("size");
                    int content_size = Config.meetingInfo.getInt("content_size");

                    String color = Config.meetingInfo.getString("color");
                    String content_color = Config.meetingInfo.getString("content_color");
                    String name = Config.meetingInfo.getString("name");
                    tvTitle.setText(name);
                    tvTitle.setTextSize(Helper.Px2Dp(MainActivitySec.this, size));

                    String content = Config.meetingInfo.getString("content");
                    tvTitle2.setText(content);
                    tvTitle2.setTextSize(Helper.Px2Dp(MainActivitySec.this, content_size));

                    if (!TextUtils.isEmpty(color)) {//判空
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
            dev_type = Config.clientInfo.getString("dev_type");
            isleader = Config.clientInfo.getString("isleader");
            seat_no = Config.clientInfo.getString("tid");
            meeting_id = Config.meetingInfo.getString("id");
            uname = Config.clientInfo.getString("display_name");
            if (isPad()) {
                tvInfo.setText(seat_no + (dev_type.equals("01") ? "(主持端)" : "(参会端)") + uname);
            } else {
                tvInfo.setText((dev_type.equals("01") ? "主持端" : "参会端") + "\n" + seat_no + "(" + uname + ")");
            }
            String isLEader = Config.clientInfo.getString("isleader");
            if (!TextUtils.isEmpty(isLEader) && isLEader.equals("01")) {

                tvInfo.setText(seat_no + "( 主席端 )" + uname);
            }
            meetingPause = Config.meetingInfo.getString("pause");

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


        if (func_config == null) return;

        try {
            if (dev_type.equals("01"))
                object = func_config.getJSONObject("func_01");
            if (dev_type.equals("02"))
                object = func_config.getJSONObject("func_02");
            if (isleader.equals("01"))
                object = func_config.getJSONObject("func_05");

            JSONArray array01 = object.getJSONArray("btns01");
            JSONArray array02 = object.getJSONArray("btns02");
            JSONArray array05 = object.getJSONArray("btns05");

            for (int i = 0; array01 != null && i < array01.length(); i++) {

                menuArray.put(array01.get(i));
            }

            for (int i = 0; array02 != null && i < array02.length(); i++) {

                menuArray.put(array02.get(i));
            }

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

        centerMenu.clear();
        String[] center = null;
        if ("01".equals(dev_type)) {
            center = center_01;
        } else if ("01".equals(isleader)) {
            center = center_isleader;
        } else {
            center = center_02;
        }
        for (int i = 0; center != null && i < center.length; i++) {
            String title = center[i];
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
        grid_center.setNumColumns(centerMenu.size());
        grid_center.setAdapter(centerAdapter);

        grid_center.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clickName(centerMenu.get(position).getName());
            }
        });
    }
}
