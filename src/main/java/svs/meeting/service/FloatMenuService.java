/*
 * onStartCommand adds the floating button at most once per service instance, and only when
 * overlays are allowed. onDestroy removes it again.
 */
package svs.meeting.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * While the app is behind the home screen ("返回桌面", int extra "type" = 1), shows a small
 * floating button over other apps; a tap brings the app back. BaseActivity stops the service when
 * the app is in front again, which removes the button.
 */
public class FloatMenuService extends Service {

    private WindowManager mWindowManager;
    private View mButton;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The mButton check stops repeated starts from adding a second button. Before Android M no
        // runtime overlay permission exists, so none is checked. Without the permission nothing is
        // shown, but the service stays started.
        if (mButton == null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this))) {
            showButton();
        }
        // The system does not recreate the service after killing the process.
        return START_NOT_STICKY;
    }

    private void showButton() {
        mWindowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        float density = getResources().getDisplayMetrics().density;
        TextView button = new TextView(this);
        button.setText("返回会议");
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(0xCC1E88E5);
        button.setGravity(Gravity.CENTER);
        // 12 dp in pixels; at density 2.0 this gives 24 px.
        int pad = (int) (12 * density);
        button.setPadding(pad, pad, pad, pad);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a service.
                // RESET_TASK_IF_NEEDED brings the existing task forward.
                Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(intent);
                }
            }
        });
        WindowManager.LayoutParams param = new WindowManager.LayoutParams();
        // Android O and later reject TYPE_SYSTEM_ALERT for apps and require
        // TYPE_APPLICATION_OVERLAY.
        param.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            param.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        param.format = PixelFormat.RGBA_8888;
        // The button never takes focus or keys, and touches outside it go to whatever is
        // underneath.
        param.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        param.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        param.width = WindowManager.LayoutParams.WRAP_CONTENT;
        param.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mWindowManager.addView(button, param);
        mButton = button;
    }

    @Override
    public void onDestroy() {
        // Only a button that was actually added is removed.
        if (mButton != null) {
            mWindowManager.removeView(mButton);
            mButton = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
