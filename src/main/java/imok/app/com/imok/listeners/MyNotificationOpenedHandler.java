/*
 * Handles a tap on a OneSignal push notification by opening the stored message it refers to. It
 * reads the sender and alert level from the payload's extra data and looks for a saved message
 * with both values. It then starts MessageDetail with that message's id. Any failure, such as a
 * payload without From, is printed and nothing opens.
 */
package imok.app.com.imok.listeners;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import imok.app.com.imok.DatabaseManager;
import imok.app.com.imok.Message;
import imok.app.com.imok.MessageDetail;

import java.util.List;

import org.json.JSONObject;

public class MyNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {

    private Context context;
    private Intent intent;


    public MyNotificationOpenedHandler(Context _context, Intent _intent) {
        context = _context;
        intent = _intent;
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult openResult) {
        try {
            OSNotificationPayload p = openResult.notification.payload;
            JSONObject objbig = p.additionalData;

            DatabaseManager dbManager = new DatabaseManager(context);
            List<Message> dblist = dbManager.getMessages();

            // Required, so a missing From throws into the catch; Alert_level is optional and reads
            // as 0 when absent.
            String msgFrom = objbig.getString("From");
            int alert_level = objbig.optInt("Alert_level");
            int message_id = 0;
            // Matches on sender and alert level; the list is newest first, so the first match
            // wins, and no match sends id 0.
            for (Message m : dblist) {
                if (message_id == 0 && m.getFrom().equals(msgFrom) && m.getAlertLevel() == alert_level)
                    message_id = m.getId();
            }
            Log.i("IOKAYLISTDATAID4", "ID: " + message_id);
            intent = new Intent(context, MessageDetail.class);
            intent.putExtra("message_id", message_id);
            // NEW_TASK is needed because the stored context need not be an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
