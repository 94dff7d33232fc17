/*
 * Builds a toast around a styled TextView: cancels the previous toast, makes the new view, then
 * shows it centred for LENGTH_LONG. The static reference lets cancel() close it early.
 */
package svs.meeting.util;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import svs.meeting.app.MyApplication;

/**
 * A single centred toast with its own view (a rounded dark box), cancelled on demand.
 */
public class ToastUtil2 {

    private static Toast toast;

    public static void showSingletonLayout(String msg) {
        cancel();
        TextView view = new TextView(MyApplication.getInstance());
        // 16 dp in pixels: at density 2.0 pad is 32, giving 32 px padding left and right, 16 px
        // top and bottom, and a 16 px corner radius.
        int pad = (int) (16 * view.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad / 2, pad, pad / 2);
        view.setTextColor(Color.WHITE);
        view.setTextSize(18);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC000000);
        bg.setCornerRadius(pad / 2f);
        view.setBackgroundDrawable(bg);
        view.setText(msg);
        // A bare Toast with setView is used instead of makeText so the custom view replaces the
        // default layout.
        toast = new Toast(MyApplication.getInstance());
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    public static void cancel() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }
}
