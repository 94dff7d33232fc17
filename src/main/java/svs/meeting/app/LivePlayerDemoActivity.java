/*
 * Intent extras supply the URL, label, flag, role and share type; isPlayer marks the terminal that
 * started the stream. A NodePlayer plays the URL, and an RxBus subscription closes the screen when
 * a stop for this share arrives. Ending a stream sends FORCESTOP with the flag's message type and
 * sets isStopEd, which keeps onDestroy from passing the stream to the floating service. onDestroy
 * also asks the server to return a video connection for clients that are neither leaders nor
 * dev_type "01".
 */
package svs.meeting.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import cn.nodemedia.NodePlayer;
import cn.nodemedia.NodePlayerDelegate;
import cn.nodemedia.NodePlayerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.activity.BaseActivity;
import svs.meeting.data.Config;
import svs.meeting.data.EventEntity;
import svs.meeting.data.MettingDeviceBean;
import svs.meeting.data.MsgType;
import svs.meeting.service.FloatPointService;
import svs.meeting.service.MqttManagerV3;
import svs.meeting.util.DisplayHelper;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.RxBus;
import svs.meeting.util.ServiceUtils;
import svs.meeting.util.ToastUtil;
import svs.meeting.widgets.CustomPopWindow;
import svs.meeting.widgets.TipsDialogFragment;

/**
 * Full-screen player of a live stream, rtmp://LOCAL_HOST/live/<name> (flag 1: a screen share,
 * MSG_SHARE; flag 2: a video the server transcodes, MSG_VIDEO_SHARE), or of a file on the web
 * server (no flag). Leaving a live stream without ending it hands it to FloatPointService, whose
 * bubble opens this screen again.
 */
