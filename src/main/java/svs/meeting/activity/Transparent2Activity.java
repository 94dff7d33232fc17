package svs.meeting.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.List;

import net.brivora.screenrecorder.service.RecordService2;

import org.json.JSONException;

import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.util.StatusBarHelper;
import svs.meeting.util.StringUtils;
import svs.meeting.widgets.TipsDialogFragment;

/**
 * Transparent host for a dialog asking whether to end screen sharing. Confirming stops
 * RecordService2 and resets Config.isPushScreen.
 */
public class Transparent2Activity extends AppCompatActivity {
    private int theme;
    private boolean tpgxView = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView to apply to the inflated layout.
        initTheme();
        StatusBarHelper.translucent(this, Color.TRANSPARENT);
        setContentView(R.layout.activity_transparent);
        if (!tpgxView) {
            boolean foreground = isRunForeground();
            if (!foreground) {
                // 应用不在前台运行时，先把应用的任务移到前台
                ActivityManager activtyManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                // At most 100 tasks are scanned. The first whose top activity belongs to this
                // package is brought forward and the dialog is shown. If none matches, no dialog
                // appears.
                List<ActivityManager.RunningTaskInfo> runningTaskInfos = activtyManager.getRunningTasks(100);
                for (ActivityManager.RunningTaskInfo runningTaskInfo : runningTaskInfos) {
                    if (runningTaskInfo.topActivity.getPackageName().equals(this.getPackageName())) {
                        activtyManager.moveTaskToFront(runningTaskInfo.id, 0);
                        showTpgxView("是否结束同屏共享");
                        return;
                    }
                }
            } else {
                showTpgxView("是否结束同屏共享");
            }
        }
    }

    /**
     * 判断应用是否在前台运行
     */
    public boolean isRunForeground() {
        // True only when a process named exactly as the package has foreground importance. A null
        // process list counts as background.
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(
                Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    private void showTpgxView(String str) {
        // Set while the dialog is up; both buttons reset it before finishing.
        tpgxView = true;
        TipsDialogFragment dialogFragment = TipsDialogFragment.getInstance(str);
        dialogFragment.show(getSupportFragmentManager(), "showExitView");
        dialogFragment.setOnDialogClickListener(new TipsDialogFragment.OnDialogClickListener() {
            @Override
            public void onClickCancel() {
                // Allowing state loss lets the dismissal go through even after the activity's
                // state has been saved.
                dialogFragment.dismissAllowingStateLoss();
                tpgxView = false;
                finish();
            }

            @Override
            public void onClickOk() {
                dialogFragment.dismissAllowingStateLoss();
                Intent intent2 = new Intent(Transparent2Activity.this, RecordService2.class);
                Config.isPushScreen = 0;  // 取消同屏共享
                stopService(intent2);
                tpgxView = false;
                finish();
            }
        });
    }

    /**
     * Blue unless "flatTheme" contains "red". A null meetingInfo also gives blue.
     */
    private void initTheme() {
        try {
            String flatTheme;
            if (Config.meetingInfo == null) {
                flatTheme = "";
                theme = 1;
            } else {
                if (Config.meetingInfo.has("flatTheme")) {
                    flatTheme = Config.meetingInfo.getString("flatTheme");
                } else {
                    flatTheme = "";
                }
                if (StringUtils.isNotEmpty(flatTheme) && flatTheme.contains("red")) {
                    theme = 0;
                } else {
                    theme = 1;
                }
            }
            if (theme == 0) {
                this.setTheme(R.style.redTheme);
            } else {
                this.setTheme(R.style.blueTheme);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
