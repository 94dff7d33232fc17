/*
 * All three public methods go through show, which keeps the last toast in a static field and
 * cancels it before making the next; they differ only in duration.
 */
package svs.meeting.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import svs.meeting.app.MyApplication;

/**
 * Toasts on the application Context; a new toast replaces the one still showing.
 */
public class ToastUtil {

    private static Toast toast;

    public static void showSingletonShort(String msg) {
        show(msg, Toast.LENGTH_SHORT);
    }

    public static void showSingletonLong(String msg) {
        show(msg, Toast.LENGTH_LONG);
    }

    public static void showTextLong(String msg) {
        show(msg, Toast.LENGTH_LONG);
    }

    private static void show(final String msg, final int duration) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Off the main thread, show reposts itself to the main looper, so the toast and the
            // shared field are only touched there.
            new Handler(Looper.getMainLooper()).post(() -> show(msg, duration));
            return;
        }
        // Cancelling first keeps messages from queueing up behind one another.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(MyApplication.getInstance(), msg, duration);
        toast.show();
    }
}
