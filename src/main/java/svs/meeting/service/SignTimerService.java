/*
 * Counts down a number of seconds taken from the intent's "time" extra on the IntentService worker
 * thread, sending the seconds left to one static listener after each one-second sleep.
 */
package svs.meeting.service;

import android.app.IntentService;
import android.content.Intent;

public class SignTimerService extends IntentService {
    public interface onUpdateListener {
        void onUpdate(int time);
    }

    public static onUpdateListener listener;
    private int count;//计数
    private boolean isRunning;//循环条件
    private int allCount;

    public SignTimerService() {
        super("TimerService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        allCount = intent.getIntExtra("time", 0);
        try {
            this.isRunning = true;
            this.count = 0;
            while (this.isRunning) {
                this.count++;
                // With time 3 the listener gets 2, 1, 0. The flag is cleared before the sleep, so
                // the last update still goes out. A missing or zero time runs one tick and reports
                // -1.
                if (count >= allCount)
                    this.isRunning = false;
                Thread.sleep(1000);
                if (listener != null) {
                    listener.onUpdate((allCount - count));
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void setOnUpdateListener(onUpdateListener listener) {
        SignTimerService.listener = listener;
    }

}
