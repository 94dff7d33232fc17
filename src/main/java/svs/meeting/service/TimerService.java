/*
 * Runs the same one-second countdown on the worker thread. The running flag here is static, so
 * other code can poll isRunning(). Config.isStartTimerService is set while updates reach a
 * listener and cleared again when the service is destroyed.
 */
package svs.meeting.service;

import android.app.IntentService;
import android.content.Intent;

import svs.meeting.data.Config;

public class TimerService extends IntentService {
    public interface onUpdateListener {
        void onUpdate(int time);
    }

    public static onUpdateListener listener;
    private int count;//计数
    private static boolean isRunning;//循环条件
    private int allCount;
    private String id = "";

    public static boolean isRunning() {
        return isRunning;
    }

    public TimerService() {
        super("TimerService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        int allTime = intent.getIntExtra("time", 0);
        // The id is optional; without the extra, id keeps its previous value or the empty default.
        if (intent.hasExtra("id")) {
            id = intent.getStringExtra("id");
        }
        allCount = allTime;
        try {
            this.isRunning = true;
            this.count = 0;
            while (this.isRunning) {
                this.count++;
                if (count >= allCount)
                    this.isRunning = false;
                Thread.sleep(1000);
                if (listener != null) {
                    // This is set only when a listener exists, so a countdown with no listener
                    // never marks the timer as started.
                    Config.isStartTimerService = true;
                    listener.onUpdate((allCount - count));
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void setOnUpdateListener(onUpdateListener listener) {
        TimerService.listener = listener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the static flag makes a loop that is still running exit after its current
        // one-second tick.
        isRunning = false;
        Config.isStartTimerService = false;
    }
}
