/*
 * Turns each incoming push notification into a stored Message and, unless DataContext.exitedApp is
 * set, opens it at once in MessageDetail. Text, From, Latitude and Longitude are required fields
 * of the payload's extra data; name, Alert_level and RequestSituation are optional. Any failure in
 * parsing or saving lands in the outer catch. Instead of opening a message, that catch posts a
 * local notification that opens MainScreen, colored by whatever alert level was read before the
 * failure.
 */
package imok.app.com.imok.listeners;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

import imok.app.com.imok.DataContext;
import imok.app.com.imok.DatabaseManager;
import imok.app.com.imok.MainScreen;
import imok.app.com.imok.Message;
import imok.app.com.imok.MessageDetail;
import imok.app.com.imok.R;

import java.util.Date;

import org.json.JSONObject;

public class MyNotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {
    private Context context;
    private Intent intent;


    public MyNotificationReceivedHandler(Context _context, Intent _intent) {
        context = _context;
        intent = _intent;
    }

    @Override
    public void notificationReceived(OSNotification notification) {

        // Declared outside the try, so the fallback notification in the catch can still use a
        // level read before a later failure.
        int alert_level = 0;
        try {
            JSONObject obj = notification.payload.additionalData;
            String msgText = obj.getString("Text");
            String msgFrom = obj.getString("From");
            // Coordinates arrive as strings; a non-numeric value throws NumberFormatException into
            // the outer catch.
            double latitude = Double.parseDouble(obj.getString("Latitude"));
            double longitude = Double.parseDouble(obj.getString("Longitude"));

            Message message = new Message();
            String msg_from_name = "";

            try {
                msg_from_name = obj.getString("name");
            } catch (Exception e) {
            }

            // With a usable position, web addresses are dropped from the text: each http or https
            // run up to the next whitespace is removed along with that one whitespace character.
            // If either coordinate is exactly 0, the text is kept whole.
            if (latitude != 0 && longitude != 0) {
                msgText = msgText.replaceAll("https?://\\S+\\s?", "");
            }
            try {
                // A missing or non-integer Alert_level is only logged; alert_level stays 0 and the
                // message is saved without setting it.
                message.setAlertLevel(obj.getInt("Alert_level"));
                alert_level = obj.getInt("Alert_level");
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d("ALERTLEVEL", "->" + alert_level);
            message.setText(msgText);
            message.setFrom(msgFrom);
            message.setLatitude(latitude);
            message.setLongitude(longitude);
            message.setFromName(msg_from_name);
            message.setRequestSituation(obj.optBoolean("RequestSituation"));
            // Stamped with this device's receive time, not a time taken from the payload.
            message.setDate(new Date());

            DatabaseManager dbManager = new DatabaseManager(context);
            // MessageDetail later looks up the id returned here.
            int message_id = dbManager.createMessage(message);
            dbManager.closeDB();

            // When the flag is set, the message is stored silently and nothing is shown.
            if (!DataContext.exitedApp) {
                intent = new Intent(context, MessageDetail.class);
                intent.putExtra("message_id", message_id);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (!DataContext.exitedApp) {
                // -5 is not positive, so sendNotification opens MainScreen rather than a message.
                sendNotification("iOkay", "iOkay Team", -5, context, alert_level);
            }
        }
    }

    /**
     * Shows a notification that opens the main screen, or the given message when id is positive.
     */
    private void sendNotification(String body, String sub, int id, Context con, int alert_level) {
        Intent intent = new Intent(con, MainScreen.class);
        if (id > 0) {
            intent = new Intent(con, MessageDetail.class);
            intent.putExtra("message_id", id);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and UPDATE_CURRENT, each new fallback replaces the extras of the
        // previous pending intent, and ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(con, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder;

        notificationBuilder = new NotificationCompat.Builder(con, con.getResources().getString(R.string.channel_id))
                .setSmallIcon(R.drawable.noticon)
                .setContentTitle("iOkay")
                .setContentText(body)
                .setSubText(sub)
                .setColor(con.getResources().getColor(R.color.apptheme_color_dark))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        // Level 3 swaps the accent to dark red; every other level, including 0, keeps the dark
        // theme color.
        if (alert_level == 3)
            notificationBuilder.setColor(con.getResources().getColor(R.color.apptheme_red_dark));

        NotificationManager notificationManager =
                (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed id of 0 means a newer fallback notification replaces an earlier one still
        // showing.
        notificationManager.notify(0, notificationBuilder.build());

    }

}
