/*
 * Shows a live "video/avc" stream from one external video source and lets a device of type "01"
 * cast that source to all terminals or to big-screen terminals over MQTT. When the surface is
 * created, a FrameGetThread reads frames from the source's ip_addr and hands each one back through
 * onFrameGot to a Decoder that draws onto the surface; destroying the surface stops both. The cast
 * buttons toggle the RowsBean's screenAll/screen flags and keep the active state in the shared
 * Config.videoBean and Config.external, which onBackPressed and the RxBus subscriber read. In
 * shareMode "01" a broadcast-video message carries the source itself; otherwise throw-screen
 * START/STOP messages name matrix ids.
 */
package svs.meeting.activity.external2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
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

public class VideoExternalVideoActivity extends BaseActivity implements View.OnClickListener, IFrameGet {

    private static final String MIME_TYPE = "video/avc";
    private SurfaceView mSurfaceView;
    private Button btnAll,btnScreen;
    private boolean isInit = false;
    /**
     * Meeting share mode: "01" selects the software branch in onClick, and any other value selects
     * the hardware matrix branch.
     */
    private String shareMode;
    /**
     * Source passed in the "item" extra. Its screenAll/screen flags choose the button labels and
     * the onClick branch, and onClick changes them in place.
     */
    private ExternalViedeoBean.RowsBean rowsBean;
    private Decoder decoder;
    /**
     * Client device type. "01" shows the cast buttons, "02" blocks back navigation while
     * Config.external is set, and devices other than "01" react to broadcast-video messages.
     */
    private String dev_type;
    private CompositeDisposable mCompositeDisposable;
    private String meeting_id;
    /**
     * Current frame reader. reStart replaces it, and surfaceDestroyed stops it.
     */
    private FrameGetThread frameGetThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarHelper.translucent(this, 0);
        setContentView(R.layout.activity_video_external_video);
        // getString throws on a missing key, which leaves that field and the fields read after it
        // null.
        try {
            shareMode = Config.meetingInfo.getString("shareMode");
            dev_type = Config.clientInfo.getString("dev_type");
            meeting_id = Config.meetingInfo.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Bundle bundle = this.getIntent().getExtras();
        // The caller must supply extras holding a Serializable RowsBean under "item"; with no
        // extras bundle this line throws.
        rowsBean = (ExternalViedeoBean.RowsBean) bundle.getSerializable("item");
        mSurfaceView = findViewById(R.id.ev_video);
        TextView tvName = findViewById(R.id.tv_name);
        btnAll = findViewById(R.id.btn_all);
        btnScreen = findViewById(R.id.btn_screen);
        btnAll.setOnClickListener(this);
        btnScreen.setOnClickListener(this);
        // Only device type "01" may cast, so other types get no buttons at all.
        if (dev_type.equals("01")) {
            btnScreen.setVisibility(View.VISIBLE);
            btnAll.setVisibility(View.VISIBLE);
        }else {
            btnAll.setVisibility(View.GONE);
            btnScreen.setVisibility(View.GONE);
        }
        tvName.setText(rowsBean.getName());
        // A double tap on the video acts like the back key, so the same dev_type "02" block
        // applies.
        mSurfaceView.setOnTouchListener(new OnDoubleClickListener(new OnDoubleClickListener.DoubleClickCallback() {
            @Override
            public void onDoubleClick() {
                onBackPressed();
            }
        }));

        // Labels start from the bean's flags, so a source that is already being cast opens with
        // its stop action shown.
        if (rowsBean.isScreenAll()){
            btnAll.setText("停止投屏全部");
        }else {
            btnAll.setText("投屏全部终端");
        }
        if (rowsBean.isScreen()) {
            btnScreen.setText("停止投屏大屏");
        } else {
            btnScreen.setText("投屏大屏终端");
        }
        // Frames can't be drawn until the holder exists, so the decoder and reader start here
        // rather than in onCreate.
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The decoder must be assigned before the thread starts, because onFrameGot
                // forwards to it without a null check.
                decoder = Decoder.getInstance(holder, 1800, 1000);
                frameGetThread = new FrameGetThread(VideoExternalVideoActivity.this);
                frameGetThread.setHost(rowsBean.getIp_addr());
                frameGetThread.start();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Rendering and the network reader are stopped together; a new surface builds
                // fresh ones in surfaceCreated.
                if (decoder != null) {
                    decoder.stop();
                }
                if (frameGetThread != null){
                    frameGetThread.stopThread();
                }
            }
        });
        initRxbus();
    }
    private void execSocketCmdA() {
    }
    /**
     * Subscribes to the app-wide RxBus and delivers events on the main thread. The subscription is
     * held in mCompositeDisposable so onDestroy can clear it.
     */
    private void initRxbus() {
        mCompositeDisposable = new CompositeDisposable();
        Disposable disposable = RxBus.getInstance()
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // Only EventEntity objects are handled; SV_MSG and MQTT_STATUS events are
                        // accepted and ignored.
                        if (o instanceof EventEntity) {
                            EventEntity eventEntity = (EventEntity) o;
                            String type = eventEntity.type;
                            String value = eventEntity.value;
                            switch (type) {
                                case "SV_MSG":
                                    break;
                                case "MQTT_STATUS":
                                    break;
                                case "MQTT_MSG":
                                    // Broadcast-video messages are acted on only when sign_statu
                                    // is 1 and only on devices other than "01".
                                    if (Config.sign_statu == 1) {
                                        EventEntity.MQEntity mqEntity = eventEntity.getMqEntity();
                                        String msgType = mqEntity.getMsgType();
                                        if (MsgType.MSG_BROADCAST_VIDEO.equals(msgType)) {
                                            if (!dev_type.equals("01")) {
                                                // The content is split on ';'. Config.external is
                                                // cleared before the check so a later back press is
                                                // allowed. An empty first field closes the activity:
                                                // "" or ";x" finishes it, while "5;x" keeps it open
                                                // but still clears Config.external.
                                                String[] from = mqEntity.getContent().split(";");
                                                Config.external = "";
                                                if (from[0].length() == 0) {
                                                    finish();
                                                }
                                            }
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                });
        mCompositeDisposable.add(disposable);
    }

    @Override
    public void onClick(View v) {
        // Each button branches on the bean's current flag: not set means start casting, set means
        // stop.
        switch (v.getId()) {
            case R.id.btn_all:
                // Cast to all. In software mode the bean itself is broadcast with type "all", and
                // the big-screen flag is cleared so only one target is marked active.
                if (!rowsBean.isScreenAll()) {//全体
                    if (shareMode.equals("01")) {//软模式
                        sendExternalVideo("",rowsBean,"all");
                        rowsBean.setScreenAll(true);
                        rowsBean.setScreen(false);
                        Config.videoBean = rowsBean;
                        Config.external = "all";
                        btnAll.setText("停止投屏全部");
                        btnScreen.setText("投屏大屏终端");
                      
                    } else {//硬件
                        // Hardware mode needs a matrix id. A START throw-screen message names it
                        // as both the source and the target list, and an "all" broadcast with an
                        // empty body follows. Without the id, only a toast is shown.
                        if (!TextUtils.isEmpty(rowsBean.getMatrix_id())) {
                            sendMessage(rowsBean, "" + rowsBean.getMatrix_id());
                            sendExternalVideo("",null,"all");
                            rowsBean.setScreenAll(true);
                            btnAll.setText("停止投屏全部");
                            Config.videoBean = rowsBean;
                            Config.external = "all";
                        } else {
                            ToastUtil.showSingletonShort("操作失败，无有效共享器ID!");
                        }
                    }
                } else {
                    // Stopping: software mode sends an "all" broadcast with an empty body, and
                    // hardware mode sends a throw-screen STOP. Both clear the shared Config state,
                    // so back navigation works again.
                    if (shareMode.equals("01")) {//软模式
                        sendExternalVideo("",null,"all");
                        rowsBean.setScreenAll(false);
                        btnAll.setText("投屏全部终端");
                        btnScreen.setText("投屏大屏终端");
                        Config.videoBean = null;
                        Config.external = "";
                    }else {
                        sendStopMessage();//停止外部视频
                        execSocketCmdA();
                        rowsBean.setScreenAll(false);
                        btnAll.setText("投屏全部终端");
                        Config.videoBean = null;
                        Config.external = "";
                    }
                }
                break;
            case R.id.btn_screen:
                // Big-screen casting mirrors the all case with type "04". In hardware mode
                // getBigScreen sends its messages after an asynchronous query, while the bean,
                // labels and Config are updated immediately.
                if (!rowsBean.isScreen()) {
                    if (shareMode.equals("01")) {
                        sendExternalVideo("",rowsBean,"04");
                        rowsBean.setScreen(true);
                        rowsBean.setScreenAll(false);
                        Config.videoBean = rowsBean;
                        Config.external = "04";
                        btnScreen.setText("停止投屏大屏");
                        btnAll.setText("投屏全部终端");
                    } else {
                        if (!TextUtils.isEmpty(rowsBean.getMatrix_id())) {
                            getBigScreen(rowsBean);
                            rowsBean.setScreen(true);
                            btnScreen.setText("停止投屏大屏");
                            Config.videoBean = rowsBean;
                            Config.external = "04";
                        } else {
                            ToastUtil.showSingletonShort("操作失败，无有效共享器ID!");
                        }
                    }
                } else {
                    if (shareMode.equals("01")) {
                        sendExternalVideo("",null,"04");
                        rowsBean.setScreen(false);
                        btnScreen.setText("投屏大屏终端");
                        btnAll.setText("投屏全部终端");
                        Config.videoBean = null;
                        Config.external = "";
                    }else {
                        sendStopMessage();//停止外部视频
                        rowsBean.setScreen(false);
                        btnScreen.setText("投屏大屏终端");
                        Config.videoBean = null;
                        Config.external = "";
                    }
                }
                break;
        }
    }

    private void getBigScreen(final ExternalViedeoBean.RowsBean rowsBean) {
        // Finds enabled type "04" devices of this meeting whose ip_addr matches a device row that
        // has a non-null matrix_id.
        String querySql = "select a.*,b.matrix_id as matrix_id2 from meeting_devices a join (select * from devices where matrix_id is not null) b on a.ip_addr=b.ip_addr where a.meeting_id='" + meeting_id + "' and a.dev_type='04' and a.enabled='01'";
        Map<String, String> param = Config.getParameters();
        param.put("ql", querySql);
        RequestManager.getInstance().mServiceStore.do_query(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String data) {
                        MettingDeviceBean mettingDeviceBean = new Gson().fromJson(data, MettingDeviceBean.class);
                        if (mettingDeviceBean.getSuccess()) {
                            List<MettingDeviceBean.RowsBean> rows = mettingDeviceBean.getRows();
                            String outMatrix = "";
                            // Builds source/target id pairs. For source 3 and targets 7 and 9, the
                            // first pass gives "3,7" and the second gives "3,7,3,9".
                            for (int i = 0; i < rows.size(); i++) {
                                if (i > 0) {
                                    outMatrix = outMatrix + "," + rowsBean.getMatrix_id() + "," + rows.get(i).getMatrix_id();
                                } else {
                                    outMatrix = rowsBean.getMatrix_id() + "," + rows.get(i).getMatrix_id();
                                }
                            }
                            // With no targets, execSocketCmdA runs instead of START; the "04"
                            // broadcast is sent in both cases.
                            if (TextUtils.isEmpty(outMatrix))
                                execSocketCmdA();
                            else
                                sendMessage(rowsBean, outMatrix);
                            sendExternalVideo("",null,"04");
                        } else {
                            ToastUtil.showSingletonShort("异常");
                        }
                    }

                    @Override
                    public void onError(String data) {
                        ToastUtil.showSingletonShort("异常");
                        LogUtils.e("doQuery onError", data);
                    }
                }));
    }

    /**
     * Publishes a throw-screen START with shareMode "02". The fields are joined by the separator
     * \~^ in this order: display name, tid, message type, JSON body, current time in ms, client
     * IP.
     */
    private void sendMessage(ExternalViedeoBean.RowsBean rowsBean, String matrixIds) {
        try {
            MqttManagerV3 mqttManagerV3 = MqttManagerV3.getInstance();
            JSONObject object = new JSONObject();
            object.put("action", "START");
            object.put("shareMode", "02");
            object.put("matrix_id", rowsBean.getMatrix_id());
            object.put("matrix_ids", matrixIds);
            String msg = object.toString();
            String clientId = Config.clientInfo.getString("tid");
            String content = Config.clientInfo.getString("display_name") + "\\~^" + clientId + "\\~^" + MsgType.MSG_THROW_SCREEN + "\\~^" + msg + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
            mqttManagerV3.send(content, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Uses the same envelope as sendMessage, but with action STOP and no matrix ids.
     */
    private void sendStopMessage() {
        try {
            MqttManagerV3 mqttManagerV3 = MqttManagerV3.getInstance();
            JSONObject object = new JSONObject();
            object.put("action", "STOP");
            object.put("shareMode", "02");
            String msg = object.toString();
            String clientId = Config.clientInfo.getString("tid");
            String content = Config.clientInfo.getString("display_name") + "\\~^" + clientId + "\\~^" + MsgType.MSG_THROW_SCREEN + "\\~^" + msg + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
            mqttManagerV3.send(content, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Publishes a broadcast-video message whose body is the bean as JSON, or empty when obj is
     * null. The fields are: the literal "me", tid, message type, body, type ("all" or "04"), and
     * the literal "parent".
     */
    private void sendExternalVideo(String target, ExternalViedeoBean.RowsBean obj,String type) {
        try {
            MqttManagerV3 mqttManagerV3 = MqttManagerV3.getInstance();
            String msg = "";
            if (obj != null) {
                Gson gson = new Gson();
                msg = gson.toJson(obj);
            }
            String clientId = Config.clientInfo.getString("tid");
            String content = "me\\~^" + clientId + "\\~^" + MsgType.MSG_BROADCAST_VIDEO + "\\~^" + msg + "\\~^"+type+"\\~^parent";
            // Every call in this activity passes "" as target.
            mqttManagerV3.send(content, target);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes the RxBus subscription so a finished activity stops handling events; the
        // decoder and reader are stopped in surfaceDestroyed instead.
        mCompositeDisposable.clear();
    }

    @Override
    public void onBackPressed() {
        // A type "02" device can't leave while Config.external marks an active cast. The key is
        // ignored until a broadcast message clears it.
        if (dev_type.equals("02")) {
            if (TextUtils.isEmpty(Config.external)) {
                super.onBackPressed();
            }
        }else {
            super.onBackPressed();
        }
    }

    /**
     * FrameGetThread calls this for each frame; data, size and isConfig go unchanged to the
     * decoder created in surfaceCreated.
     */
    @Override
    public void onFrameGot(byte[] data, int size, boolean isConfig) {
        decoder.onFrameGot(data,size,isConfig);
    }

    /**
     * Stops the old reader before starting a new one for host, so the replaced thread is told to
     * stop first.
     */
    @Override
    public void reStart(String host) {
        if (frameGetThread != null){
            frameGetThread.stopThread();
            frameGetThread = null;
        }
        frameGetThread = new FrameGetThread(this);
        frameGetThread.setHost(host);
        frameGetThread.start();
    }
}