public class LivePlayerDemoActivity extends BaseActivity implements NodePlayerDelegate {
    // the name ServiceUtils.isServiceWork looks for
    private static final String FLOAT_POINT_SERVICE = "svs.meeting.service.FloatPointService";
    /**
     * Created and started in onCreate, stopped and released in onDestroy.
     */
    private NodePlayer np;
    private TextView tvExit;
    private String playUrl, userLabel, shareType, devType, videoName, shareOpen;
    /**
     * 0 is a file, 1 a screen share, 2 a transcoded video. It picks the message type for stopping
     * and following, and whether leaving hands the stream on.
     */
    private int flag;
    private boolean isPlayer;//本机发起的视频
    private boolean isStopEd = false;//已结束,不再转到悬浮窗
    private View contentView;
    /**
     * A new window is built on every showPop; the cancel button dismisses the latest one.
     */
    private CustomPopWindow popWindow;
    private CompositeDisposable mCompositeDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_player);
        Intent intent = getIntent();
        playUrl = intent.getStringExtra("playUrl");
        userLabel = intent.getStringExtra("userLabel");
        flag = intent.getIntExtra("flag", 0);
        shareType = intent.getStringExtra("shareType");
        videoName = intent.getStringExtra("videoName");
        isPlayer = intent.getBooleanExtra("isPlayer", false);
        // With no devType extra, this device's own dev_type is used.
        devType = intent.hasExtra("devType") ? intent.getStringExtra("devType") : Config.clientInfo.optString("dev_type");
        shareOpen = Config.meetingInfo.optString("shareOpen");

        tvExit = findViewById(R.id.tv_exit);
        tvExit.setText(userLabel);
        tvExit.setOnClickListener(v -> onBackPressed());
        // In forced mode back is ignored too, so no way out is shown.
        if (isForced()) {
            tvExit.setVisibility(View.GONE);
        }

        NodePlayerView playerView = findViewById(R.id.live_player_view);
        playerView.setRenderType(NodePlayerView.RenderType.SURFACEVIEW);
        playerView.setUIViewContentMode(NodePlayerView.UIViewContentMode.ScaleToFill);
        np = new NodePlayer(this);
        np.setPlayerView(playerView);
        np.setNodePlayerDelegate(this);
        np.setHWEnable(true);
        np.setBufferTime(0);
        np.setMaxBufferTime(1000);
        np.setInputUrl(playUrl);
        // Playback events reach onEventCallback, which only logs them.
        np.start();

        createPop();
        mCompositeDisposable = new CompositeDisposable();
        // Kept in the disposable so onDestroy can stop handleMsg after the screen is gone. It is
        // observed on the main thread because handleMsg calls finish.
        mCompositeDisposable.add(RxBus.getInstance().toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleMsg));

        // Only the terminal that started a transcoded video announces it; a screen share (flag 1)
        // is not announced here.
        if (isPlayer && flag == 2) {
            // MainActivitySec forwards these to devices that join later
            Config.videoName = videoName;
            Config.userLabel = userLabel;
            startSend();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When this screen is in front again, for example opened from the bubble, the floating
        // service is stopped.
        if (ServiceUtils.isServiceWork(this, FLOAT_POINT_SERVICE)) {
            stopService(new Intent(this, FloatPointService.class));
        }
    }

    @Override
    protected void onDestroy() {
        np.stop();
        np.release();
        // Reads this client's own dev_type from Config, not devType from the intent. The request's
        // result is only logged.
        boolean needConn = !"01".equals(Config.clientInfo.optString("isleader")) && !"01".equals(Config.clientInfo.optString("dev_type"));
        if (needConn) {//归还连接数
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
        // A file (flag 0) never goes to the floating window, and neither does a stream ended by
        // stopSend or by a stop message.
        if (!isStopEd && flag != 0) {//直播未结束,转到悬浮窗
            startFloatService();
        }
        mCompositeDisposable.clear();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A dev_type "01" device chooses in the popup; a forced viewer is ignored. The starter
        // must confirm, since OK ends the stream for all. Any other viewer leaves at once, and
        // onDestroy hands a live stream to the floating window.
        if ("01".equals(devType)) {
            showPop();
        } else if (isForced()) {
            return;
        } else if (isPlayer) {
            showTipsView("确定退出吗？");
        } else {
            finish();
        }
    }

    /** A share the meeting forces on (shareOpen "02"): viewers who did not start it cannot leave. */
    private boolean isForced() {
        // Example: shareOpen "02", flag 1, devType "02", isPlayer false gives true. A file (flag
        // 0) or the starter is never forced.
        return "02".equals(shareOpen) && flag != 0 && !"01".equals(devType) && !isPlayer;
    }

    @Override
    public void onEventCallback(NodePlayer nodePlayer, int event, String msg) {
        LogUtils.i("livePaly", event + ":" + msg);
    }

    /**
     * Built once in onCreate; every showPop reuses contentView. For the starter, the option to
     * leave while the stream goes on is hidden, so only ending and cancelling are left.
     */
    private void createPop() {
        contentView = LayoutInflater.from(this).inflate(R.layout.pop_video, null);
        TextView tvNotFinish = contentView.findViewById(R.id.tv_not_finish);
        TextView tvFinish = contentView.findViewById(R.id.tv_finish);
        TextView tvCancel = contentView.findViewById(R.id.tv_cancel);
        if (isPlayer) {
            tvNotFinish.setVisibility(View.GONE);
        }
        //退出,直播继续
        tvNotFinish.setOnClickListener(v -> finish());
        //结束直播
        tvFinish.setOnClickListener(v -> {
            stopSend();
            finish();
        });
        tvCancel.setOnClickListener(v -> popWindow.dissmiss());
    }

    private void showPop() {
        popWindow = new CustomPopWindow.PopupWindowBuilder(this)
                .setView(contentView)
                .closeAct(true)
                .setClippingEnable(false)
                .enableBackgroundDark(true)
                .setBgDarkAlpha(5.0f)
                .enableOutsideTouchableDissmiss(true)
                .create()
                .showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    private void showTipsView(String tipContent) {
        final TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(tipContent);
        dialogFragment.show(getSupportFragmentManager(), "exitLive");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onClickOk() {
                // Ends the stream for everyone, then leaves. Cancel keeps playing.
                stopSend();
                finish();
            }
        });
    }

    private void startFloatService() {
        // From Android 6.0, drawing over other apps needs this permission. Without it only a toast
        // is shown and the stream is not handed on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            ToastUtil.showSingletonShort("同屏,视频点播等需要取得权限以使用悬浮窗,否则无法正常运行");
            return;
        }
        Intent intent = new Intent(this, FloatPointService.class);
        intent.putExtra("playUrl", playUrl);
        intent.putExtra("flag", flag);
        intent.putExtra("userLabel", userLabel);
        startService(intent);
    }

    /**
     * Announces the transcoded video to the devices of its share type, as MainActivitySec
     * forwards it to devices that join later.
     */
    private void startSend() {
        // Enabled devices of this meeting. shareType "03" keeps only dev_type "04", "02" keeps
        // only dev_type "02", and any other value keeps all of them.
        String sql = "select * from meeting_devices where meeting_id=" + Config.meetingId + " and enabled='01'";
        if ("03".equals(shareType)) {
            sql += " and dev_type='04'";
        } else if ("02".equals(shareType)) {
            sql += " and dev_type='02'";
        }
        Map map = Config.getParameters();
        map.put("ql", sql);
        RequestManager.getInstance().mServiceStore.do_query(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            MettingDeviceBean bean = new Gson().fromJson(result, MettingDeviceBean.class);
                            // A failed query or a reply with no rows sends nothing.
                            if (!bean.getSuccess() || bean.getRows() == null) return;
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("action", "START");
                            jsonObject.put("width", DisplayHelper.getScreenWidth(getApplicationContext()));
                            jsonObject.put("height", DisplayHelper.getScreenHeight(getApplicationContext()));
                            jsonObject.put("videoName", videoName);
                            jsonObject.put("userLabel", userLabel);
                            jsonObject.put("playType", shareType);
                            jsonObject.put("pid", Config.PID);
                            jsonObject.put("success_01", true);
                            jsonObject.put("success_02", false);
                            // A missing tid throws a JSONException, caught below, so nothing is
                            // sent.
                            String tid = Config.clientInfo.getString("tid");
                            for (MettingDeviceBean.RowsBean row : bean.getRows()) {
                                if (!tid.equals(row.getTid())) {//排除自己
                                    // One message per device, addressed by that device's ip_addr.
                                    send(MsgType.MSG_VIDEO_SHARE, jsonObject, row.getIp_addr());
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {
                        LogUtils.e("do_query onError", errorMsg);
                    }
                }));
    }

    /** Ends the live stream for everyone; a file has nobody else to tell. */
    private void stopSend() {
        // Set first, so onDestroy after finish skips the floating window even if sending throws.
        isStopEd = true;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "FORCESTOP");
            if (flag == 1) {
                jsonObject.put("shareMode", "01");
                // Sent with an empty address, unlike the per-device announcement in startSend.
                send(MsgType.MSG_SHARE, jsonObject, "");
            } else if (flag == 2) {
                jsonObject.put("pid", Config.PID);
                send(MsgType.MSG_VIDEO_SHARE, jsonObject, "");
                // PID is cleared only after it has gone into the stop message.
                Config.PID = "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void send(String msgType, JSONObject body, String ip) throws JSONException {
        // Fields in order: display name, tid, message type, JSON body, current time in
        // milliseconds, client IP, joined by the separator. A missing display_name or tid throws a
        // JSONException to the caller.
        String msg = Config.clientInfo.getString("display_name") + "\\~^" + Config.clientInfo.getString("tid") + "\\~^" + msgType
                + "\\~^" + body.toString() + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
        MqttManagerV3.getInstance().send(msg, ip);
    }

    /** The end of the share this player shows closes it. */
    private void handleMsg(Object o) {
        // Other RxBus events are ignored.
        if (!(o instanceof EventEntity)) return;
        EventEntity.MQEntity mqEntity = ((EventEntity) o).getMqEntity();
        if (mqEntity == null) return;
        try {
            boolean isShare = flag == 1 && MsgType.MSG_SHARE.equals(mqEntity.getMsgType());
            boolean isVideoShare = flag == 2 && MsgType.MSG_VIDEO_SHARE.equals(mqEntity.getMsgType());
            if (!isShare && !isVideoShare) return;
            String action = new JSONObject(mqEntity.getContent()).getString("action");
            // Trace: with flag 1, MSG_SHARE with "STOP" or "FORCESTOP" closes. With flag 2,
            // MSG_VIDEO_SHARE with any action other than "START" closes, for example "FORCESTOP".
            // A "START" keeps playing.
            if ((isShare && ("STOP".equals(action) || "FORCESTOP".equals(action))) || (isVideoShare && !"START".equals(action))) {
                // So onDestroy does not pass the ended stream to the floating window.
                isStopEd = true;
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
