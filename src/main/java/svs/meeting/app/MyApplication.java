package svs.meeting.app;

import android.app.Application;

import svs.meeting.util.ActivitysManager;

/**
 * Application class named in the manifest. Its instance is the application Context used by the
 * static helpers that take no Context of their own.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /** Finishes every open activity, then ends the process. */
    public void exit() {
        ActivitysManager.getInstance().clearAll();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
