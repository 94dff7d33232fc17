/*
 * Runs a one-second countdown from the intent's "time" extra, reporting the seconds left to a
 * static listener. The static running flag is exposed through isRunning(). When the service is
 * destroyed, the flag is cleared and the shared Config.timeVoteId is reset.
 */
package svs.meeting.service;

import android.app.IntentService;
import android.content.Intent;

import svs.meeting.data.Config;

public class VoteSignTimerService extends IntentService {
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

    public VoteSignTimerService() {
        super("TimerService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        int allTime = intent.getIntExtra("time", 0);
        if (intent.hasExtra("id")) {
            id = intent.getStringExtra("id");
        }
        allCount = allTime;
        try {
            this.isRunning = true;
            this.count = 0;
            while (this.isRunning) {
                this.count++;
                // With time 2 the listener receives 1 and then 0 before the loop ends. A zero or
                // missing time still sleeps once and reports -1.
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
        VoteSignTimerService.listener = listener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the static flag lets a loop that is still running finish after its current
        // tick.
        isRunning = false;
        // Resets the shared vote id when the service ends.
        Config.timeVoteId = "";
    }
}
