/*
 * Listens on the app's event bus for MQTT server replies whose action is an authorization reply.
 * Depending on the reply it shows a full-width text bar over other apps, removes that bar, or
 * broadcasts the reply as an intent. initRxbus subscribes in onCreate, and its handler drives
 * showView, hideView and sendBroadCast on the main thread. onDestroy removes the bar and clears
 * the subscription. Nothing binds to the service, and mLayout doubles as the flag for whether the
 * bar is on screen.
 */
package svs.meeting.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.EventEntity;
import svs.meeting.util.RxBus;
import svs.meeting.widgets.TipsDialogFragment;

public class AuthService extends Service {
    private static final String TAG = "AuthService";
    /**
     * The broadcast action is the canonical name of android.app.Service, not of this class, so a
     * receiver must filter on that name to get these intents.
     */
    public static final String ACTION = Service.class.getCanonicalName();
    TipsDialogFragment authorizationMessage = null;
    // 悬浮窗View的参数
    private WindowManager.LayoutParams param;
    private WindowManager mWindowManager;
    private View mLayout;
    private TextView show_text;
    private View.OnTouchListener listener;
    /**
     * Holds the bus subscription so onDestroy can clear it and no more events reach a destroyed
     * service.
     */
    private CompositeDisposable mCompositeDisposable;

    @Override
    public void onCreate() {
        super.onCreate();
        initRxbus();
        mWindowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    private void showView(String content) {
        // Returns early when the bar is already shown, so a second show reply leaves the first
        // detail text in place instead of updating it.
        if (mLayout != null) return;
        mLayout = LayoutInflater.from(this).inflate(R.layout.float_auth, null);
        show_text = mLayout.findViewById(R.id.show_text);
        // 设置LayoutParam
        param = new WindowManager.LayoutParams();
        // The system-alert type is used before Android 8.0; from 8.0 on, apps may only add windows
        // over other apps with TYPE_APPLICATION_OVERLAY.
        param.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            param.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        param.format = PixelFormat.RGBA_8888;
        // Not focusable and not touch-modal, so the bar takes no key input and touches outside it
        // reach the app underneath.
        param.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        param.gravity = Gravity.TOP;
        param.width = WindowManager.LayoutParams.MATCH_PARENT;
        param.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // 显示浮窗
        mWindowManager.addView(mLayout, param);
        show_text.setText(content);
    }

    private void hideView() {
        if (mLayout == null) return;
        mWindowManager.removeView(mLayout);
        mLayout = null;
    }

    @Override
    public void onDestroy() {
        // Kept inside try so a failure while removing the window or clearing the subscription
        // still lets super.onDestroy run.
        try {
            // 隐藏悬浮窗，释放资源
            hideView();
            if (mCompositeDisposable != null) mCompositeDisposable.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void initRxbus() {
        mCompositeDisposable = new CompositeDisposable();
        // The bus is observed on an IO thread but handled on the main thread, because the handler
        // adds and removes overlay views.
        Disposable disposable = RxBus.getInstance()
                .toObservable().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object obj) throws Exception {
                        if (obj instanceof EventEntity) {
                            EventEntity event = (EventEntity) obj;
                            String type = event.type;
                            String value = event.value;
                            if (type.equals("MQTT_MSG")) {
                                // MQTT messages are dropped unless the shared sign status is 1.
                                if (Config.sign_statu != 1) {
                                    return;
                                }
                                EventEntity.MQEntity mqEntity = event.getMqEntity();
                                String msgtype = mqEntity.getMsgType();
                                if ("server_rep".equals(msgtype)) {
                                    String content = mqEntity.getContent();
                                    JSONObject jsonObject = new JSONObject(content);
                                    String action = jsonObject.getString("action");
                                    if ("auth_rep".equals(action)) {
                                        String replyType = jsonObject.getString("type");
                                        // detail defaults to empty text and extra to null when the
                                        // reply leaves them out.
                                        String detail = "";
                                        if (jsonObject.has("detail"))
                                            detail = jsonObject.getString("detail");
                                        String extra = null;
                                        if (jsonObject.has("extra"))
                                            extra = jsonObject.getString("extra");
                                        // A show reply puts detail in the bar, exit broadcasts an
                                        // exit intent, and normal removes the bar; any other type
                                        // changes nothing here.
                                        if ("show".equals(replyType)) {
                                            showView(detail);
                                        } else if ("exit".equals(replyType)) {
                                            sendBroadCast("exit", detail, extra);
                                        } else if ("normal".equals(replyType)) {
                                            hideView();
                                        }
                                        // After the type handling, a second broadcast with type
                                        // "000" goes out unless extra is the literal text "null".
                                        // An absent extra is a real null and still passes this
                                        // test, so a normal reply without extra hides the bar and
                                        // then broadcasts "000".
                                        if (!"null".equals(extra))
                                            sendBroadCast("000", detail, extra);
                                    }
                                }
                            }
                        }
                    }
                });
        mCompositeDisposable.add(disposable);
    }

    private void sendBroadCast(String type, String detail, String extra) {
        // Each broadcast carries the reply as three string extras: type, detail and extra.
        Intent intent = new Intent(ACTION);
        intent.putExtra("type", type);
        intent.putExtra("detail", detail);
        intent.putExtra("extra", extra);
        sendBroadcast(intent);
    }
}
