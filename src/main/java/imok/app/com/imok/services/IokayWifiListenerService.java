/*
 * Runs as a foreground service that keeps a connectivity-change receiver registered and, when the
 * active network is Wi-Fi on the stored home SSID, calls the shared controller's sendWhenHome
 * once. A "home_sent" flag in the "IOKAY" shared preferences limits this to one send per home
 * connection: it is set after sending and cleared when the active network is some other, non-Wi-Fi
 * type. setupReceiver runs from both onCreate and onBind, and onDestroy unregisters the receiver.
 * The controller in DataContext is created from the stored user only if it does not exist yet.
 */
package imok.app.com.imok.services;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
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

public class IokayWifiListenerService extends Service {

  /**
   * Built once by setupReceiver and reused; onDestroy unregisters it, so it must have been created
   * and registered by then.
   */
  private BroadcastReceiver SSIDReceiver;

  @Override
  public void onCreate() {
    super.onCreate();
    setupReceiver();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // From API 26 a notification must name a channel, so the platform builder is given the channel
    // id; older versions use the compat builder without one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      startForeground(1, new Notification.Builder(this, getString(R.string.channel_id))
          .setContentTitle(getString(R.string.app_name))
          .setContentText("Wifi Service on the road!")
          .setAutoCancel(true).build());
    } else {
      startForeground(1, new NotificationCompat.Builder(this)
          .setContentTitle(getString(R.string.app_name))
          .setContentText("Wifi Service on the road!")
          .setPriority(Notification.PRIORITY_DEFAULT)
          .setAutoCancel(true).build());

    }
    // If the process is killed, the system does not recreate the service until something starts it
    // again.
    return START_NOT_STICKY;
  }

  private void setupReceiver() {

    // The first call builds the receiver; a later call (onBind after onCreate) first unregisters
    // the existing instance, so it is registered only once after the register below.
    if (SSIDReceiver == null) {
      SSIDReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
          final WifiManager mainWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

          NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
          netInfo.getState();
          final ConnectivityManager connMgr =
              (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
          // The decision uses the current active network rather than the NetworkInfo carried by
          // the broadcast.
          final NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();

          // Three outcomes: active Wi-Fi runs the home check, another active network type resets
          // the flag, and no active network (null) changes nothing.
          if (activeInfo != null && activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            DatabaseManager databaseManager =
                new DatabaseManager(getApplicationContext());
            if (DataContext.imokController == null) {
              DataContext.imokController =
                  new ImokController(databaseManager.getUser(), getApplicationContext());
            }
            Preferences prefs = databaseManager.getPreferences();
            SharedPreferences imokPrefs = getSharedPreferences("IOKAY", Context.MODE_PRIVATE);
            SharedPreferences.Editor settingsEditor = imokPrefs.edit();
            // The home check runs only when getEnviarCheguei is 0.
            if (prefs.getEnviarCheguei() == 0) {
              String homeSSID = prefs.getHomeSSID();
              // getSSID can return the name wrapped in double quotes, so the quotes are stripped
              // before comparing; for example "\"Home\"" becomes "Home".
              String ssid = mainWifi.getConnectionInfo().getSSID().replaceAll("\"", "");
              // A null homeSSID means no home network is set, so nothing is sent.
              if (homeSSID != null && homeSSID.equals(ssid) && !imokPrefs
                  .getBoolean("home_sent", false)) {
                // Connected to the home network: notify the contacts once
                final ArrayList<Anjo> anjos = (ArrayList<Anjo>) databaseManager.getAllAnjos();
                DataContext.imokController.sendWhenHome(anjos, context);
                settingsEditor.putBoolean("home_sent", true);
                settingsEditor.apply();
              }
            }
            // Only this branch opens a DatabaseManager, so only it closes one.
            databaseManager.close();
          } else if (activeInfo != null) {
//Device is not connected to a wifi network
            SharedPreferences imokPrefs = getSharedPreferences("IOKAY", Context.MODE_PRIVATE);
            // The flag is written only when it is set, which avoids a needless preferences write
            // on every broadcast.
            if (imokPrefs.getBoolean("home_sent", false)) {
              SharedPreferences.Editor settingsEditor = imokPrefs.edit();
              settingsEditor.putBoolean("home_sent", false);
              settingsEditor.apply();
            }
          }
        }
      };
    } else {
      unregisterReceiver(SSIDReceiver);
    }

    IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    registerReceiver(SSIDReceiver, filter);
  }

  @Override
  public void onDestroy() {
    unregisterReceiver(SSIDReceiver);
    super.onDestroy();
  }

  /**
   * Returning null means clients cannot bind; the call still re-registers the receiver.
   */
  public IBinder onBind(Intent intent) {
    setupReceiver();
    return null;
  }

}
