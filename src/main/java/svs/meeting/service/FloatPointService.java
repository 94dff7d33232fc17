/*
 * Keeps a small tap target floating in the top-right corner over other apps and opens a video
 * player when it is tapped. onCreate adds the view if overlay drawing is allowed. Each
 * onStartCommand copies the intent's playback details into fields and updates the label, and the
 * gesture handler reads those fields on tap. Leaders and devices of type "01" open the player at
 * once; others first ask the server for a connection. The isPlayer extra is also copied into
 * shared Config state.
 */
package svs.meeting.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.activity.PlayVideoActivity;
import svs.meeting.app.LivePlayerDemoActivity;
import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.ResultObserver;
import svs.meeting.util.ToastUtil;

public class FloatPointService extends Service {
    private static final String TAG = "FloatPointService";
    private String userLabel;
    private String playUrl;
    private int flag;
    private boolean isPlayer;
    private boolean controller;
    private boolean isResume;
    /**
     * Chooses which player a tap opens: false opens the live player, true opens the shared-video
     * player through startShareVideo.
     */
    private boolean isVideoShare=false;
    private int type;
    private String devType;
    // 控制悬浮框的单击
    private GestureDetector mGD;
    // 悬浮窗View的参数
    private WindowManager.LayoutParams param;
    private WindowManager mWindowManager;
    private View mLayout;
    private TextView tvEnter;
    private View.OnTouchListener listener;

    @Override
    public void onCreate() {
        super.onCreate();

        mWindowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // Without overlay permission on Android 6.0 and later the view is never added, so mLayout
        // and tvEnter stay null for the life of this instance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            return;
        }
        showView();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, throws on the first extra read. The catch
        // swallows it, and all fields keep their previous values.
        try {
            userLabel = intent.getStringExtra("userLabel");
            playUrl = intent.getStringExtra("playUrl");
            Log.e("infoo","floatservice playUrl"+playUrl);
            isVideoShare = intent.getBooleanExtra("isVideoShare", false);
            flag = intent.getIntExtra("flag", 0);
            isPlayer = intent.getBooleanExtra("isPlayer",false);
            controller = intent.getBooleanExtra("controller", false);
            isResume = intent.getBooleanExtra("isResume",false);
            // Stored in shared Config as 1 or 0, so the value is visible outside this service's
            // fields.
            if (isPlayer){
                Config.isPlayer = 1;
            }else {
                Config.isPlayer = 0;
            }
        } catch (Exception e) {

        }
        // tvEnter is null when the overlay was never added, and then the label update is skipped.
        if (tvEnter != null) {
            tvEnter.setText(userLabel);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void showView() {
        // The guard keeps a second call from adding a second overlay window.
        if (mLayout != null) return;
        mLayout = LayoutInflater.from(this).inflate(R.layout.float_point, null);
        tvEnter = mLayout.findViewById(R.id.tv_enter);
        // 设置LayoutParam
        param = new WindowManager.LayoutParams();
        // Apps may only use TYPE_APPLICATION_OVERLAY for windows over other apps from Android 8.0
        // on; earlier versions keep the system-alert type.
        param.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            param.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        param.format = PixelFormat.RGBA_8888;
        param.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // Anchored in the top-right corner and sized to its content. The flags keep key focus away
        // from it and let touches outside it reach the app beneath.
        param.gravity = Gravity.TOP | Gravity.END;
        param.width = WindowManager.LayoutParams.WRAP_CONTENT;
        param.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // 显示浮窗
        mWindowManager.addView(mLayout, param);

        // 设置对mLayout 的touch事件
        mGD = new GestureDetector(FloatPointService.this, new GestureDetector.SimpleOnGestureListener() {
            int x, y;
            public boolean mScroll;
            Long lastTouchTime = 0L;

            public boolean onDown(MotionEvent e) {
                return super.onDown(e);
            }


            public boolean onSingleTapUp(MotionEvent e) {
                //防连击,在500毫秒内点击多次
                if (lastTouchTime != 0 && (System.currentTimeMillis() - lastTouchTime) < 500) {
                    lastTouchTime = System.currentTimeMillis();
                    return true;
                } else {
                    lastTouchTime = System.currentTimeMillis();
                }
                try {
                    // Leaders, or devices whose dev_type is "01", skip the server check. If a key
                    // is missing, getString throws JSONException; it is caught, and the tap falls
                    // through to the server request.
                    if (Config.clientInfo.getString("isleader").equals("01") || Config.clientInfo.getString("dev_type").equals("01")) {
                        if (!isVideoShare) {
                            Bundle bundle = new Bundle();
                            bundle.putString("playUrl", playUrl);
                            bundle.putInt("flag", flag);
                            bundle.putString("userLabel", userLabel);
                            Intent intent = new Intent(FloatPointService.this, LivePlayerDemoActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }else startShareVideo(playUrl,userLabel);
                        return true;
                    }
                }catch (JSONException e2){
                    e2.printStackTrace();
                }
                // Other clients ask the server for a connection with action "01". The request runs
                // on an IO thread, and the result is handled on the main thread, where activities
                // and toasts are started.
                Map parameters = Config.getParameters();
                parameters.put("action", "01");
                RequestManager.getInstance().mServiceStore.video_conn_handle(parameters)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                            @Override
                            public void onSuccess(String s) {
                                try {
                                    JSONObject jsonObject = new JSONObject(s);
                                    String success = jsonObject.getString("success");
                                    // The player opens only when success is the string "true". Any
                                    // other value shows a toast saying the connection limit is
                                    // reached and the user should retry after another client
                                    // leaves screen sharing.
                                    if (success.equals("true")) {
                                        if (!isVideoShare) {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("playUrl", playUrl);
                                            bundle.putInt("flag", flag);
                                            bundle.putString("userLabel", userLabel);
                                            Intent intent = new Intent(FloatPointService.this, LivePlayerDemoActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                        }else startShareVideo(playUrl,userLabel);
                                    } else ToastUtil.showSingletonLong("连接数已达上限，请等待其他客户端退出同屏后再试");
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
                return true;
            }

            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                return false;
            }
        });

        // Every touch on the overlay goes to the gesture detector, and its return value decides
        // whether the view consumes the event.
        listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGD.onTouchEvent(event);
            }
        };
        mLayout.setOnTouchListener(listener);
    }

    /**
     * 隐藏悬浮框
     */
    private void hideView() {
        // mLayout being null means nothing is on screen, so a call made twice, or before the view
        // was added, does nothing.
        if (mLayout == null) return;
        mWindowManager.removeView(mLayout);
        mLayout = null;
    }

    @Override
    public void onDestroy() {
        // 隐藏悬浮窗，释放资源
        hideView();
        super.onDestroy();
    }

    /**
     * Opens the shared-video player instead of the live player. It always passes flag as 1,
     * whatever the stored flag is, together with the shared file path and the isPlayer, controller
     * and isResume values from the last start intent.
     */
    private void startShareVideo(String mrl,String author){
        Bundle bundle = new Bundle();
        Log.e("infoo",mrl);
        bundle.putString("playUrl", mrl);
        bundle.putInt("flag", 1);
        bundle.putString("userLabel", author);
        bundle.putString("filePath", Config.filePath);
        bundle.putBoolean("isPlayer",isPlayer);
        bundle.putBoolean("controller",controller);
        bundle.putBoolean("isResume",isResume);
        Intent secondIntent = new Intent(FloatPointService.this, PlayVideoActivity.class);
        // Started from a Service, so a new task is required
        secondIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        secondIntent.putExtras(bundle);
        startActivity(secondIntent);
    }


}
