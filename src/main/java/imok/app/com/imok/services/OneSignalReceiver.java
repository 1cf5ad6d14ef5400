/*
 * Handles a broadcast whose "data" bundle holds a JSON string under "custom". It reads the nested
 * "a" object into a Message, stores it in the database and, when the bundle's "isActive" is true,
 * opens MessageDetail for the new row. If parsing or storing throws, nothing further is done
 * unless "isActive" is true, in which case it posts a notification built from the bundle's "title"
 * that opens MainScreen. The alert level read from the payload decides whether that notification
 * is coloured red.
 */
package imok.app.com.imok.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import imok.app.com.imok.DatabaseManager;
import imok.app.com.imok.MainScreen;
import imok.app.com.imok.Message;
import imok.app.com.imok.MessageDetail;
import imok.app.com.imok.R;

import java.util.Date;

import org.json.JSONObject;

public class OneSignalReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // The receiver expects a "data" bundle; every later step reads from it.
    Bundle bundle = intent.getBundleExtra("data");
    Log.d("IOKAYBUNDLE", "Data: " + bundle.toString());
    String imokMessage;
    String from;
    double latitude;
    double longitude;
    Message message;
    String fromName;
    // Starts at 0 so a fallback notification keeps the normal colour when no alert level has been
    // read.
    int AlertLvl = 0;

    try {
      // Text, From, Latitude and Longitude are required; if any is missing or a coordinate is not
      // numeric, the outer catch runs and nothing is stored.
      JSONObject customObj = new JSONObject(bundle.getString("custom"));
      JSONObject jsonObj = customObj.getJSONObject("a");
      imokMessage = jsonObj.getString("Text");
      from = jsonObj.getString("From");
      latitude = Double.parseDouble(jsonObj.getString("Latitude"));
      longitude = Double.parseDouble(jsonObj.getString("Longitude"));
      message = new Message();
      // optBoolean yields false when "RequestSituation" is absent.
      message.setRequestSituation(jsonObj.optBoolean("RequestSituation"));
      try {
        // "name" is optional and falls back to an empty string.
        fromName = jsonObj.getString("name");
      } catch (Exception e) {
        fromName = "";
      }

      if (latitude != 0 && longitude != 0) {
        imokMessage = imokMessage.replaceAll("https?://\\S+\\s?", "");
      }
      try {
        // "Alert_level" is optional; if it is missing, setAlertLevel is skipped and AlertLvl stays
        // 0.
        message.setAlertLevel(jsonObj.getInt("Alert_level"));
        AlertLvl = jsonObj.getInt("Alert_level");
      } catch (Exception e) {
        e.printStackTrace();
      }
    } catch (Exception e) {
      e.printStackTrace();
      // The fallback notification is posted only when isActive is true; otherwise the broadcast is
      // dropped.
      if (bundle.getBoolean("isActive")) {
        sendNotification(bundle.getString("title"), "iOkay Team", -5, context, AlertLvl);
      }
      return;
    }
    try {
      Log.d("AS_", "->" + AlertLvl);
      message.setText(imokMessage);
      message.setFrom(from);
      message.setLatitude(latitude);
      message.setLongitude(longitude);
      message.setFromName(fromName);
      message.setDate(new Date());

      DatabaseManager bd = new DatabaseManager(context);
      // The id returned by createMessage is what MessageDetail receives as "message_id".
      int messageID = bd.createMessage(message);
      bd.closeDB();

      if (bundle.getBoolean("isActive")) {
        // The app is running, so we should send the user to a custom Activity immediately
        Intent i = new Intent(context, MessageDetail.class);
        i.putExtra("message_id", messageID);
        // NEW_TASK is required because the activity is started from a receiver context rather than
        // from an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
      }

    } catch (Exception e) {
      e.printStackTrace();

      // A failure while saving or opening the detail screen falls back to the same notification as
      // a parse failure.
      if (bundle.getBoolean("isActive")) {
        sendNotification(bundle.getString("title"), "iOkay Team", -5, context, AlertLvl);
      }
    }
  }

  private void sendNotification(String messageText, String subText, int messageId,
      Context context, int AlertLvl) {

    Intent activityIntent = new Intent(context, MainScreen.class);

    // Only a positive id opens MessageDetail; the -5 passed from onReceive leads to MainScreen.
    if (messageId > 0) {
      activityIntent = new Intent(context, MessageDetail.class);
      activityIntent.putExtra("message_id", messageId);
    }

    activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // With request code 0 and FLAG_UPDATE_CURRENT, a later notification replaces the extras of an
    // existing matching pending intent; FLAG_ONE_SHOT lets it fire only once.
    PendingIntent pendingIntent =
        PendingIntent.getActivity(context,
            0 /* Request code */,
            activityIntent,
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

    Uri notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    NotificationCompat.Builder notificationBuilder =
        new NotificationCompat.Builder(context, context.getResources().getString(R.string.channel_id))
            .setSmallIcon(R.drawable.noticon)
            .setContentTitle("iOkay")
            .setContentText(messageText)
            .setSubText(subText)
            .setColor(context.getResources().getColor(R.color.apptheme_color_dark))
            .setAutoCancel(true)
            .setSound(notificationSoundUri)
            .setContentIntent(pendingIntent);

    // Red alert level
    if (AlertLvl == 3) {
      // Alert level 3 replaces the theme colour with red.
      notificationBuilder.setColor(context.getResources().getColor(R.color.apptheme_red_dark));
    }

    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    // The fixed id 0 makes each new notification replace the previous one, including the bad-place
    // notification SafePlaceService also posts with id 0.
    notificationManager.notify(0, notificationBuilder.build());
  }

}
