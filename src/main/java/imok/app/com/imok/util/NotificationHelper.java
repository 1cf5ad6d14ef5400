package imok.app.com.imok.util;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import imok.app.com.imok.R;

/**
 * Shows the state of a detector or a repeating alert in notification id: on posts an ongoing
 * notification, off replaces it with one the user can dismiss.
 */
public class NotificationHelper {

    private Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    public void createNotification(String title, String text, boolean on, int id) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, context.getResources().getString(R.string.channel_id))
                        .setSmallIcon(R.drawable.noticon)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setOngoing(on)
                        .setAutoCancel(!on);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, builder.build());
    }
}
