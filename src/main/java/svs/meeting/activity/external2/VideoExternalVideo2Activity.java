/*
 * Plays a live video stream from the external source passed in the intent's "item" extra on a
 * full-screen SurfaceView. On a "01" device it also lets the user push that stream to all
 * terminals or to the big-screen terminals over MQTT. onCreate reads the meeting and client info
 * from Config, binds the views and calls initVideo to register a SurfaceHolder callback. When the
 * surface is created, that callback builds the decoder and starts a frame thread for the item's
 * ip_addr, whose frames come back through onFrameGot. RxBus events can stop playback, or close the
 * screen on a matching broadcast-video message, and the frame thread, decoder, Config.external and
 * Config.videoBean are the state these paths share.
 */
package svs.meeting.activity.external2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.activity.BaseActivity;
import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.EventEntity;
import svs.meeting.data.ExternalViedeoBean;
import svs.meeting.data.MettingDeviceBean;
import svs.meeting.data.MsgType;
import svs.meeting.service.MqttManagerV3;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.RxBus;
import svs.meeting.util.StatusBarHelper;
import svs.meeting.util.ToastUtil;
import svs.meeting.widgets.OnDoubleClickListener;

/**
 * The frame thread is built with this activity as its IFrameGet, so decoded frames and reconnect
 * requests come back through onFrameGot and reStart.
 */
