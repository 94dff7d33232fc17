/*
 * Logs to logcat; warn and error also append a timestamped line to a per-day file, while log goes
 * to logcat only. writeLog is synchronized so lines written from several threads do not
 * interleave, and each call opens, appends to and closes the file.
 */
package svs.meeting.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import svs.meeting.app.MyApplication;

/**
 * Log lines that are also appended to a daily file under the app's files directory ("log/xlog_yyyyMMdd.txt").
 */
public class XLog {

    private static final String TAG = "XLog";

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void warn(String msg, Class<?> cls) {
        Log.w(cls.getSimpleName(), String.valueOf(msg));
        writeLog("[W] " + cls.getSimpleName() + ": " + msg);
    }

    public static void error(String msg, Class<?> cls) {
        Log.e(cls.getSimpleName(), String.valueOf(msg));
        writeLog("[E] " + cls.getSimpleName() + ": " + msg);
    }

    public static synchronized void writeLog(String msg) {
        // Before the application instance exists the line is dropped silently.
        Context context = MyApplication.getInstance();
        if (context == null) {
            return;
        }
        // getExternalFilesDir returns null when shared storage is unavailable; the internal files
        // directory is used then.
        File dir = context.getExternalFilesDir("log");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "log");
        }
        dir.mkdirs();
        Date now = new Date();
        // The file name and the line's timestamp come from the same Date, so a new file starts at
        // local midnight.
        File file = new File(dir, "xlog_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".txt");
        // Opened in append mode; any write failure is logged to logcat and swallowed, so logging
        // never throws to the caller.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now) + " " + msg + "\n");
        } catch (Exception e) {
            Log.e(TAG, "writeLog", e);
        }
    }

    /**
     * Returns the full printed stack trace, causes included, as one string.
     */
    public static String getErrorInfoFromException(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
