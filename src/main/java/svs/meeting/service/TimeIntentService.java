package svs.meeting.service;

import android.app.IntentService;
import android.content.Intent;

/**
 * Vote countdown: from the int extra "time" (seconds) down to 0, one onUpdate per second on the
 * worker thread; 0 means the time is up. Stopping the service ends the count after its current
 * second.
 */
public class TimeIntentService extends IntentService {
    public interface onUpdateListener {
        void onUpdate(int t);
    }

    public static onUpdateListener listener;
    private static boolean isRunning;

    public TimeIntentService() {
        super("TimeIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int allCount = intent.getIntExtra("time", 0);
        int count = 0;
        try {
            isRunning = true;
            while (isRunning) {
                count++;
                if (count >= allCount)
                    isRunning = false;
                Thread.sleep(1000);
                if (listener != null) {
                    listener.onUpdate(allCount - count);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void setOnUpdateListener(onUpdateListener listener) {
        TimeIntentService.listener = listener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
    }
}
