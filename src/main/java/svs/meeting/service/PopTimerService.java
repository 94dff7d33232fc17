/*
 * Counts down the seconds passed in the "time" extra on the IntentService worker thread, sending
 * the seconds left to one static listener once a second; the static flag lets other code see
 * whether a countdown is active.
 */
package svs.meeting.service;

import android.app.IntentService;
import android.content.Intent;

public class PopTimerService extends IntentService {
    public static onPopUpdateListener listener; // 업데이트 알리는 리스너
    private static boolean isRunning = false;
    private int count, allCount;

    public static boolean isRunning() {
        return isRunning;
    }

    public PopTimerService() {
        super("TimerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With time 3, the reports are 2, 1 and 0, and then the loop ends. With time 0, one report
        // of -1 is sent.
        allCount = intent.getIntExtra("time", 0);
        try {
            isRunning = true;
            count = 0;
            while (isRunning) {
                count++;
                if (count >= allCount) { //지정된 초가 지나면 서비스 종료
                    isRunning = false;

                }
                // The report comes after the sleep, so even the final report arrives a second
                // after the flag is cleared.
                Thread.sleep(1000);
                if (listener != null)
                    listener.onPopUpdate(allCount - count); //남은 초를 알려줌
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public interface onPopUpdateListener {
        void onPopUpdate(int count);
    }

    public static void setOnPopUpdateListener(onPopUpdateListener listener) {
        PopTimerService.listener = listener;
    }
}
