/*
 * Runs a background screen-sharing session: it captures the display through a MediaProjection,
 * encodes it with ScreenRecorder, streams the FLV packets to an RTMP address, and shows a
 * draggable floating button while sharing. onCreate first works out the capture size, then
 * startPush builds the projection, sender and recorder and starts them. It then announces the
 * share over MQTT once a server request succeeds. The projection grant is read from static fields
 * on MainActivitySec, so that result must be stored before the service is created. onDestroy
 * reverses the work: it sends a STOP message, removes the overlay, stops the recorder and sender,
 * and stops the projection.
 */
package net.brivora.screenrecorder.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.MediaCodec;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.brivora.screenrecorder.core.RESCoreParameters;
import net.brivora.screenrecorder.rtmp.RESFlvData;
import net.brivora.screenrecorder.rtmp.RESFlvDataCollecter;
import net.brivora.screenrecorder.task.RtmpStreamingSender;
import net.brivora.screenrecorder.task.ScreenRecorder;

import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.activity.FilesShowOfPerson;
import svs.meeting.app.MainActivitySec;
import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.EventEntity;
import svs.meeting.data.MsgType;
import svs.meeting.service.MqttManagerV3;
import svs.meeting.util.DisplayHelper;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.RxBus;
import svs.meeting.util.StringUtils;
import svs.meeting.util.ToastUtil;

public class RecordService2 extends Service {
    private static final String TAG = "RService2";
    private RESCoreParameters coreParameters;
    private ExecutorService executorService;

    /**
     * Created in startPush and set back to null in stopPush. Being static, it is shared by every
     * instance and can be reached without a reference to the service.
     */
    public static RtmpStreamingSender streamingSender;
    private MediaProjectionManager mMediaProjectionManager;
    private ScreenRecorder mVideoRecorder;
    private WindowManager wm;
    /**
     * Capture size after the preference-based scaling in createEnvironment, always rounded down to
     * even numbers.
     */
    private int windowWidth;
    private int windowHeight;
    private int dpi;

    private MediaCodec mMediaCodec;

    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private byte[] mPpsSps;
    /**
     * Obtained at most once, in startVirtualDisplay, and stopped in onDestroy.
     */
    private MediaProjection mMpj;
    private WindowManager mWindowManager;
    private View mLayout;
    private WindowManager.LayoutParams param;
    private GestureDetector mGD;
    private View.OnTouchListener listener;

