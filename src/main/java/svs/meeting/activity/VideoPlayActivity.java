/*
 * Shows the current meeting's videos in a list loaded by a server query, and lets the user play or
 * share one through a popup. onCreate applies the theme, builds the toolbar and list, subscribes
 * to RxBus and then queries the videos. Tapping a row opens a popup whose radio buttons set
 * shareType. Confirming either opens PlayVideoActivity with an HTTP URL, starts a server-side
 * ffmpeg job that leads to a live RTMP player, or sends an MQTT request and waits for a
 * "videoPlay_agree" reply. The fields fileItem, shareType and lastShareType carry the choice from
 * the popup to these later asynchronous callbacks.
 */
package svs.meeting.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.adapter.VideoPlayAdapter;
import svs.meeting.app.LivePlayerDemoActivity;
import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.EventEntity;
import svs.meeting.data.MsgType;
import svs.meeting.list.FileItem;
import svs.meeting.service.MqttManagerV3;
import svs.meeting.util.Helper;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.RxBus;
import svs.meeting.util.StringUtils;
import svs.meeting.widgets.CustomPopWindow;
import svs.meeting.widgets.TipsDialogFragment;

/**
 * 视频播放
 */
public class VideoPlayActivity extends BaseActivity {
    private Toolbar mToolbar;
    /**
     * Set only by initTheme: 0 selects redTheme and 1 selects blueTheme.
     */
    private int theme;
    private RecyclerView rvData;
    private VideoPlayAdapter adapter;
    /**
     * The adapter is built on this same list instance, so initData's clear and add calls change
     * the adapter's data directly.
     */
    private List<FileItem> fileList = new ArrayList<FileItem>();
    private FrameLayout empty;
    private String meetIngId;
    private CustomPopWindow popWindow;
    /**
     * Play-type code picked in the popup. handleLogic resets it to "10" each time a popup opens,
     * so the "04" initial value is replaced before any confirmation reads it.
     */
    private String shareType = "04";
    private CompositeDisposable mCompositeDisposable;
    private String dev_type;
    /**
     * Read from Config.clientInfo. For devices whose dev_type is not "01", a value of "01" starts
     * playback directly, while an empty value or any other value sends a request first.
     */
    private String isleader;
    /**
     * The item from the last confirmed popup. The RxBus consumer reads it when an agree reply
     * arrives, so it must still hold the item that the request was sent for.
     */
    private FileItem fileItem;
    private String sql;
    /**
     * Snapshot of shareType taken when playback starts or a request is sent. startFfmpeg passes
     * this value on rather than shareType, which a newer popup may already have reset.
     */
    private String lastShareType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must run before setContentView inflates views so the chosen style applies.
        // initView must run before initData, which uses meetIngId, the adapter and the empty view.
        super.onCreate(savedInstanceState);
        initTheme();
        setContentView(R.layout.activity_video_play);
        initActionBar();
        initView();
        initRxbus();
        initData();
    }

    private void initView(){
        try {
            // meetIngId is assigned first inside the try, so it is set even if a clientInfo key is
            // missing and getString throws.
            meetIngId = ""+Config.meetingId;
            dev_type = Config.clientInfo.getString("dev_type");
            isleader = Config.clientInfo.getString("isleader");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        rvData = findViewById(R.id.rv_data);
        empty = findViewById(R.id.empty);
        adapter = new VideoPlayAdapter(R.layout.lv_file_item,fileList);
        rvData.setLayoutManager(new LinearLayoutManager(this));
        rvData.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // position indexes fileList, which is the same list the adapter displays.
                showpop(fileList.get(position));
            }
        });
    }

    // 显示pop弹框
    private void showpop(FileItem item){
        // 显示弹框
        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_shared, null);
        // The listeners are wired before popWindow is assigned below. They call
        // popWindow.dissmiss() only when clicked, which happens after the popup is shown.
        handleLogic(contentView,item);
        popWindow = new CustomPopWindow.PopupWindowBuilder(this)
                .setView(contentView)
                .setClippingEnable(false)
                .enableBackgroundDark(true)
                .set2SoftInputMode(true)
                .closeAct(true)
                .setBgDarkAlpha(5f)
                .create()
                .showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    // 视频同屏点击事件
    private void handleLogic(View contentView,FileItem item) {
        RadioGroup rgType = contentView.findViewById(R.id.rg_type);
        // When Config.receiveVideo is false, the "all" and "participation" options are hidden, so
        // only the screen and play options can be chosen.
        if (Config.receiveVideo) {
            RadioButton allButton = contentView.findViewById(R.id.rb_all);
            RadioButton participationButton = contentView.findViewById(R.id.rb_participation);
            allButton.setVisibility(View.VISIBLE);
            participationButton.setVisibility(View.VISIBLE);
        } else {
            RadioButton allButton = contentView.findViewById(R.id.rb_all);
            RadioButton participationButton = contentView.findViewById(R.id.rb_participation);
            allButton.setVisibility(View.GONE);
            participationButton.setVisibility(View.GONE);
        }
        // Resets the choice for every new popup so a previous popup's selection does not carry
        // over.
        shareType = "10";
        rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps each option to a code: rb_all gives "04", rb_participation "02", rb_screen
                // "03" and rb_play "10". Any other id leaves shareType unchanged.
                switch (checkedId) {
                    case R.id.rb_all:
                        shareType = "04";
                        break;
                    case R.id.rb_participation:
                        shareType = "02";
                        break;
                    case R.id.rb_screen:
                        shareType = "03";
                        break;
                    case R.id.rb_play:
                        shareType = "10";
                        break;
                }
            }
        });
        TextView tvCancel = contentView.findViewById(R.id.tv_cancel);
        TextView tvOk = contentView.findViewById(R.id.tv_ok);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popWindow.dissmiss();
            }
        });

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popWindow.dissmiss();
                fileItem = item;
                String userLabel = fileItem.getFile_name();
                // Stored globally before branching, so Config.playType is updated even when only a
                // request is sent.
                Config.playType = shareType;
                if (shareType.equals("10")) {
                    String playUrl = "http://" + Config.WEB_HOST + "/" + fileItem.getFile_path();
                    startShareVideo(playUrl, userLabel, fileItem.getFile_name(), null, fileItem.getFile_path(), false, true);
                }else {
                    // A device whose dev_type is "01" starts at once. If Config.video_plan is "02"
                    // the file goes through startFfmpeg with devType "01"; otherwise it opens over
                    // HTTP with devType "02" and controller true.
                    if (dev_type.equals("01")) {
                        lastShareType = shareType;
                        if (StringUtils.isNotEmpty(Config.video_plan) && "02".equals(Config.video_plan)) {
                            startFfmpeg(fileItem, "01");
                        } else {
                            String playUrl = "http://" + Config.WEB_HOST + "/" + fileItem.getFile_path();
                            startShareVideo(playUrl, userLabel, fileItem.getFile_name(), "02", fileItem.getFile_path(), true, true);
                        }
                    } else {
                        // Other devices start directly only when isleader is "01", in which case
                        // startFfmpeg gets devType "02". An empty isleader or any other value
                        // shows a confirmation dialog that sends an MQTT request instead.
                        if (TextUtils.isEmpty(isleader)) {
                            showTPTipsView("您确定要申请视频播放吗?");
                        } else {
                            if (isleader.equals("01")) {
                                // 当前是主讲人
                                lastShareType = shareType;
                                if (StringUtils.isNotEmpty(Config.video_plan) && "02".equals(Config.video_plan)) {
                                    startFfmpeg(fileItem, "02");
                                } else {
                                    String playUrl = "http://" + Config.WEB_HOST + "/" + fileItem.getFile_path();
                                    startShareVideo(playUrl, userLabel, fileItem.getFile_name(), "02", fileItem.getFile_path(), true, true);
                                }
                            } else {
                                showTPTipsView("您确定要申请视频播放吗?");
                            }
                        }
                    }
                }
            }
        });

    }

    // 监听mqtt消息
    private void initRxbus() {
        // A single subscription to the global RxBus is created in onCreate and released in
        // onDestroy. Events are delivered on the main thread because the handlers start
        // activities.
        mCompositeDisposable = new CompositeDisposable();
        Disposable disposable = RxBus.getInstance().toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object obj) throws Exception {
                        try {
                            if (obj instanceof EventEntity) {
                                EventEntity event = (EventEntity) obj;
                                String type = event.type;
                                String value = event.value;
                                if (type.equals("MQTT_MSG")) {
                                    EventEntity.MQEntity msgEntity = event.getMqEntity();
                                    if (MsgType.MSG_RESPONSE.equals(msgEntity.getMsgType())) {
                                        String to_ip = "";
                                        //得到接方的ip
                                        if (msgEntity.getTopic().contains("nodes")) {
                                            String[] array = msgEntity.getTopic().split("/");
                                            to_ip = array[2];
                                        }
                                        // Only the text before the first ';' is parsed as JSON,
                                        // and its "type" field is the message type.
                                        String contentArray[] = msgEntity.getContent().split(";");
                                        String content = contentArray[0];
                                        JSONObject jsonMsg = new JSONObject(content);
                                        String msgType = jsonMsg.getString("type");
                                        // Acts only on an agree reply addressed to this client's
                                        // IP. It then starts playback the same way as the
                                        // presenter branch, with devType "02" and the fileItem
                                        // saved when the request was confirmed.
                                        if (Config.CLIENT_IP.equals(to_ip) && "videoPlay_agree".equals(msgType)) {
                                            if (StringUtils.isNotEmpty(Config.video_plan) && "02".equals(Config.video_plan)) {
                                                startFfmpeg(fileItem, "02");
                                            } else {
                                                String playUrl = "http://" + Config.WEB_HOST + "/" + fileItem.getFile_path();
                                                String userLabel = fileItem.getFile_name();
                                                startShareVideo(playUrl, userLabel, fileItem.getFile_name(), "02", fileItem.getFile_path(), true, true);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Catching every exception here, such as bad JSON, a missing key or a
                            // short topic, stops the error from reaching RxJava, which would
                            // otherwise end the subscription and drop later messages.
                            e.printStackTrace();
                        }
                    }
                });
        mCompositeDisposable.add(disposable);
    }

    // 显示弹框
    private void showTPTipsView(String message) {
        final TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(message);
        dialogFragment.show(getSupportFragmentManager(), "showTPTipsView");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                dialogFragment.dismissAllowingStateLoss();
                // The request is built and sent only when the user confirms the dialog.
                MqttManagerV3 mqttManager = MqttManagerV3.getInstance();
                JSONObject jRequest = new JSONObject();
                try {
                    jRequest.put("type", "videoPlay");
                    jRequest.put("playType", shareType);
                    String request = jRequest.toString();
                    String tid = Config.clientInfo.getString("tid");
                    String user = Config.clientInfo.getString("display_name");
                    // The fields are joined by the literal separator backslash-tilde-caret, in
                    // this order: display name, tid, request type, the JSON
                    // {"type":"videoPlay","playType":<shareType>}, the current epoch milliseconds
                    // and the client IP. The second argument is an empty string.
                    mqttManager.send(user + "\\~^" + tid + "\\~^" + MsgType.MSG_REQUEST + "\\~^" + request + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP, "");
                    // Set only after send returns. If a clientInfo lookup throws, neither the
                    // message nor this snapshot happens.
                    lastShareType = shareType;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initData(){
        // A progress dialog is shown until the query's success, parse-error or error path
        // dismisses it.
        Helper.showDialog(this);
        fileList.clear();
        // Selects the meeting's videos with rows lacking sort_index placed last and the others in
        // ascending order. Example: sort_index values 2, null and 1 come back as 1, 2, null.
        String sql = "select * from meeting_videos where meeting_id='"+meetIngId+"' order by case when sort_index is null then 1 else 0 end asc, sort_index asc";
        Map param = Config.getParameters();
        // The query travels as the "ql" parameter, with "type" set to "hql", alongside the shared
        // parameters from Config.getParameters().
        param.put("type", "hql");
        param.put("ql", sql);
        RequestManager.getInstance().mServiceStore.do_query(param)
                .subscribeOn(Schedulers.io())//请求在新的线程中执行
                .observeOn(AndroidSchedulers.mainThread())//后续执行在主线程中
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String json) {
                        LogUtils.e("getFilesList onSuccess",json);
                        if(!TextUtils.isEmpty(json)){
                            try {
                                JSONObject object = new JSONObject(json);
                                // The success flag is compared as a string. When it is not "true",
                                // the list and empty view are left as they were and only the
                                // dialog is dismissed.
                                if(object.getString("success").equals("true")){
                                    JSONArray array = object.getJSONArray("rows");
                                    if(array.length()>0){
                                        empty.setVisibility(View.GONE);
                                        for(int i=0;i<array.length();i++){
                                            JSONObject obj = array.getJSONObject(i);
                                            FileItem videos = new FileItem();
                                            videos.setFile_name(obj.getString("file_name"));
                                            // Path and extension are lowercased, and the path is
                                            // later joined into the HTTP play URL and sent to the
                                            // ffmpeg request.
                                            videos.setFile_path(obj.getString("file_path").toLowerCase());
                                            videos.setFile_ext(obj.getString("file_ext").toLowerCase());
                                            videos.setUpload_time(obj.getString("upload_time"));
                                            videos.setId(obj.getString("id"));
                                            fileList.add(videos);
                                        }
                                        // Hands the adapter the same list instance it already
                                        // holds, so the new rows are displayed.
                                        adapter.setNewData(fileList);
                                    }else{
                                        empty.setVisibility(View.VISIBLE);
                                    }
                                }
                                Helper.dismisDialog();
                            } catch (JSONException e) {
                                // A malformed response or row shows the empty view and still
                                // dismisses the dialog.
                                empty.setVisibility(View.VISIBLE);
                                Helper.dismisDialog();
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String e) {
                        // Network or server failures show the empty view and dismiss the dialog so
                        // the screen is not left blocked.
                        empty.setVisibility(View.VISIBLE);
                        Helper.dismisDialog();
                        LogUtils.e("doQuery onError",e);
                    }
                }));
    }

    // 标题栏
    private void initActionBar(){
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("视频播放");
        try {
            // 主题
            String flatTheme = "";
            if(Config.meetingInfo != null && Config.meetingInfo.has("flatTheme")){
                flatTheme  = Config.meetingInfo.getString("flatTheme");
            }
            // Uses the same rule as initTheme, a flatTheme containing "red", to tint the toolbar.
            if(StringUtils.isNotEmpty(flatTheme) && flatTheme.contains("red")){
                mToolbar.setBackgroundColor(getResources().getColor(R.color.tomato));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setSupportActionBar(mToolbar);
        // The home arrow shown here is handled in onOptionsItemSelected, which finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The home/up button closes this screen; all other items fall through to the
            // superclass.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //清除注册
        mCompositeDisposable.clear();
    }

    /**
     * Packs the arguments into extras with flag 1 and opens PlayVideoActivity. "playType" is read
     * from the shareType field rather than passed in, so it reflects the popup choice current when
     * this runs.
     */
    private void startShareVideo(String playUrl, String userLabel, String videoName, String devType, String filePath, boolean controller, boolean isPlayer) {
        Bundle bundle = new Bundle();
        bundle.putString("playUrl", playUrl);
        bundle.putInt("flag", 1);
        bundle.putString("userLabel", userLabel);
        bundle.putBoolean("controller", controller);
        bundle.putString("playType", shareType);
        bundle.putString("videoName", videoName);
        bundle.putBoolean("isPlayer", isPlayer);
        bundle.putString("filePath", filePath);
        bundle.putString("devType", devType);
        Intent intent = new Intent(this, PlayVideoActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    // ffmpeg视频处理
    private void startFfmpeg(FileItem fileItem, String devType) {
        // Asks the server to start an ffmpeg job for the file's path, sending execType "start" and
        // a query for the meeting's files whose file_type is '00'. On success it opens the live
        // player.
        String sql = "select * from files where meeting_id='" + meetIngId + "' and file_type='00'";
        Map param = Config.getParameters();
        param.put("execType", "start");
        param.put("ql", sql);
        param.put("path", fileItem.getFile_path());
        RequestManager.getInstance().mServiceStore.ffmpegVideo(param)
                .subscribeOn(Schedulers.io())//请求在新的线程中执行
                .observeOn(AndroidSchedulers.mainThread())//后续执行在主线程中
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String json) {
                        LogUtils.e("ffmpegVideo onSuccess", json);
                        if (!TextUtils.isEmpty(json)) {
                            try {
                                JSONObject object = new JSONObject(json);
                                if (object.getString("success").equals("true")) {
                                    // The returned process id is kept in the global Config.PID for
                                    // use outside this screen.
                                    Config.PID = object.getString("pid");
                                    System.out.println("**1**" + Config.PID);
                                    String videoName = object.getString("videoName");
                                    Bundle bundle = new Bundle();
                                    String url = "rtmp://" + Config.LOCAL_HOST + "/live/" + videoName;
                                    bundle.putString("playUrl", url);
                                    bundle.putInt("flag", 2);
                                    // The extras use flag 2 and take the share type from
                                    // lastShareType, the value recorded when this start was
                                    // triggered.
                                    bundle.putString("shareType", lastShareType);
                                    bundle.putString("devType", devType);
                                    bundle.putString("videoName", videoName);
                                    bundle.putString("userLabel", fileItem.getFile_name());
                                    bundle.putBoolean("isPlayer", true);
                                    Helper.switchActivity(VideoPlayActivity.this, LivePlayerDemoActivity.class, bundle);
                                }
                                Helper.dismisDialog();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String e) {
                        // Failures are only logged, so no player opens and the user sees no
                        // message.
                        LogUtils.e("doQuery onError", e);
                    }
                }));
    }

    /**
     * 初始化主题
     */
    private void initTheme() {
        // theme is 0 (red) only when meetingInfo exists and its flatTheme contains "red"; a null
        // meetingInfo or a missing or other flatTheme gives 1 (blue). Example: flatTheme
        // "dark-red" contains "red", so redTheme is applied.
        try {
            if (Config.meetingInfo == null) {
                theme = 1;
            } else {
                String flatTheme = "";
                if (Config.meetingInfo.has("flatTheme")) {
                    flatTheme = Config.meetingInfo.getString("flatTheme");
                }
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