public class VideoExternalVideo2Activity extends BaseActivity implements View.OnClickListener , IFrameGet {
    private SurfaceView mSurfaceView;
    private  MyCallback myCallback ;
    private Decoder decoder;
    private ImageView iv_exit;
    private String dev_type;
    private String meeting_id;
    private String shareMode;
    private Button btn_all;
    private Button btn_screen;
    private TextView tv_name;
    /**
     * The source entry currently shown; its isScreen and isScreenAll flags decide the button
     * labels and what each button click sends.
     */
    private ExternalViedeoBean.RowsBean rowsBean;
    private ExternalViedeoBean.RowsBean item;
    /**
     * Read only when the intent has a "flag" extra; otherwise it keeps its previous value, which
     * starts at 0.
     */
    private int flag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so the layout is laid out without the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        StatusBarHelper.translucent(this,0);
        setContentView(R.layout.activity_video_external_video2);
        try {
            // If any key is missing, the fields after it stay null, and dev_type is dereferenced
            // unchecked further down, so the client info must carry it.
            shareMode = Config.meetingInfo.getString("shareMode");
            dev_type = Config.clientInfo.getString("dev_type");
            meeting_id = Config.meetingInfo.getString("id");
            System.out.println("双击xxxx2019年11月27日 18:59:01=="+shareMode);
            System.out.println("双击xxxx2019年11月27日 18:59:01=="+dev_type);
            System.out.println("双击xxxx2019年11月27日 18:59:01=="+meeting_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Bundle bundle = getIntent().getExtras();
        if (getIntent().hasExtra("flag"))
        flag = bundle.getInt("flag", 0);
         // The "item" extra is required, because its name and push state are read right below and
         // its ip_addr is read once the surface is ready.
         rowsBean = (ExternalViedeoBean.RowsBean) bundle.getSerializable("item");


        mSurfaceView = findViewById(R.id.ev_video);
        iv_exit = findViewById(R.id.iv_exit);
        tv_name = findViewById(R.id.tv_name);
        btn_all = findViewById(R.id.btn_all);
        btn_screen = findViewById(R.id.btn_screen);
        btn_all.setOnClickListener(this);
        btn_screen.setOnClickListener(this);
        iv_exit.setOnClickListener(this);

        // A double tap anywhere on the video acts like the back key, so it goes through the same
        // "02" guard in onBackPressed.
        mSurfaceView.setOnTouchListener(new OnDoubleClickListener(new OnDoubleClickListener.DoubleClickCallback() {
            public void onDoubleClick() {
                onBackPressed();
            }
        }));
        // Only a "01" device gets the two push buttons; on other types they are GONE and onClick
        // never sees them.
        if(dev_type.equals("01")){

            btn_screen.setVisibility(View.VISIBLE);
            btn_all.setVisibility(View.VISIBLE);
        }else {
            btn_all.setVisibility(View.GONE);
            btn_screen.setVisibility(View.GONE);
        }
        tv_name.setText(rowsBean.getName());
        // The labels show the action the next click will take: "stop" while that push is active,
        // "push" otherwise.
        if (rowsBean.isScreenAll())
            btn_all.setText("停止投屏全部");
        else
            btn_all.setText("投屏全部终端");
        if (rowsBean.isScreen())
            btn_screen.setText("停止投屏大屏");
        else
            btn_screen.setText("投屏大屏终端");

        // The stream does not start here; it starts in surfaceCreated, which reads rowsBean, so
        // rowsBean must be set before the surface appears.
        initVideo();
        LogUtils.e("---------------", "初始化");
        initRxbus();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtils.e("---------------", "onNewIntent");
        Bundle bundle = intent.getExtras();
        if (intent.hasExtra("flag"))
            flag = bundle.getInt("flag", 0);
        rowsBean = (ExternalViedeoBean.RowsBean) bundle.getSerializable("item");
        tv_name.setText(rowsBean.getName());
        if (rowsBean.isScreenAll())
            btn_all.setText("停止投屏全部");
        else
            btn_all.setText("投屏全部终端");
        if (rowsBean.isScreen())
            btn_screen.setText("停止投屏大屏");
        else
            btn_screen.setText("投屏大屏终端");
        // The surface view is looked up again before initVideo, which then reconnects to the new
        // item's ip_addr if a frame thread already exists.
        mSurfaceView=null;
        mSurfaceView = findViewById(R.id.ev_video);
        initVideo();

    }
//    为SurfaceView注册回调，已注册时不重复添加，只以当前条目的地址重连
    public void initVideo(){
        // There are three cases. With no callback yet, one is added and surfaceCreated starts the
        // stream. With a running thread, reStart switches it to the current item's address. With a
        // callback but no thread yet, nothing happens, because the pending surfaceCreated will
        // read the new rowsBean.
        if(myCallback==null) {
            myCallback = new MyCallback();
            mSurfaceView.getHolder().addCallback(myCallback);
        } else if (frameGetThread != null) {
            reStart(rowsBean.getIp_addr());
        }
    }
    private CompositeDisposable mCompositeDisposable;
    private void initRxbus() {
        mCompositeDisposable = new CompositeDisposable();
        // Events are observed on the main thread, so the view and finish calls in the handler run
        // where Android requires them.
        Disposable disposable = RxBus.getInstance().toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {

                        if (o instanceof EventEntity) {
                            final EventEntity mEventEntity = (EventEntity) o;
                            String type = mEventEntity.type;
                            String value = mEventEntity.value;

                            // Besides stopping the thread and decoder, the callback is removed and
                            // nulled, so a later initVideo registers a fresh one instead of
                            // reconnecting.
                            if (type.equals("stop_external")) {
                                LogUtils.e("---------------", "停止....");
                                if (frameGetThread!=null){
                                    frameGetThread.interrupt();
                                    frameGetThread.stopThread();
                                }
                                if (decoder!=null){
                                    decoder.stop();
                                }
                                mSurfaceView.getHolder().removeCallback(myCallback);
                                myCallback=null;
                            } else if (type.equals("MQTT_MSG")) {
                                // Broadcast-video messages are acted on only while
                                // Config.sign_statu is 1; other bus messages are ignored here.
                                if (Config.sign_statu == 1) {
                                    final EventEntity.MQEntity mqEntity = mEventEntity.getMqEntity();
                                    if (MsgType.MSG_BROADCAST_VIDEO.equals(mqEntity.getMsgType())) {
                                        //停止视频直播
                                         if (!dev_type.equals("01")) {
                                             String content = mqEntity.getContent();
                                             String[] split = content.split(";");
                                             // For example, content "" splits to [""] and content
                                             // ";5" splits to ["", "5"], so both clear
                                             // Config.external and close the screen, while "abc;5"
                                             // leaves it open.
                                             if (split[0].length() == 0) {
                                                 Config.external="";

                                                 finish();
                                             }
                                         }
                                    }

                                }
                            }
                        }

                    }
                });
        mCompositeDisposable.add(disposable);
    }

    /**
     * Time of the last received frame in milliseconds; it stays 0 until the first frame, and the
     * check loop waits for that.
     */
    private long lastVideoUpdated = 0;
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn_all:
                // The two push modes are kept mutually exclusive. Starting "all" while the
                // big-screen push is on first sends the "04" stop, then the "all" message carrying
                // the item as JSON, and both flags, Config.videoBean and Config.external are
                // updated to match.
                if (!rowsBean.isScreenAll()) {
                    //进行投屏全部终端操作
                    if(rowsBean.isScreen()) {
                        sendExternalVideo("",null,"04");
                    }
                    sendExternalVideo("",rowsBean,"all");

                    rowsBean.setScreenAll(true);
                    rowsBean.setScreen(false);
                    Config.videoBean=rowsBean;
                    Config.external="all";
                    btn_all.setText("停止投屏全部");
                    btn_screen.setText("投屏大屏终端");
                } else {
                    //进行停止投屏全部操作
                    sendExternalVideo("",null,"all");
                    rowsBean.setScreenAll(false);
                    rowsBean.setScreen(false);
                    btn_all.setText("投屏全部终端");
                    btn_screen.setText("投屏大屏终端");
                    Config.videoBean=null;
                    Config.external="";
                }
                break;
            case R.id.btn_screen:
                if (!rowsBean.isScreen()) {
                    //进行投屏大屏操作

                    //如果在投屏全部的话，先停止
                    if (rowsBean.isScreenAll()) sendExternalVideo("",null,"all");
                    sendExternalVideo("",rowsBean,"04");
                    rowsBean.setScreen(true);
                    rowsBean.setScreenAll(false);
                    btn_screen.setText("停止投屏大屏");
                    btn_all.setText("投屏全部终端");
                    Config.videoBean=rowsBean;
                    Config.external="04";
                } else {
                    //进行停止投屏大屏操作
                    sendExternalVideo("",null,"04");
                    rowsBean.setScreen(false);
                    rowsBean.setScreenAll(false);
                    btn_screen.setText("投屏大屏终端");
                    btn_all.setText("投屏全部终端");
                    Config.videoBean=null;
                    Config.external="";
                }
                break;
            case R.id.iv_exit:
                onBackPressed();
                break;

          
        }
    }

    /**
     * Queries the meeting's enabled "04" devices whose ip_addr matches a device row with a
     * non-null matrix_id, and builds a comma list pairing the given item's matrix_id with each of
     * them.
     */
    private void getBigScreen(final ExternalViedeoBean.RowsBean rowsBean) {
        // meeting_id is spliced straight into the query text, so it must already be set from
        // Config.meetingInfo.
        final String sql = "select a.*,b.matrix_id as matrix_id2 from meeting_devices a join (select * from devices where matrix_id is not null) b on a.ip_addr=b.ip_addr where a.meeting_id='" + meeting_id + "' and a.dev_type='04' and a.enabled='01'";
        Map<String, String> parameters = Config.getParameters();
        parameters.put("ql", sql);
        RequestManager.getInstance().mServiceStore.do_query(parameters)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {

            @Override
            public void onSuccess(String response) {
                MettingDeviceBean mettingDeviceBean = new Gson().fromJson(response, MettingDeviceBean.class);
                if (mettingDeviceBean.getSuccess()) {
                    List<MettingDeviceBean.RowsBean> rows = mettingDeviceBean.getRows();
                    String matrix_ids = "";
                    // Example: item matrix_id 1 and rows 5 then 6 give "1,5" after the first row
                    // and "1,5,1,6" after the second; with no rows the list stays empty.
                    for (int i = 0; i < rows.size(); i++) {
                        if (i > 0) {
                            matrix_ids = matrix_ids + "," + rowsBean.getMatrix_id() + "," + rows.get(i).getMatrix_id();
                        } else {
                            matrix_ids = rowsBean.getMatrix_id() + "," + rows.get(i).getMatrix_id();

                        }

                    }
                    if (TextUtils.isEmpty(matrix_ids)) {
                        execSocketCmdA();
                    }
                    // On a successful reply, the "04" stop broadcast is sent whether or not the
                    // list was empty.
                    sendExternalVideo("",null,"04");
                }
                else ToastUtil.showSingletonShort("异常");
            }

            @Override
            public void onError(String error) {
                ToastUtil.showSingletonShort("异常");
                LogUtils.e("doQuery onError", error);
            }
        }));
    }
    private void execSocketCmdA() {
    }
    /**
     * The message is six fields joined by the literal separator backslash-tilde-caret: display
     * name, tid, the throw-screen type, a START JSON with the item's matrix_id, the time in
     * milliseconds and the client IP.
     */
    private void sendMessage(ExternalViedeoBean.RowsBean item) {
        try {
            MqttManagerV3 mqttManager = MqttManagerV3.getInstance();
            JSONObject mJson = new JSONObject();
            mJson.put("action", "START");
            mJson.put("shareMode", "02");
            mJson.put("matrix_id", item.getMatrix_id());
            mJson.put("matrix_ids", "" + item.getMatrix_id());
            String content = mJson.toString();
            String tid = Config.clientInfo.getString("tid");
            mqttManager.send(Config.clientInfo.getString("display_name") + "\\~^" + tid + "\\~^" + MsgType.MSG_THROW_SCREEN
                    + "\\~^" + content + "\\~^" + new Date().getTime()
                    + "\\~^" + Config.CLIENT_IP, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same six-field layout as sendMessage, but the JSON carries only the STOP action and share
     * mode, with no matrix ids.
     */
    private void sendStopMessage() {
        try {
            MqttManagerV3 mqttManager = MqttManagerV3.getInstance();
            JSONObject mJson = new JSONObject();
            mJson.put("action", "STOP");
            mJson.put("shareMode", "02");
            String content = mJson.toString();
            String tid = Config.clientInfo.getString("tid");
            mqttManager.send(Config.clientInfo.getString("display_name") + "\\~^" + tid + "\\~^" + MsgType.MSG_THROW_SCREEN
                    + "\\~^" + content + "\\~^" + new Date().getTime()
                    + "\\~^" + Config.CLIENT_IP, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * The broadcast fields are "me", tid, the broadcast-video type, the bean's JSON (or empty for
     * a stop), the target type ("all" or "04") and "parent". toName is passed as the second
     * argument to send.
     */
    private void sendExternalVideo(String toName, ExternalViedeoBean.RowsBean rowsBean,String type) {

        try {
            MqttManagerV3 mqttManager = MqttManagerV3.getInstance();
            String content = "";
            if (rowsBean != null) {
                 content = new Gson().toJson(rowsBean);
            }
            String tid = Config.clientInfo.getString("tid");
            mqttManager.send("me" + "\\~^" + tid + "\\~^" + MsgType.MSG_BROADCAST_VIDEO
                    + "\\~^" + content + "\\~^" + type
                    + "\\~^" + "parent", toName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private FrameGetThread2 frameGetThread;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the subscriptions stops bus events from reaching this activity after it is
        // destroyed.
        mCompositeDisposable.clear();
        if (frameGetThread!=null) {
            frameGetThread.interrupt();
            frameGetThread.stopThread();
        }
        if (decoder!=null) {
            decoder.stop();
        }
    }
    @Override
    public void onBackPressed() {
        // On an "02" device, leaving is refused with a toast while Config.external is non-empty;
        // otherwise the stream and decoder are stopped before going back. Other device types go
        // back at once.
        if (dev_type.equals("02")){
            if (TextUtils.isEmpty(Config.external)) {

                if (frameGetThread != null) {
                    frameGetThread.interrupt();
                    frameGetThread.stopThread();
                }
                if (decoder != null) {
                    decoder.stop();
                }
                super.onBackPressed();
            } else ToastUtil.showSingletonShort("外部视频播放中....");
        }
        else super.onBackPressed();
    }

    public class MyCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            LogUtils.e("---------------", "surfaceCreated");
            // A decoder is bound to each newly created surface, and the frame thread takes the
            // current item's ip_addr, so rowsBean must be set by now.
            decoder=Decoder.getInstance(holder,1800,1000);
            frameGetThread=new FrameGetThread2(VideoExternalVideo2Activity.this);
            frameGetThread.setHost((rowsBean.getIp_addr()));
            frameGetThread.start();

        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            LogUtils.e("---------------", "surfaceDestroyed");
            if (frameGetThread!=null) {
                frameGetThread.interrupt();
                frameGetThread.stopThread();
            }
            if (decoder!=null) {
                decoder.stop();
            }
        }
    }
    private static final String MIME_TYPE = "video/avc";//视频编码H264

    private boolean isInit=false;

    @Override
    public void onFrameGot(byte[] data, int length,boolean key) {
        // Frames arrive only after surfaceCreated has assigned the decoder. Each one also
        // refreshes lastVideoUpdated, which the stall check compares against.
        decoder.onFrameGot(data,length,key);
        lastVideoUpdated = System.currentTimeMillis();
    }
    /**
     * 重新连接
     */
    @Override
    public void reStart(String ip) {
        // The old thread is stopped and dropped before any new one starts, so at most one frame
        // thread is referenced; a finishing activity is left with none.
        if(frameGetThread!=null){
            frameGetThread.interrupt();
            frameGetThread.stopThread();
            frameGetThread=null;
        }
        if(!isFinishing()){
            frameGetThread=new FrameGetThread2(this);
            frameGetThread.setHost(ip);
            frameGetThread.start();
        }
    }
    private CheckThread checkThread;
    public long getLastVideoUpdated() {
        return lastVideoUpdated;
    }

    /**
     * Polls about every 10 ms. After the first frame, a gap over 100 ms triggers reStart with the
     * item's address, so a last frame at 1000 and a check at 1105 gives 105 and a reconnect.
     */
    class CheckThread extends Thread {

        private boolean isRun = true;

        public CheckThread() {

        }

        public void setRun(boolean run) {
            isRun = run;
        }

        @Override
        public void run() {
            long curTime;
            while (isRun) {
                Log.e("1111111", "run: 检测中...");
                try {
                    Thread.sleep(10);
                } catch (Exception e) {

                }
                // Before any frame has arrived the timestamp is 0, so no gap is measured and the
                // loop only sleeps again.
                if (getLastVideoUpdated() == 0) continue;
                curTime = System.currentTimeMillis();
                if (curTime - getLastVideoUpdated() > 100) {
                    reStart(rowsBean.getIp_addr());
                }

            }
        }

        /**
         * Clearing the flag ends the loop after its current sleep and check.
         */
        public void stopThread() {
            isRun = false;
        }

    }

}
