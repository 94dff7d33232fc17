/*
 * Plays a shared meeting video full screen and keeps the other meeting devices in step with it
 * over MQTT. onCreate reads intent extras and global Config state, starts looping playback, and
 * registers player callbacks that turn local pause, resume and seek into STATUS_CHANGE or POSITION
 * messages. initRxBus feeds incoming bus events to handleMsg, which applies remote commands to the
 * player. Outgoing commands go through query_Metting or query_MettingStart, which fetch the
 * recipient devices from the server and send to each one's IP except this device's own tid.
 * onDestroy uses isStopEd to decide between handing playback to FloatPointService and clearing the
 * global share flags.
 */
package svs.meeting.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.cache.CacheFactory;
import com.shuyu.gsyvideoplayer.cache.ProxyCacheManager;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.player.IjkPlayerManager;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.app.MainActivitySec;
import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.EventEntity;
import svs.meeting.data.MettingDeviceBean;
import svs.meeting.data.MsgType;
import svs.meeting.player.MyPlayer;
import svs.meeting.service.FloatPointService;
import svs.meeting.service.MqttManagerV3;
import svs.meeting.util.DisplayHelper;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.RxBus;
import svs.meeting.util.ServiceUtils;
import svs.meeting.util.StringUtils;
import svs.meeting.util.ToastUtil;
import svs.meeting.util.ToastUtil2;
import svs.meeting.widgets.CustomPopWindow;
import svs.meeting.widgets.TipsDialogFragment;

/**
 *播放视频的activity界面共享
 */
public class PlayVideoActivity extends BaseActivity implements MyPlayer.SeekUpdateListener,View.OnClickListener {

    /**
     * Every local callback and every incoming remote command acts on this player view.
     */
    private MyPlayer videoPlayer;//控件对象
    /**
     * controller comes from the "controller" extra and, together with devType "01", decides
     * whether local pause, resume and seek are broadcast. isPlayer comes from the "isPlayer"
     * extra; when it is true the device sends START on open, answers START_CONN with its position
     * and sends FORCESTOP when the share is ended.
     */
    private boolean controller,isPlayer;
    /**
     * playUrl is what the player and the float service open; filePath and userLabel travel inside
     * the START and START_CONN payloads so receivers know which file is playing.
     */
    private String filePath,userLabel,playUrl;//视频文件路径
    /**
     * True once the share is being ended, either by a confirmed exit or by a received STOP or
     * FORCESTOP. onDestroy reads it: false hands playback to the floating window, true clears
     * Config.isVideoThrow and Config.isPlayer.
     */
    private boolean isStopEd=false;//是否点击完成
    /**
     * When the intent sets it, onCreate skips startSend so a reopened share does not restart
     * everyone. onDestroy sets it to true before the state is passed to FloatPointService.
     */
    private boolean isResume=false;//事件直接回显
    /**
     * Suppresses one pauseSend in onClickStop, then resets to false. Exit paths set it so the
     * pause caused by leaving is not broadcast as a user pause.
     */
    private boolean isStopPause=false;

