/*
 * Runs as a foreground service that, on each start, sends sendBadMsg through the shared controller
 * to all stored Anjo records. It then increments the NumVermelho count in the stored preferences
 * and saves it. The controller is created from the stored user first if it does not exist yet.
 */
package imok.app.com.imok.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import imok.app.com.imok.Anjo;
import imok.app.com.imok.DataContext;
import imok.app.com.imok.DatabaseManager;
import imok.app.com.imok.ImokController;
import imok.app.com.imok.Preferences;
import imok.app.com.imok.R;

import java.util.ArrayList;

public class SendPeriodicalyMessageService extends Service {

  /**
   * Opened on each start and closed before each return.
   */
  DatabaseManager bd;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      startForeground(1, new Notification.Builder(this, getString(R.string.channel_id))
          .setContentTitle(getString(R.string.app_name))
          .setContentText("Send Periodicaly Message Service on the road!")
          .setAutoCancel(true).build());
    } else {
      startForeground(1, new NotificationCompat.Builder(this)
          .setContentTitle(getString(R.string.app_name))
          .setContentText("Send Periodicaly Message Service on the road!")
          .setPriority(Notification.PRIORITY_DEFAULT)
          .setAutoCancel(true).build());

    }
    bd = new DatabaseManager(getApplicationContext());
    //criar o controlador
    if (DataContext.imokController == null) {
      DataContext.imokController =
          new ImokController(bd.getUser(), getApplicationContext());
    }
    ArrayList<Anjo> anjos = (ArrayList<Anjo>) bd.getAllAnjos();
    Preferences prefs = bd.getPreferences();
    // The message is sent and the counter changed only when at least one Anjo exists.
    if (anjos.size() > 0) {
      DataContext.imokController.sendBadMsg(getApplicationContext(), prefs, anjos);
      // Read, increment and write back; for example, a stored 2 becomes 3 through updatePrefs.
      prefs.setNumVermelho(prefs.getNumVermelho() + 1);
      bd.updatePrefs(prefs);
    } else {
      // With no contacts it closes the database and asks for a compatibility-mode restart.
      bd.close();
      return START_STICKY_COMPATIBILITY;
    }
    bd.close();
    // After a send, the system does not recreate the service if it is killed.
    return START_NOT_STICKY;
  }

  /**
   * Returns null, so the service can only be started, not bound.
   */
  public IBinder onBind(Intent intent) {

    return null;
  }
}
