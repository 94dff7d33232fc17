/*
 * Keeps a context and the tap intent; each sendNotification posts an auto-cancelling notification
 * with the launcher icon on one fixed channel, creating that channel first on Android 8 and later.
 */
package svs.meeting.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import svs.meeting.app.R;

/**
 * Posts a message notification that opens the given PendingIntent when tapped.
 */
public class NotificationUtils {

    private static final String CHANNEL_ID = "svs_meeting_msg";

    private Context context;
    private PendingIntent pendingIntent;

    public NotificationUtils(Context context, PendingIntent pendingIntent) {
        this.context = context;
        this.pendingIntent = pendingIntent;
    }

    /**
     * One notification per title: a new message with the same title ("即时交流", "通知消息")
     * replaces the previous one.
     */
    public void sendNotification(String title, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 a notification without a channel is not shown; creating a channel
            // whose ID already exists adds no second one, so this runs on each call.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "消息通知", NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis());
        // The title's hashCode serves as the notification id, which is how equal titles replace
        // each other; a null title throws here.
        manager.notify(title.hashCode(), builder.build());
    }
}