    private TextView tvExit;//右上角退出布局
    /**
     * isFromUser and isRecive together gate the broadcast in seekToTime. Only a seek that
     * setFromuser marked as user-driven, and that isRecive did not mark as remote, is sent.
     * seekToTime resets both after every call.
     */
    private boolean isFromUser=true;
    private boolean isRecive=false;
    /**
     * Holds the meeting's "shareOpen" value. "02" (together with the other checks) hides the exit
     * label and makes back do nothing for plain receivers.
     */
    private String shareOpen;//分享权限
    /**
     * 0 selects redTheme, 1 selects blueTheme; initTheme sets it.
     */
    private int theme;//皮肤样式
    /**
     * contentView is inflated once by createPop and reused by every showPop call; popWindow holds
     * the most recently shown window so the return button can dismiss it.
     */
    private View contentView;
    private CustomPopWindow popWindow;
    /**
     * Used by handleMsg to drop a message whose text equals the previous one when it arrives
     * within 1000 ms.
     */
    private String lastMsg = null;
    private long lastTime = 0;
    /**
     * devType "01" is the host in this code's branches. shareType selects which device query is
     * used when sending.
     */
    private String  meetIngId,devType,shareType;//会议id,设备类型,共享的类型
    /**
     * Reassigned on each send. For a shareType other than "02", "03" or "04", it keeps the query
     * from the previous call, or null on the first.
     */
    private String sql;
    private CompositeDisposable mCompositeDisposable;//Rxbus事件
    /**
     * Pacing state for more than 100 recipients: step is the batch size, count is the next batch
     * number (1-based) and deep is the number of batches still to send. The timer task copies
     * count and deep when it is created.
     */
    private int step,count,deep;
    /**
     * Buttons from the layout, wired to onClick for direct player control.
     */
    Button btn_start,btn_pause,btn_seek,btn_getposition;
    /**
     * Set at the end of onCreate so other components can reach the live activity.
     */
    public static PlayVideoActivity instance = null;
    /**
     * Runs on the main thread so the progress toasts can be shown from the request callbacks and
     * timer threads. what 1 shows "publishing", 3 shows "publishing (num/Allnum)", 2 cancels the
     * toast, and any other value does nothing.
     */
    Handler handle = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    ToastUtil2.showSingletonLayout("视频共享发布中...");
                    break;
                case 2:
                    ToastUtil2.cancel();
                    break;
                case 3:
                    // num is the 1-based row index and Allnum is the total row count, so the 3rd
                    // of 250 devices shows "(3/250)".
                    Bundle data = msg.getData();
                    int num = data.getInt("num");
                    int Allnum = data.getInt("Allnum");
                    ToastUtil2.showSingletonLayout("视频共享发布中("+num+"/"+Allnum+")...");
                    break;
            }

        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Flags globally that a video share is active; the end-of-share paths reset it to 0.
        Config.isVideoThrow = 1;
        // The flags must be set before setContentView so the window opens without a status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must run before setContentView so the chosen theme applies to the inflated layout.
        initTheme();
        setContentView(R.layout.activity_play_video);//主页面

        // Both factories are set before setUp and startPlayLogic so the player created for this
        // video uses IJK decoding and the proxy cache.
        PlayerFactory.setPlayManager(IjkPlayerManager.class);//IJK解码模式
        CacheFactory.setCacheManager(ProxyCacheManager.class);//代理缓存模式
        videoPlayer =  findViewById(R.id.video);//初始化控件
        btn_start = findViewById(R.id.btn_start);
        btn_pause = findViewById(R.id.btn_pause);
        btn_seek = findViewById(R.id.btn_seek);
        btn_getposition = findViewById(R.id.btn_getposition);
        btn_pause.setOnClickListener(this);
        btn_start.setOnClickListener(this);
        btn_seek.setOnClickListener(this);
        btn_getposition.setOnClickListener(this);

        tvExit = findViewById(R.id.tv_exit);
        // userLabel has not been read from the intent yet; the label is set again once the extras
        // are loaded.
        tvExit.setText(userLabel);//名字
        shareOpen = null;
            // A missing key throws JSONException and skips the rest of the block. For example,
            // without "shareOpen" the fields meetIngId, devType, shareType and isPlayer keep their
            // defaults.
            try {
                shareOpen = Config.meetingInfo.getString("shareOpen");
                meetIngId = Config.meetingId+"";
                devType = Config.clientInfo.getString("dev_type");//拿到接收者设备类型
                shareType = Config.playType;
                if (getIntent().hasExtra("isPlayer")){
                    isPlayer = getIntent().getBooleanExtra("isPlayer",false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The exit label is hidden only for a locked share on a receiver that is neither host
            // nor player, with shareType other than "10". Example: shareOpen "02", devType "02",
            // isPlayer false and shareType "04" hides it; the same case with devType "01" shows
            // it.
            if ("02".equals(shareOpen) && !"01".equals(devType) && !isPlayer && !"10".equals(shareType)){
                tvExit.setVisibility(View.GONE);
            }else {
                tvExit.setVisibility(View.VISIBLE);
            }

        // All five extras are read only when playUrl is present; otherwise controller and isResume
        // stay false and the strings stay null.
        if (getIntent().hasExtra("playUrl")){
            playUrl = getIntent().getStringExtra("playUrl");
            userLabel = getIntent().getStringExtra("userLabel");
            filePath = getIntent().getStringExtra("filePath");//视频地址
            controller= getIntent().getBooleanExtra("controller",false);
            isResume= getIntent().getBooleanExtra("isResume",false);
        }

        tvExit.setText(userLabel);
        tvExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        videoPlayer.setUp(playUrl, true, userLabel);//设置播放地址与标题
        // The player's own back button follows the same host, player and receiver rules as the
        // system back key.
        videoPlayer.getBackButton().setOnClickListener(view -> onBackPressed());
        // The fullscreen button is hidden because the activity already runs full screen. Looping
        // means the end of the video restarts it, so onAutoComplete has nothing to do.
        videoPlayer.getFullscreenButton().setVisibility(View.GONE);
        videoPlayer.setLooping(true);
        videoPlayer.startPlayLogic();//开始播放
        videoPlayer.setSeekUpdateListener(PlayVideoActivity.this);//设置拖动监听
        // Only onPrepared, onClickStop, onClickResume and onTouchScreenSeekPosition have bodies;
        // every other callback is a no-op.
        videoPlayer.setVideoAllCallBack(new VideoAllCallBack() {
            @Override
            public void onPrepared(String url, Object... objects) {

                // After a 500 ms delay on a worker thread, each non-player device sends
                // START_CONN. The player answers through handleMsg and sendPosition with its
                // current position, and handleMsg's START branch then seeks this device to that
                // position.
                Thread t = new Thread(new Runnable() {//发送通道链接的指令
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                            if (!isPlayer){
                                sendConn();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
                t.start();
            }

            @Override
            public void onClickStartIcon(String url, Object... objects) {

            }

            @Override
            public void onClickStartError(String url, Object... objects) {

            }

            @Override
            public void onClickStop(String url, Object... objects) {
                // Broadcasts PAUSE only from a controller or the host, and only when isStopPause
                // is not set. Resetting the flag afterwards means one exit-time suppression does
                // not block later user pauses.
                if ((controller || devType.equals("01")) && !isStopPause){
                    pauseSend();
                }
                isStopPause = false;
            }

            @Override
            public void onClickStopFullscreen(String url, Object... objects) {

            }

            @Override
            public void onClickResume(String url, Object... objects) {
                // The same controller or host gate as the pause, so resuming sends PLAY to every
                // recipient.
                if (controller || devType.equals("01")){
                    playSend();
                }
            }

            @Override
            public void onClickResumeFullscreen(String url, Object... objects) {

            }

            @Override
            public void onClickSeekbar(String url, Object... objects) {

            }

            @Override
            public void onClickSeekbarFullscreen(String url, Object... objects) {

            }

            @Override
            public void onAutoComplete(String url, Object... objects) {

            }

            @Override
            public void onEnterFullscreen(String url, Object... objects) {

            }

            @Override
            public void onQuitFullscreen(String url, Object... objects) {

            }

            @Override
            public void onQuitSmallWidget(String url, Object... objects) {

            }

            @Override
            public void onEnterSmallWidget(String url, Object... objects) {

            }

            @Override
            public void onTouchScreenSeekVolume(String url, Object... objects) {

            }

            @Override
            public void onTouchScreenSeekPosition(String url, Object... objects) {
                // A touch-drag on the screen reports its result here. The current position in
                // milliseconds is sent, and seekSend turns it into seconds.
                if (controller || devType.equals("01")){
                    int currentPositionWhenPlaying = videoPlayer.getCurrentPositionWhenPlaying();
                    seekSend(currentPositionWhenPlaying);
                }
            }

            @Override
            public void onTouchScreenSeekLight(String url, Object... objects) {

            }

            @Override
            public void onPlayError(String url, Object... objects) {

            }

            @Override
            public void onClickStartThumb(String url, Object... objects) {

            }

            @Override
            public void onClickBlank(String url, Object... objects) {

            }

            @Override
            public void onClickBlankFullscreen(String url, Object... objects) {

            }
        });

        // initRxBus is subscribed before START is sent so this device can receive START_CONN
        // requests as soon as receivers join. createPop prepares contentView for showPop.
        initRxBus();//初始化Rxbus
        createPop();//创建pop
        // Only the player sends START, and only on a first open; a reopen with isResume set, such
        // as from the floating window, does not announce the video again.
        if (isPlayer && !isResume){
            startSend();//发送播放指令
        }

        // Copies the share state into Config so code outside this activity can read what is
        // playing and who owns it.
        Config.userLabel = userLabel;
        Config.playType = shareType;
        Config.filePath = filePath;
        // Config.isPlayer mirrors the boolean as 1 or 0.
        if (isPlayer) Config.isPlayer = 1; else Config.isPlayer = 0;

        instance = this;
        if (MainActivitySec.instance != null) MainActivitySec.instance.jingyin(); // null when the meeting screen is MainActivity
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback pauses and resumes with the activity's visibility.
        videoPlayer.onVideoPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoPlayer.onVideoResume();
        // The floating window is stopped on return because this activity is showing the video
        // again.
        if (ServiceUtils.isServiceWork(this, "svs.meeting.service.FloatPointService")){//销毁服务
            stopService(new Intent(this, FloatPointService.class));
        }
    }

    @Override
    protected void onDestroy() {
        /**
         * 发送销毁通道指令
         * */
        boolean needConn = false;
        try {
            // Only devices that are neither leader ("isleader" "01") nor host (dev_type "01")
            // report leaving. If either key is missing, the catch sends the report anyway.
            needConn = !Config.clientInfo.getString("isleader").equals("01") && !Config.clientInfo.getString("dev_type").equals("01");
        } catch (JSONException e) {
            e.printStackTrace();
            needConn = true;
        }

        if (needConn){//发送离开指令
            // Sends action "02" with the common request parameters; the reply is only logged
            // either way.
            Map map = Config.getParameters();
            map.put("action", "02");
            RequestManager.getInstance().mServiceStore.video_conn_handle(map)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String result) {
                            LogUtils.i("video_conn_handle", result);
                        }

                        @Override
                        public void onError(String errorMsg) {
                            LogUtils.e("video_conn_handle onError", errorMsg);
                        }
                    }));
        }

        // A share that was not ended keeps playing in a floating window. isResume is set first so
        // the service receives isResume true.
        if (!isStopEd){
            isResume = true;//返回不是销毁指令,事件继续
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Android M on, drawing an overlay needs the user's permission. Without it
                // the settings screen is opened and no float service is started on this exit.
                if (!Settings.canDrawOverlays(this)) {
                    ToastUtil.showSingletonShort("同屏,视频点播等需要取得权限以使用悬浮窗,否则无法正常运行");
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:svs.meeting.app")),1);
                } else {
                    startFloatService();
                }
            } else {
                startFloatService();
            }
        }else {//点了完成,发送销毁指令
            // The share has ended, so both global flags are cleared.
            Config.isVideoThrow = 0;
            Config.isPlayer = 0;
        }
        // Callbacks are detached before the player is released so the pause fired by teardown
        // cannot run pauseSend.
        videoPlayer.setVideoAllCallBack(null);//清空监听器
        // Only the player's own ending broadcasts FORCESTOP. A receiver that ends because it got
        // FORCESTOP does not send it back.
        if (isPlayer && isStopEd){
            stopSend();
        }
        isStopPause = true;
        // Releases every GSY player instance, including this one.
        GSYVideoManager.releaseAllVideos();//销毁播放器
        if (mCompositeDisposable != null) {//移除rxbus
            // Stops RxBus delivery so handleMsg is not called on a destroyed activity.
            mCompositeDisposable.clear();
        }
        super.onDestroy();
    }

    /**
     * Lets other components end the share. Setting isStopEd before finish makes onDestroy clear
     * the flags instead of starting the floating window.
     */
    public void toFinish(){
        isStopEd = true;
        finish();
    }

    @Override
    public void onBackPressed() {
        // The host gets the three-choice popup. On other devices, a locked share on a plain
        // receiver ignores back, the player must confirm, and any other receiver simply leaves
        // while the share keeps running.
        if (devType.equals("01")){//主持人点击关闭音画同步弹出框
            showPop();
        }else {
            if ("02".equals(shareOpen) && !isPlayer && !"10".equals(shareType)){
                return;
            }
            if (isPlayer){//点播人点击关闭,弹出提示框
                showTipsView("确定退出吗？");
            }else {//接收人点击,直接返回
                // isStopEd stays false, so onDestroy moves playback to the floating window.
                finish();
                isStopEd = false;
            }
        }
    }

    @Override
    public void pause() {
    }

    @Override
    public void seekToTime(long time) {//拖拽完成回调
            Log.i("status","拖动完成"+time);
            if (controller || devType.equals("01")){
                if (!isRecive && isFromUser)
                seekSend(time);
            }
            // Both flags are cleared after every call, so the next broadcast needs a fresh
            // setFromuser.
            isRecive = false;
            isFromUser = false;
    }

    @Override
    public void setFromuser(boolean isfromuser) {
        // The argument is ignored; any call marks the next seek as user-driven.
        isFromUser = true;
    }

    @Override
    public void onClick(View v) {
        // btn_start has no case here, so clicking it does nothing.
        switch (v.getId()){
            case R.id.btn_pause:
                videoPlayer.pause();
                break;
            case R.id.btn_seek:
                // Seeks to 1 ms instead of 0, matching the STOP handling in handleMsg.
                videoPlayer.seekTo(1);
                break;
            case R.id.btn_getposition:
                videoPlayer.getCurrentPositionWhenPlaying();
                break;
        }
    }

    /**
     * 初始化收取消息
     * */
    private void initRxBus(){
        // All bus events are observed on the main thread because handleMsg drives the player view.
        // The disposable is kept so onDestroy can clear it.
        mCompositeDisposable = new CompositeDisposable();
        Disposable disposable = RxBus.getInstance().toObservable()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object s){
                        handleMsg(s);
                    }
                });
        mCompositeDisposable.add(disposable);

    }

    /**
     * 请求指令
     * */
    private void startSend(){
        try {
            // START carries the file, title and share type. It is dispatched through
            // query_MettingStart, whose recipient query can differ from the one used for later
            // commands.
            Log.e("einfo","startSend");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action","START");
            jsonObject.put("filePath",filePath);
            jsonObject.put("userLabel",userLabel);
            jsonObject.put("playType",shareType);
            query_MettingStart(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     *暂停指令发送
     * */
    private void pauseSend(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "STATUS_CHANGE");
            jsonObject.put("detail", "PAUSE");
            // With org.json, putting null removes the key, so "version" is absent from the sent
            // JSON; the same holds in seekSend, stopSend and playSend.
            jsonObject.put("version", null);
            query_Metting(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 拖拽指令发送
     * */
    public void seekSend(long time){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "POSITION");
            // Negative times are clamped to 0, and integer division turns milliseconds into whole
            // seconds. For example, 12345 ms is sent as 12, and receivers seek to 12000 ms (a 0
            // becomes 1 ms on their side).
            if (time <= 0)time = 0;
            jsonObject.put("detail",(time / 1000));
            jsonObject.put("version", null);
            query_Metting(jsonObject);
            Log.e("cishu","屏幕拖动:"+jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 强制停止指令发送
     * */
    public void stopSend(){
        try {
            JSONObject jsonObject = new JSONObject();
            // Receivers handle FORCESTOP by marking the share ended and finishing.
            jsonObject.put("action", "FORCESTOP");
            jsonObject.put("detail", "");
            jsonObject.put("version", null);//版本号
            query_Metting(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 播放指令发送
     * */
    public void playSend(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "STATUS_CHANGE");
            // Receivers call videoPlayer.start() on PLAY.
            jsonObject.put("detail", "PLAY");
            jsonObject.put("version", null);
            query_Metting(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过接口获取参会人员,发送消息
     * */
    private void query_Metting(JSONObject jsonObject){
        // Recipients are the meeting's enabled devices, ordered by tid. "03" and "04" use the same
        // filter (device types 01, 02 and 04), while "02" takes types 01 and 02 plus leaders.
        if (shareType.equals("04")){
            sql = "select * from meeting_devices where meeting_id="+ meetIngId + " and (dev_type='01' or dev_type='02' or dev_type='04') and enabled='01' order by tid asc";
        }else if (shareType.equals("03")){
            sql = "select * from meeting_devices where meeting_id="+ meetIngId + " and (dev_type='01' or dev_type='02' or dev_type='04') and enabled='01' order by tid asc";
        }else if (shareType.equals("02")){
            sql = "select * from meeting_devices where meeting_id="+ meetIngId + " and (dev_type='01' or dev_type='02' or isleader = '01' ) and enabled='01' order by tid asc";
        }

        // The query goes in the "ql" parameter together with the common request parameters.
        Map map = Config.getParameters();
        map.put("ql", sql);
        RequestManager.getInstance().mServiceStore.do_query(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            Gson gson = new Gson();
                            MettingDeviceBean bean = gson.fromJson(result,MettingDeviceBean.class);
                            // Nothing is sent when the server reports failure, and request errors
                            // are ignored by the empty onError.
                            if (bean.getSuccess()){
                                final List<MettingDeviceBean.RowsBean> rows = bean.getRows();//拿所有者设备
                                DisplayHelper.getScreenHeight(getApplicationContext());
                                DisplayHelper.getScreenWidth(getApplicationContext());
                                final MqttManagerV3 instance = MqttManagerV3.getInstance();
                                // A null row list falls through to a single send with an empty
                                // address, which uses the same message format.
                                if (rows!=null){

                                    Message msg = new Message();
                                    msg.what = 1;
                                    handle.sendMessage(msg);
                                    // Up to 100 recipients are sent to in one pass on the main
                                    // thread. Larger lists are paced through a Timer.
                                    if (rows.size() <=100){
                                        for (int i=0;i<rows.size();i++){//发送mqtt消息
                                            // Skips the row whose tid equals this device's own, so
                                            // the sender does not receive its own command.
                                            if (!rows.get(i).getTid().equals(Config.clientInfo.getString("tid"))){//排除自己
                                                jsonObject.put("pid", Config.PID);
                                                String msgBody = jsonObject.toString();
                                                String tid = Config.clientInfo.getString("tid");//构造消息组
                                                // Fields are joined by the literal separator \~^ in
                                                // this order: display name, tid, MSG_VIDEO_THROW,
                                                // JSON body, send time in milliseconds and this
                                                // client's IP. sendConn, sendPosition and
                                                // query_MettingStart build the same layout.
                                                String strMsg = Config.clientInfo.getString("display_name") + "\\~^" + tid + "\\~^" + MsgType.MSG_VIDEO_THROW
                                                        + "\\~^" + msgBody + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
                                                Log.e("einfo","strMsg ="+strMsg +" ip"+rows.get(i).getIp_addr());
                                                instance.send(strMsg,rows.get(i).getIp_addr());
                                                Message msg2 = new Message();
                                                msg2.what = 4;
                                                handle.sendMessage(msg2);
                                            }

                                        }
                                        Message msg2 = new Message();
                                        msg2.what = 2;
                                        handle.sendMessage(msg2);
                                    }else {
                                        // With step 1, each batch is one row. For 250 rows, deep
                                        // starts at 250; row 0 is sent now, then count becomes 2
                                        // and deep 249.
                                        step = 1;
                                        count = 1;
                                        deep = rows.size()/step + (rows.size()%step>0?1:0);//深度
                                        for (int i=0;i<step;i++){
                                            if (!rows.get(i).getTid().equals(Config.clientInfo.getString("tid"))){
                                                jsonObject.put("pid", Config.PID);
                                                String msgBody = jsonObject.toString();
                                                String tid = Config.clientInfo.getString("tid");//构造消息组
                                                String strMsg = Config.clientInfo.getString("display_name") + "\\~^" + tid + "\\~^" + MsgType.MSG_VIDEO_THROW
                                                        + "\\~^" + msgBody + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
                                                instance.send(strMsg,rows.get(i).getIp_addr());
                                                Message msg2 = new Message();
                                                msg2.what = 3;
                                                Bundle data = new Bundle();
                                                data.putInt("num",i+1);
                                                data.putInt("Allnum",rows.size());
                                                msg2.setData(data);
                                                handle.sendMessage(msg2);
                                            }
                                        }
                                        count++;
                                        deep--;
                                        if (deep > 0){
                                            Timer timer = new Timer();
                                            timer.schedule(new TimerTask() {
                                                // Copies count and deep when the task is created, so
                                                // each run works from its own progress.
                                                private int count = PlayVideoActivity.this.count, deep = PlayVideoActivity.this.deep;//每次发送各自的进度

                                                @Override
                                                public void run() {
                                                    try {
                                                        // Each run sends rows from (count-1)*step up to
                                                        // count*step. With step 1 the last-batch branch
                                                        // never applies, so each run sends row count-1. In
                                                        // the 250-row example, the runs send rows 1 through
                                                        // 249, one every 550 ms.
                                                        for (int i=count*step-step;i<(count==deep && rows.size()%step>0?(count-1)*step+rows.size()%step:count*step);i++){
                                                            if (!rows.get(i).getTid().equals(Config.clientInfo.getString("tid"))){
                                                                DisplayHelper.getScreenHeight(getApplicationContext());
                                                                DisplayHelper.getScreenWidth(getApplicationContext());
                                                                MqttManagerV3 instance = MqttManagerV3.getInstance();
                                                                String msgBody = jsonObject.toString();
                                                                String tid = Config.clientInfo.getString("tid");//构造消息组
                                                                String strMsg = Config.clientInfo.getString("display_name") + "\\~^" + tid + "\\~^" + MsgType.MSG_VIDEO_THROW
                                                                        + "\\~^" + msgBody + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
                                                                instance.send(strMsg,rows.get(i).getIp_addr());//发送mqtt
                                                                Message msg2 = new Message();
                                                                msg2.what = 3;
                                                                Bundle data2 = new Bundle();
                                                                data2.putInt("num",i+1);
                                                                data2.putInt("Allnum",rows.size());
                                                                msg2.setData(data2);
                                                                handle.sendMessage(msg2);
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    // Stops once count passes deep. In the 250-row
                                                    // example, the run with count 250 sends row 249 and
                                                    // then cancels because 250 > 249.
                                                    if (count>deep)timer.cancel(); else count++;
                                                }
                                            }, 550, 550);
                                        }
                                        // The toast is cancelled right after the timer is
                                        // scheduled, and each later what 3 message shows it again
                                        // with the new progress.
                                        Message msg2 = new Message();
                                        msg2.what = 2;
                                        handle.sendMessage(msg2);
                                    }
                                }else {
                                    jsonObject.put("pid", Config.PID);
                                    String msgBody = jsonObject.toString();
                                    String tid = Config.clientInfo.getString("tid");//构造消息组
                                    String strMsg = Config.clientInfo.getString("display_name") + "\\~^" + tid + "\\~^" + MsgType.MSG_VIDEO_THROW
                                            + "\\~^" + msgBody + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
                                    instance.send(strMsg,"");
                                }
                                // Runs after either branch, so the progress toast is cleared once
                                // the immediate part of sending is done.
                                Message msg2 = new Message();
                                msg2.what = 2;
                                handle.sendMessage(msg2);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {

                    }
                }));

    }

    /**
     * 通过接口获取参会人员,发送播放源消息
     * */
    private void query_MettingStart(JSONObject jsonObject){
        // START uses its own recipient queries. "04" matches query_Metting, "03" leaves out device
        // type 02, and "02" takes hosts or leaders of type 02 whose IP has a login for this
        // meeting with login_type other than "02", in no set order.
        if (shareType.equals("04")){
            sql = "select * from meeting_devices where meeting_id="+ meetIngId + " and (dev_type='01' or dev_type='02' or dev_type='04') and enabled='01' order by tid asc";
        }else if (shareType.equals("03")){
            sql = "select * from meeting_devices where meeting_id="+ meetIngId + " and (dev_type='01' or dev_type='04') and enabled='01' order by tid asc";
        }else if (shareType.equals("02")){
            sql = "select * from meeting_devices where meeting_id="+ meetIngId + "  and (dev_type='02' and isleader='01'  or dev_type='01') and ip_addr in (select ip_addr from logins where login_type<>'02' and meeting_id= '"+meetIngId+"') and enabled='01' ";
        }

        // The request, parsing and dispatch from here on are the same as in query_Metting: one
        // pass for up to 100 rows and a 550 ms timer for larger lists.
        Map map = Config.getParameters();
        map.put("ql", sql);
        RequestManager.getInstance().mServiceStore.do_query(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            Gson gson = new Gson();
                            MettingDeviceBean bean = gson.fromJson(result,MettingDeviceBean.class);
                            if (bean.getSuccess()){
                                final List<MettingDeviceBean.RowsBean> rows = bean.getRows();//拿所有者设备
                                DisplayHelper.getScreenHeight(getApplicationContext());
                                DisplayHelper.getScreenWidth(getApplicationContext());
                                final MqttManagerV3 instance = MqttManagerV3.getInstance();
                                // A null row list again means a single send with an empty address.
                                if (rows!=null){

                                    Message msg = new Message();
                                    msg.what = 1;
                                    handle.sendMessage(msg);
                                    if (rows.size() <=100){
                                        for (int i=0;i<rows.size();i++){//发送mqtt消息
                                            // The device's own tid is skipped here as well.
                                            if (!rows.get(i).getTid().equals(Config.clientInfo.getString("tid"))){//排除自己
                                                jsonObject.put("pid", Config.PID);
                                                String msgBody = jsonObject.toString();
                                                String tid = Config.clientInfo.getString("tid");//构造消息组
                                                String strMsg = Config.clientInfo.getString("display_name") + "\\~^" + tid + "\\~^" + MsgType.MSG_VIDEO_THROW
                                                        + "\\~^" + msgBody + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
                                                Log.e("einfo","strMsg ="+strMsg +" ip"+rows.get(i).getIp_addr());
                                                instance.send(strMsg,rows.get(i).getIp_addr());
                                                Message msg2 = new Message();
                                                msg2.what = 4;
                                                handle.sendMessage(msg2);
                                            }

                                        }
                                        Message msg2 = new Message();
                                        msg2.what = 2;
                                        handle.sendMessage(msg2);
                                    }else {
                                        step = 1;
                                        count = 1;
                                        // The same single-row batching as in query_Metting: one
                                        // row now, then one row per 550 ms tick.
                                        deep = rows.size()/step + (rows.size()%step>0?1:0);//深度
                                        for (int i=0;i<step;i++){
                                            if (!rows.get(i).getTid().equals(Config.clientInfo.getString("tid"))){
                                                jsonObject.put("pid", Config.PID);
                                                String msgBody = jsonObject.toString();
                                                String tid = Config.clientInfo.getString("tid");//构造消息组
                                                String strMsg = Config.clientInfo.getString("display_name") + "\\~^" + tid + "\\~^" + MsgType.MSG_VIDEO_THROW
                                                        + "\\~^" + msgBody + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
                                                instance.send(strMsg,rows.get(i).getIp_addr());
                                                Message msg2 = new Message();
                                                msg2.what = 3;
                                                Bundle data = new Bundle();
                                                data.putInt("num",i+1);
                                                data.putInt("Allnum",rows.size());
                                                msg2.setData(data);
                                                handle.sendMessage(msg2);
                                            }
                                        }
                                        count++;
                                        deep--;
                                        if (deep > 0){
                                            Timer timer = new Timer();
                                            timer.schedule(new TimerTask() {
                                                private int count = PlayVideoActivity.this.count, deep = PlayVideoActivity.this.deep;//每次发送各自的进度

                                                @Override
                                                public void run() {
                                                    try {
                                                        // Each tick sends row count-1, using the count
                                                        // copied into the task.
                                                        for (int i=count*step-step;i<(count==deep && rows.size()%step>0?(count-1)*step+rows.size()%step:count*step);i++){
                                                            if (!rows.get(i).getTid().equals(Config.clientInfo.getString("tid"))){
                                                                DisplayHelper.getScreenHeight(getApplicationContext());
                                                                DisplayHelper.getScreenWidth(getApplicationContext());
                                                                MqttManagerV3 instance = MqttManagerV3.getInstance();
                                                                String msgBody = jsonObject.toString();
                                                                String tid = Config.clientInfo.getString("tid");//构造消息组
                                                                String strMsg = Config.clientInfo.getString("display_name") + "\\~^" + tid + "\\~^" + MsgType.MSG_VIDEO_THROW
                                                                        + "\\~^" + msgBody + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
                                                                instance.send(strMsg,rows.get(i).getIp_addr());//发送mqtt
                                                                Message msg2 = new Message();
                                                                msg2.what = 3;
                                                                Bundle data2 = new Bundle();
                                                                data2.putInt("num",i+1);
                                                                data2.putInt("Allnum",rows.size());
                                                                msg2.setData(data2);
                                                                handle.sendMessage(msg2);
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    // Cancels after the tick that sends the last row.
                                                    if (count>deep)timer.cancel(); else count++;
                                                }
                                            }, 550, 550);
                                        }
                                        Message msg2 = new Message();
                                        msg2.what = 2;
                                        handle.sendMessage(msg2);
                                    }
                                }else {
                                    jsonObject.put("pid", Config.PID);
                                    String msgBody = jsonObject.toString();
                                    String tid = Config.clientInfo.getString("tid");//构造消息组
                                    String strMsg = Config.clientInfo.getString("display_name") + "\\~^" + tid + "\\~^" + MsgType.MSG_VIDEO_THROW
                                            + "\\~^" + msgBody + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
                                    instance.send(strMsg,"");
                                }
                                // Clears the progress toast after the immediate sends.
                                Message msg2 = new Message();
                                msg2.what = 2;
                                handle.sendMessage(msg2);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {

                    }
                }));

    }

    /**
     * 显示音画同步警告框
     * */
    private void showPop(){
        // Shows the popup built by createPop centred on the window. A touch outside dismisses it,
        // which leaves the share running.
        popWindow = new CustomPopWindow.PopupWindowBuilder(this)
                .setView(contentView)//显示的布局，还可以通过设置一个View
                .closeAct(true)
                .setClippingEnable(false)//是否不可超过屏幕区域，默认为true
                .enableBackgroundDark(true)//弹出popWindow时，背景是否变暗，默认为true
                .setBgDarkAlpha(5.0f)//屏幕背景亮度
                .enableOutsideTouchableDissmiss(true)//是否PopupWindow 以外触摸dissmiss
                .create()
                .showAtLocation(getWindow().getDecorView(), Gravity.CENTER,0, 0);
    }

    /**
     * 显示退出提示框
     * */
    private void showTipsView(String tipContent){
        // Shown only to the player; cancel just dismisses the dialog, with state loss allowed.
        final TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(tipContent);//新建提示框
        dialogFragment.show(getSupportFragmentManager(), "exitLive");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                // Confirming detaches the callbacks, marks the share ended and sends FORCESTOP.
                // clearDisable then re-enables the main screen's functions, when that screen
                // exists, before the activity closes.
                videoPlayer.setVideoAllCallBack(null);//清空监听器
                isStopEd = true;
                stopSend();//发送停止指令
                if (MainActivitySec.instance != null) (MainActivitySec.instance).clearDisable();//结束直播,恢复各功能可点击
                PlayVideoActivity.this.finish();
            }
        });
    }

    /**
     * 初始化pop
     * */
    private void createPop(){
        // Inflated once here; showPop reuses this view each time the host presses back.
        contentView = LayoutInflater.from(PlayVideoActivity.this).inflate(R.layout.pop_video, null);
        TextView tvNotFinish = contentView.findViewById(R.id.tv_not_finish);//取消
        TextView tvFinish = contentView.findViewById(R.id.tv_finish);//退出
        TextView tvCancel = contentView.findViewById(R.id.tv_cancel);//返回

        // The player does not get the "leave without ending" choice.
        if (isPlayer){
            tvNotFinish.setVisibility(View.GONE);
        }

        //取消
        tvNotFinish.setOnClickListener(v -> {
            // Leaves without ending the share for others. isStopEd stays false, so onDestroy opens
            // the floating window, although Config.isVideoThrow is already 0.
            isStopEd = false;
            videoPlayer.setVideoAllCallBack(null);//清空监听器
            isStopPause = true;
            Config.isVideoThrow = 0;
            finish();
        });

        //退出
        tvFinish.setOnClickListener(v -> {
            isStopPause = true;
            // The host ends the share for everyone: the flags are cleared, FORCESTOP is sent and
            // the main screen is re-enabled. A device of type "02" only closes, so onDestroy hands
            // playback to the floating window; other device types do nothing.
            if (devType.equals("01")){//主持人
                try {
                    isStopEd = true;
                    Config.isVideoThrow = 0;
                    videoPlayer.setVideoAllCallBack(null);//清空监听器
                    stopSend();//发送停止指令
                    if (MainActivitySec.instance != null) (MainActivitySec.instance).clearDisable();//结束直播,恢复各功能可点击
                    isStopEd = true;
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if (devType.equals("02")){
                videoPlayer.setVideoAllCallBack(null);//清空监听器
                finish();
            }
        });

        //返回
        tvCancel.setOnClickListener(v -> popWindow.dissmiss());
    }

    /**
     * 开启服务
     * */
    private void startFloatService() {
        // Passes everything the floating window needs to keep the same video going, with
        // isVideoShare true to mark this as a video share.
        Intent startIntent = new Intent(this, FloatPointService.class);
        startIntent.putExtra("playUrl",playUrl);
        startIntent.putExtra("userLabel",userLabel);
        startIntent.putExtra("isVideoShare",true);
        startIntent.putExtra("isPlayer",isPlayer);
        startIntent.putExtra("controller",controller);
        startIntent.putExtra("isResume",isResume);
        startService(startIntent);
    }

    /**
     * 发送start_conn指令
     * */
    private void sendConn(){
        try {
            MqttManagerV3 instance = MqttManagerV3.getInstance();
            JSONObject jsonObject = new JSONObject();
            // Sent by a receiver once its player is prepared, with a null target address, to ask
            // the player device for the current position.
            jsonObject.put("action","START_CONN");
            jsonObject.put("filePath",filePath);
            jsonObject.put("userLabel",userLabel);
            jsonObject.put("playType",shareType);
            String msgBody = jsonObject.toString();
            String tid = Config.clientInfo.getString("tid");//构造消息组
            String msg = Config.clientInfo.getString("display_name") + "\\~^" + tid + "\\~^" + MsgType.MSG_VIDEO_THROW
                    + "\\~^" + msgBody + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
            instance.send(msg,null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The player's answer to START_CONN: a START message tagged with original_action START_CONN,
     * carrying the position in whole seconds (for example 37250 ms becomes 37) and sent to the
     * requester's IP, which may be null.
     */
    private void sendPosition(String ip,long position){
        try {
            MqttManagerV3 instance = MqttManagerV3.getInstance();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action","START");
            jsonObject.put("original_action","START_CONN");
            jsonObject.put("filePath",filePath);
            jsonObject.put("userLabel",userLabel);
            jsonObject.put("position",position/1000);
            String msgBody = jsonObject.toString();
            String tid = Config.clientInfo.getString("tid");//构造消息组
            String msg = Config.clientInfo.getString("display_name") + "\\~^" + tid + "\\~^" + MsgType.MSG_VIDEO_THROW
                    + "\\~^" + msgBody + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
            instance.send(msg,ip);
            Log.e("cishu","发送位置消息：："+" = "+msg +"   ip:"+ip);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 点播指令Rxbus接收事件
     * */
    private void handleMsg(Object o){
        try {
            if (o instanceof EventEntity) {
                EventEntity entity = (EventEntity) o;
                String eventType = entity.type;//事件类型
                String smsg = entity.value;
                EventEntity.MQEntity mqEntity = entity.getMqEntity();//消息
                // Events without an MQ entity are ignored.
                if (mqEntity==null)return;
                long timeStrap = System.currentTimeMillis();
                Log.e("cishu","o:"+mqEntity.toString());
                Log.e("cishu","timeStrap:"+timeStrap);
                Log.e("cishu","lastTime:"+lastTime);
                long cha = timeStrap - lastTime;
                Log.e("cishu","cha:"+cha);
                // A message whose text matches the last one and arrives within 1000 ms is dropped.
                // The timestamp is refreshed even when dropped, so repeats at 0, 800 and 1600 ms
                // are handled once, because each repeat is checked against the one before it.
                if (mqEntity.toString().equals(lastMsg) && cha <= 1000){
                    Log.e("cishu","返回，过滤掉了");
                    lastMsg = mqEntity.toString();
                    lastTime = System.currentTimeMillis();
                    return;
                }
                lastMsg = mqEntity.toString();
                lastTime = System.currentTimeMillis();
                // Only video-share messages are acted on; any parse error is caught and printed
                // below.
                if (MsgType.MSG_VIDEO_THROW.equals(mqEntity.getMsgType())) {
                    String content = mqEntity.getContent();
                    JSONObject jsonObject = new JSONObject(content);
                    System.out.println(jsonObject);
                    Log.i("test01", jsonObject.toString());
                    String action = jsonObject.getString("action");
                    String myPosition = null;
                    if (jsonObject.has("position")){
                        myPosition = jsonObject.getString("position");
                    }
                    if ("STATUS_CHANGE".equals(action)) {//播放暂停指令的接收事件
                        String detail = jsonObject.getString("detail");
                        if ("PLAY".equals(detail)) {//播放
                            videoPlayer.start();
                        }
                        if ("PAUSE".equals(detail)) {//暂停
                            videoPlayer.pause();
                        }
                        // STOP seeks to 1 ms and pauses, since seeking to 0 is not supported by
                        // some players.
                        if ("STOP".equals(detail)) {//停止指令
                            videoPlayer.seekTo(1);//有些不支持快进到0
                            videoPlayer.pause();
                        }
                    } else if ("POSITION".equals(action)) {//拖拽指令
                        // isRecive stops seekToTime from echoing this remote seek back out.
                        // Seconds become milliseconds and 0 becomes 1: 12 becomes 12000, and 0
                        // becomes 1.
                        isRecive = true;
                        double time = jsonObject.getDouble("detail");
                        time = time * 1000;
                        time = time == 0 ? 1 : time;
                        videoPlayer.seekTo((int) time);
                    } else if ("STOP".equals(action) || "FORCESTOP".equals(action)) {
                        // Marks the share ended so onDestroy clears the flags and does not start
                        // the floating window.
                        Config.isVideoThrow = 0;
                        isStopEd = true;//结束直播
                        Config.isVideoThrow = 0;
                        finish();
                    } else if ("START".equals(action) && myPosition != null) {
                        isRecive = true;
                        Double aDouble = Double.parseDouble(myPosition);
                        if (aDouble > 0)videoPlayer.seekTo(aDouble.intValue()*1000);
                    } else if ("START_CONN".equals(action) && isPlayer){
                        int currentPositionWhenPlaying = videoPlayer.getCurrentPositionWhenPlaying();
                        String ip = null;
                        if (jsonObject.has("ip")){
                            ip = jsonObject.getString("ip");
                        }
                        sendPosition(ip,currentPositionWhenPlaying);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 皮肤初始化
     * */
    private void initTheme(){
        try {
            // Without meeting info the blue theme is used. A "flatTheme" containing "red" selects
            // red, and an empty or absent one selects blue.
            if (Config.meetingInfo==null){
                theme = 1;
            }else {
                String flatTheme = Config.meetingInfo.has("flatTheme") ? Config.meetingInfo.getString("flatTheme") : "";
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
