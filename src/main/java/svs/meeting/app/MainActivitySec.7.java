package svs.meeting.app;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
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
import svs.meeting.adapter.MyViewPagerAdapter;
import svs.meeting.data.Config;
import svs.meeting.data.HomeBean;
import svs.meeting.data.MsgType;
import svs.meeting.db.DBDao;
import svs.meeting.service.MqttManagerV3;
import svs.meeting.service.TimeIntentService;
import svs.meeting.service.VoiceRecoderService;
import svs.meeting.util.Helper;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.RequestManagerForMedia;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.StringUtils;
import svs.meeting.util.ToastUtil;
import svs.meeting.widgets.CustomPopWindow;

/**
 * 控制主界面
 */
public class MainActivitySec extends BaseActivity implements View.OnClickListener,
        TimeIntentService.onUpdateListener, PopupWindow.OnDismissListener, EasyPermissions.PermissionCallbacks {

    public static MainActivitySec instance = null;

    //录音
    private RelativeLayout rl_record;
    private ImageView iv_record;
    //暂停结束会议
    private LinearLayout tv_pause;
    private LinearLayout tv_stop;

    //底部view
    private LinearLayout group;
    private ViewPager viewPager;
    private List<HomeBean> bottomHomeBeans;
    private JSONArray bottomMenuArray;
    /**
     * 总的页数
     */
    private int totalPage;
    private ImageView[] ivPoints;

    // 每页显示底部6个图标
    private int mPageSize = 6;

    private List<String> enableLasels = new ArrayList<>();

    // 0：红色主题 1：蓝色主题
    private int theme = 0;

    private int bottomPagePosition = 0;

    private List<View> viewPagerList;

    private List<BottomGridViewAdpter> adapterList = new ArrayList<>();

    private String isleader;

    private JSONObject valueObject;

    private String endFlag;

    private CustomPopWindow popWindow;
    private CustomPopWindow stopPopWindow;
    private CustomPopWindow devicePopWindow;

    private void showPop() {


        View contentView;

        contentView = LayoutInflater.from(this).inflate(R.layout.pop_done, null);

        handleLogic(contentView);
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

    private CustomPopWindow exitPopWindow;
    private CustomPopWindow minePopWindow;

    @Override
    public void onBackPressed() {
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
        enableLasels.add("申请同屏");
        enableLasels.add("同屏共享");
        enableLasels.add("视频播放");
        enableLasels.add("申请发言");
        enableLasels.add("申请离开");
        enableLasels.add("公共白板");
        enableLasels.add("外部视频");
        enableLasels.add("投票表决");
        enableLasels.add("签到");
        enableLasels.add("屏幕共享");
    }

    public void clearDisable() {
        enableLasels.clear();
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
                                        if (dev_type.equals("01")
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


    private VoiceThread voiceThread = null;

    class VoiceThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                // Posts what=0 ten times at 500 ms intervals, then what=1, about five seconds in
                // all.
                for (int i = 0; i < 10; i++) {
                    voiceHander.sendEmptyMessage(0);
                    sleep(500);
                }
                voiceHander.sendEmptyMessage(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }
    }

    private ServiceConnection voiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            playBinder = (VoiceRecoderService.PlayBinder) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {


        }
    };

    @Override
    public void onDismiss() {
        // Every popup reference is cleared whenever any of them is dismissed.
        minePopWindow = null;
        exitPopWindow = null;
        stopPopWindow = null;
        minePopWindow = null;
        devicePopWindow = null;
    }

    private DBDao dao;
    private int sendFlag = 0;
    private String dev_type;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without the extra, the previous sendFlag is kept instead of resetting to 0.
        if (intent.hasExtra("sendFlag")) {
            sendFlag = intent.getIntExtra("sendFlag", 0);
        }
    }


}