    @Override
    public void onCreate() {
        super.onCreate();
        mMediaProjectionManager = (MediaProjectionManager) getApplicationContext()
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Must run before startPush, because the recorder and sender are built from windowWidth,
        // windowHeight and dpi.
        createEnvironment();

        // Any failure while starting the push is only printed, so the service keeps running and
        // the overlay is still shown.
        try {
            startPush();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        mWindowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // On Android M and later, without overlay permission the method returns here, skipping
        // both the floating button and the jingyin call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                return;
            }
        }
        showView();
        if (MainActivitySec.instance != null) MainActivitySec.instance.jingyin(); // null when the meeting screen is MainActivity
    }

    private void showView() {
        // Guards against adding a second overlay window when one is already attached.
        if (mLayout != null) return;
        mLayout = LayoutInflater.from(this).inflate(R.layout.float_btn,null);
        param=new WindowManager.LayoutParams();
        // TYPE_SYSTEM_ALERT is used on older releases, and TYPE_APPLICATION_OVERLAY replaces it
        // from Android O on.
        param.type=WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            param.type= WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        param.format=PixelFormat.RGBA_8888;
        param.flags=WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;//这个效果不带back键.
        // Touches outside the small button pass through to the windows behind it.
        param.flags|=WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        param.alpha=1.0f;
        param.gravity=Gravity.LEFT|Gravity.TOP;//调整悬浮窗口至左上角
        // The button is 120x40 dp in pixels; at density 2.0 that gives 240x80.
        param.width= (int) (120 * getResources().getDisplayMetrics().density);
        param.height= (int) (40 * getResources().getDisplayMetrics().density);
        //setting the X and Y from where window should appear.
        param.x=getResources().getDisplayMetrics().widthPixels-param.width-getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        param.y=param.height;
        param.x = PreferenceManager.getDefaultSharedPreferences(RecordService2.this).getInt("float_btn_x", param.x);
        param.y = PreferenceManager.getDefaultSharedPreferences(RecordService2.this).getInt("float_btn_y", param.y);
        mWindowManager.addView(mLayout,param);
        // x and y hold the window position captured in onDown, and mScroll records whether the
        // current gesture has become a drag.
        mGD = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            int x;
            int y;
            public boolean mScroll;

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap only posts a stop_push2 event on RxBus; this method does not stop anything
                // directly.
                RxBus.getInstance().send(new EventEntity<>(
                        "stop_push2", "stop_push"));
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // A gesture becomes a drag only once the finger has moved farther than the touch
                // slop. With a slop of 8, a move of 3 and 4 px is 5 px and is not yet a drag.
                if(!mScroll){
                    double moveDis=Math.sqrt((e1.getX()-e2.getX())*(e1.getX()-e2.getX())+(e1.getY()-e2.getY())*(e1.getY()-e2.getY()));
                    if(moveDis> ViewConfiguration.get(RecordService2.this).getScaledTouchSlop()){
                        mScroll=true;
                    }
                }
                if(!mScroll) return false;
                final WindowManager.LayoutParams param = (WindowManager.LayoutParams) mLayout.getLayoutParams();
                // The new position is the position at touch-down plus the finger's raw screen
                // offset. Raw coordinates are used because the view itself moves under the finger.
                int x = (int) (this.x + e2.getRawX() - e1.getRawX());
                int y =(int) (this.y+ e2.getRawY() - e1.getRawY());
                param.x = x;
                param.y = y;
                mWindowManager.updateViewLayout(mLayout, param);
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Also guards against a touch arriving after hideView has cleared mLayout.
                if(mLayout==null) return true;
                mScroll=false;
                final WindowManager.LayoutParams param = (WindowManager.LayoutParams) mLayout.getLayoutParams();
                x=param.x;
                y=param.y;
                return super.onDown(e);
            }
        });
        listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch on the button is routed through the gesture detector.
                return mGD.onTouchEvent(event);
            }
        };
        mLayout.setOnTouchListener(listener);
    }

    private void hideView() {
        if (mLayout == null) return;
        mWindowManager.removeView(mLayout);
        // Clearing the field lets showView add the overlay again later.
        mLayout = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Scales the full display size by the factor chosen with screen_pushing_res_index. Index 0, or
     * any value outside 1–5, keeps full size. The compound assignments truncate back to int:
     * 1080x2340 at index 1 gives 810x1755.
     */
    private void createEnvironment() {
        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowWidth = wm.getDefaultDisplay().getWidth();
        windowHeight = wm.getDefaultDisplay().getHeight();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        dpi = displayMetrics.densityDpi;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RecordService2.this);
        int idx = pref.getInt("screen_pushing_res_index", 0);
        switch (idx){
            case 1:
                windowWidth*=0.75;
                windowHeight*=0.75;
                break;
            case 2:
                windowWidth*=0.5;
                windowHeight*=0.5;
                break;
            case 3:
                windowWidth*=0.3;
                windowHeight*=0.3;
                break;
            case 4:
                windowWidth*=0.25;
                windowHeight*=0.25;
                break;
            case 5:
                windowWidth*=0.2;
                windowHeight*=0.2;
                break;
        }
        // Odd sides are rounded down, so 1755 becomes 1754, keeping both dimensions even as 4:2:0
        // video frames need.
        if ((windowWidth & 1) == 1) {
            windowWidth--;
        }
        if ((windowHeight & 1) == 1) {
            windowHeight--;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and a recreated
        // service runs onCreate and pushes again.
        return Service.START_STICKY;
    }

    private void startPush() {
        Config.isPushScreen = 1;
        // The projection must exist before this point, because it is passed into the
        // ScreenRecorder constructor below.
        startVirtualDisplay();
        streamingSender = new RtmpStreamingSender(windowWidth, windowHeight);
        streamingSender.sendStart(Config.VIDEOPUSH_URL);
        // Hands each encoded FLV packet from the recorder straight to the shared sender.
        RESFlvDataCollecter dataCollecter = new RESFlvDataCollecter() {
            @Override
            public void collect(RESFlvData flvData, int type) {
                System.out.println("type==" + type + " flvData==" + flvData.size);
                streamingSender.sendFood(flvData, type);
            }
        };
        coreParameters = new RESCoreParameters();
        // The default bitrate is 1,536,000 bps, kept whenever the quality string is "auto",
        // missing or malformed.
        int bitrate = 1500 * 1024;
        try {
            String bitStr = "";
            // flat_quality is preferred when isUseFlat is "02"; otherwise quality is used, and an
            // empty string is the fallback.
            if (Config.meetingInfo.has("isUseFlat") && Config.meetingInfo.getString("isUseFlat").equals("02")
                    && Config.meetingInfo.has("flat_quality")) {
                bitStr = Config.meetingInfo.getString("flat_quality");
            }
            if (StringUtils.isEmpty(bitStr)) {
                if (Config.meetingInfo.has("quality")) {
                    bitStr = Config.meetingInfo.getString("quality");
                } else {
                    bitStr = "";
                }
            }
            if (!bitStr.equals("auto")) {
                // only accept "<width>x<height>" values
                String[] sides = bitStr.split("x");
                Integer.parseInt(sides[0]);
                Integer.parseInt(sides[1]);
                bitrate = getBit(bitStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
            bitrate = 1500 * 1024;
        }

        // An existing recorder is reused, and start is called on it again.
        if (mVideoRecorder == null) {
            mVideoRecorder = new ScreenRecorder(dataCollecter, windowWidth, windowHeight, bitrate, dpi, mMpj);
        }
        mVideoRecorder.start();

        // The sender loop runs on a pool thread after the recorder has started producing packets.
        executorService = Executors.newCachedThreadPool();
        executorService.execute(streamingSender);

        new Thread(() -> {
            LogUtils.e("准备发送..............");
            sendmqtt_start();
        }).start();
    }

    /**
     * Asks the server to register the share with action "03". Only after a success reply does it
     * publish a START message over MQTT. The message joins display name, tid, message type, JSON
     * body, epoch milliseconds and client IP with the "\\~^" separator.
     */
    private void sendmqtt_start() {
        Map<String, String> parameters = Config.getParameters();
        parameters.put("action", "03");
        RequestManager.getInstance().mServiceStore.video_conn_handle(parameters)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject resultJson = new JSONObject(result);
                            // Both a success value other than "true" and a missing key end the
                            // attempt. A missing key throws JSONException, which is only printed.
                            if (resultJson.getString("success").equals("true")) {
                                JSONObject startObj = new JSONObject();
                                int screenHeight = DisplayHelper.getScreenHeight(getApplicationContext());
                                int screenWidth = DisplayHelper.getScreenWidth(getApplicationContext());
                                MqttManagerV3 mqttManagerV3 = MqttManagerV3.getInstance();
                                try {
                                    String tid = Config.clientInfo.getString("tid");
                                    String displayname = Config.clientInfo.getString("display_name");
                                    startObj.put("action", "START");
                                    startObj.put("shareMode", "01");
                                    startObj.put("videoName", "screen_push");
                                    // Reports the real screen size, not the scaled capture size
                                    // used for encoding.
                                    startObj.put("width", screenWidth);
                                    startObj.put("height", screenHeight);
                                    startObj.put("userLabel", displayname);
                                    startObj.put("success_01", true);
                                    startObj.put("success_02", false);
                                    String body = startObj.toString();
                                    Config.publishLabel = displayname;
                                    String message = displayname + "\\~^" + tid + "\\~^" + MsgType.MSG_SHARE + "\\~^" + body + "\\~^"
                                            + (new Date()).getTime() + "\\~^" + Config.CLIENT_IP;
                                    mqttManagerV3.send(message, "");
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            } else {
                                // Shown when the server answers but does not report success; no
                                // MQTT message is sent.
                                ToastUtil.showSingletonShort("发起错误");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        LogUtils.e("doQuery onError", error);
                        ToastUtil.showSingletonShort("异常");
                    }
                }));
    }

    /**
     * A new formatter is made on each call, so concurrent calls share no formatter state. Unlike
     * the start message, which uses epoch milliseconds, the stop message carries this
     * yyyyMMddHHmmss text.
     */
    private static String getNowTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        return simpleDateFormat.format(new Date());
    }

    /**
     * The recorder is quit first so no more packets reach the sender, and the sender is then
     * stopped and quit. shutdown lets the running sender task finish rather than interrupting it.
     * Each field is nulled so a repeated call does nothing.
     */
    private void stopPush() {
        LogUtils.i("stopPush", " stopPush ");
        if (mVideoRecorder != null) {
            mVideoRecorder.quit();
            mVideoRecorder = null;
        }
        if (streamingSender != null) {
            streamingSender.sendStop();
            streamingSender.quit();
            streamingSender = null;
        }
        if (executorService != null) {
            executorService.shutdown();
            executorService = null;
        }
    }

    /**
     * Builds the projection once from the result stored on MainActivitySec. The stored grant is
     * then cleared there and on FilesShowOfPerson, so a later call cannot build another projection
     * from it.
     */
    private void startVirtualDisplay() {
        if (mMpj == null) {
            mMpj = mMediaProjectionManager.getMediaProjection(MainActivitySec.mResultCode, MainActivitySec.mResultIntent);
            MainActivitySec.mResultCode = 0;
            MainActivitySec.mResultIntent = null;
            try {
                FilesShowOfPerson.mResultCode = 0;
                FilesShowOfPerson.mResultIntent = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mMpj == null) {
        }
    }

    /**
     * Failures while stopping or releasing the codec are swallowed silently.
     */
    private void release() {
        LogUtils.i(TAG, " release() ");
        try {
            if (null != mMediaCodec) {
                mMediaCodec.stop();
                mMediaCodec.release();
                mMediaCodec = null;
            }

        } catch (Throwable e) {
        }
    }

    @Override
    public void onDestroy() {
        try {
            Config.isPushScreen = 0;
            sendStopMsg();
            hideView();
            stopPush();
            release();
            if (mMpj != null) {
                mMpj.stop();
            }
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so it can be called without a service instance. The send runs on a fresh thread, off
     * the caller's thread, and any failure, such as missing client info, is only printed.
     */
    public static void sendStopMsg() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String tid = null;
                try {
                    tid = Config.clientInfo.getString("tid");
                    String displayname = Config.clientInfo.getString("display_name");
                    MqttManagerV3 mqttManagerV3 = MqttManagerV3.getInstance();
                    JSONObject stopObj = new JSONObject();
                    stopObj.put("action", "STOP");
                    stopObj.put("shareMode", "01");
                    String body = stopObj.toString();
                    String message = displayname + "\\~^" + tid + "\\~^" + MsgType.MSG_SHARE + "\\~^" + body + "\\~^"
                            + getNowTime() + "\\~^" + Config.CLIENT_IP;
                    mqttManagerV3.send(message, "");
                    LogUtils.e("MqttSend", message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Maps a "<width>x<height>" label to a bitrate in bits per second; for example, "854x480"
     * gives 512,000. Any label not listed, even a valid one such as "640x360", falls back to
     * 1,024,000.
     */
    private int getBit(String bitStr) {
        int bitrate;
        switch (bitStr) {
            case "1366x768":
                bitrate = 1300 * 1024;
                break;
            case "1280x720":
                bitrate = 1200 * 1024;
                break;
            case "1024x576":
                bitrate = 1100 * 1024;
                break;
            case "960x540":
                bitrate = 1000 * 1024;
                break;
            case "854x480":
                bitrate = 500 * 1024;
                break;
            case "720x405":
                bitrate = 300 * 1024;
                break;
            case "1920x1080":
                bitrate = 1500 * 1024;
                break;
            case "1600x900":
                bitrate = 1400 * 1024;
                break;
            default:
                bitrate = 1000 * 1024;
        }
        return bitrate;
    }
}
