/*
 * Runs as a foreground service that, on each start with fine-location permission, takes one
 * location fix through LocationTracker and compares it with the stored SafePlace entries. Inside a
 * safe place it sends sendOkMsg once; near a bad place it shows a red notification and stores a
 * Message once. The "safe" and "danger" flags in the "IOKAY" preferences give this once-per-visit
 * behaviour: each is set when its reaction fires and cleared on any fix outside that kind of
 * place. Every start also flips the "activate" flag and returns sticky or not based on
 * getKeepLocation.
 */
package imok.app.com.imok.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import fr.quentinklein.slt.LocationTracker;
import fr.quentinklein.slt.TrackerSettings;

import imok.app.com.imok.Anjo;
import imok.app.com.imok.DataContext;
import imok.app.com.imok.DatabaseManager;
import imok.app.com.imok.ImokController;
import imok.app.com.imok.Message;
import imok.app.com.imok.Preferences;
import imok.app.com.imok.R;
import imok.app.com.imok.SafePlace;

import java.util.ArrayList;
import java.util.Date;

public class SafePlaceService extends Service {

  /**
   * Opened on each start and closed before onStartCommand returns; the tracker callback runs
   * later, so persistbadPlaceMessage opens its own DatabaseManager.
   */
  private DatabaseManager bd;
  double[] location;
  /**
   * Loaded in onStartCommand before the tracker starts; getPlaceStatus reads it from the location
   * callback.
   */
  ArrayList<SafePlace> safePlaces;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      startForeground(1, new Notification.Builder(this, getString(R.string.channel_id))
          .setContentTitle(getString(R.string.app_name))
          .setContentText("Safe Place Service on the road!")
          .setAutoCancel(true).build());
    } else {
      startForeground(1, new NotificationCompat.Builder(this)
          .setContentTitle(getString(R.string.app_name))
          .setContentText("Safe Place Message Service on the road!")
          .setPriority(Notification.PRIORITY_DEFAULT)
          .setAutoCancel(true).build());

    }

    // The foreground notification is already posted at this point, so the service is in the
    // foreground even when it stops here.
    int permissionCheck = ActivityCompat.checkSelfPermission(getApplicationContext(),
        Manifest.permission.ACCESS_FINE_LOCATION);

    // Without fine location nothing else runs.
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      return START_NOT_STICKY;
    }

    bd = new DatabaseManager(getApplicationContext());
    Log.d("ALARM", "ON");
    //criar o controlador
    if (DataContext.imokController == null) {
      DataContext.imokController =
          new ImokController(bd.getUser(), getApplicationContext());
    }

    final SharedPreferences shared =
        getSharedPreferences("IOKAY", Context.MODE_PRIVATE);
    final boolean isActive = shared.getBoolean("activate", false);

    final ArrayList<Anjo> anjos = (ArrayList<Anjo>) bd.getAllAnjos();
    safePlaces = (ArrayList<SafePlace>) bd.getAllplaces();
    final Preferences prefs = bd.getPreferences();

    // Without stored preferences the database is closed and no tracking starts.
    if (prefs == null) {
      bd.close();
      return START_NOT_STICKY;
    }

    if (anjos.size() >= 0) {

      // Uses GPS, network and passive providers; 60000 ms is one minute between updates.
      final TrackerSettings settings =
          new TrackerSettings()
              .setUseGPS(true)
              .setUseNetwork(true)
              .setUsePassive(true)
              .setTimeBetweenUpdates(60000);

      // The callbacks run after onStartCommand has returned, using the captured shared, prefs and
      // anjos and the safePlaces field.
      LocationTracker tracker = new LocationTracker(getApplicationContext(), settings) {

        @Override
        public void onLocationFound(Location location) {
          //Enviar atravez do controlador
          double lat = location.getLatitude();
          double lng = location.getLongitude();
          Log.d("ALARM", "LAT: " + lat + "  LONG: " + lng);
          // 1 means inside a safe place, 2 near a bad place, 0 neither.
          int placeStatus = getPlaceStatus(lat, lng);
          if (placeStatus == 1) {
            boolean readySaved = shared.getBoolean("safe", false);
            Log.d("ALARM", "Already Safe " + readySaved);
            if (!readySaved) {
              DataContext.imokController.sendOkMsg(prefs, anjos, true);
              shared.edit().putBoolean("safe", true).apply();
            }
          } else {
            // Clearing "safe" on any fix outside a safe place lets the next entry send again.
            shared.edit().putBoolean("safe", false).apply();
          }
          // The danger check is independent of the safe check, and its flag is cleared the same
          // way.
          if (placeStatus == 2) {

            final boolean readySaved = shared.getBoolean("danger", false);

            if (!readySaved) {
              sendNotification(
                  getApplicationContext().getResources().getString(R.string.localperigoso),
                  getApplicationContext());
              shared.edit().putBoolean("danger", true).apply();
              // The notification is shown first, then a Message is saved at the fix's coordinates.
              persistbadPlaceMessage(lat, lng);
            }
          } else {
            shared.edit().putBoolean("danger", false).apply();
          }
          Log.d("ALARM", "Stopping");
          // One fix per start: later checks need another start of the service.
          stopListening();
        }

        @Override
        public void onTimeout() {
          // No location was found in time
          stopListening();
        }
      };
      tracker.startListening();

    }
    // Flips "activate" on every start, so two starts in a row return it to its earlier value.
    shared.edit().putBoolean("activate", !isActive).apply();

    if (DataContext.imokController == null) {
      DataContext.imokController =
          new ImokController(bd.getUser(), getApplicationContext());
    }

    bd.close();
    DataContext.imokController.removeLocationListner();

    //mantem o servico
    if (prefs.getKeepLocation() == 1) {
      // START_STICKY makes the system recreate the service after a kill; onStartCommand does not
      // read the intent, so a recreated start with a null intent follows the same path.
      return START_STICKY;
    } else {
      return START_NOT_STICKY;
    }
  }

  /**
   * Haversine great-circle distance on a sphere of radius 6371 km, converted to metres. For
   * example, 0.001 degrees of latitude is 6371 × 0.0000174533 ≈ 0.1112 km, about 111 m. The local
   * R shadows the resource class inside this method.
   */
  private double getDistanceFromLatLonInMeters(double lat1, double lon1, double lat2, double lon2) {
    int R = 6371; // Radius of the earth in km
    double dLat = deg2rad(lat2 - lat1);  // deg2rad below
    double dLon = deg2rad(lon2 - lon1);
    double a =
        Math.sin(dLat / 2) * Math.sin(dLat / 2) +
            Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) *
                Math.sin(dLon / 2) * Math.sin(dLon / 2);
    // c is the central angle in radians between the two points.
    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    double d = R * c; // Distance in km
    return d * 1000;
  }

  private double deg2rad(double deg) {
    return Math.toRadians(deg);
  }

  /**
   * Send notification of a bad place
   */
  private void sendNotification(String messageText, Context context) {
    // Set sound to our notification
    Uri notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    // Setup notification builder (support even the old ones)
    NotificationCompat.Builder notificationBuilder =
        new NotificationCompat.Builder(context, getString(R.string.channel_id))
            .setSmallIcon(R.drawable.noticon)
            .setGroup("badplaces")
            .setContentTitle(context.getResources().getString(R.string.localtitulo))
            .setContentText(messageText)
            .setSubText("iOkay")
            .setColor(context.getResources().getColor(R.color.apptheme_red_dark))
            .setAutoCancel(true)
            .setSound(notificationSoundUri);

    // Id 0 is also used by OneSignalReceiver, so this notification and that one replace each
    // other.
    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Build and send notification
    notificationManager.notify(0, notificationBuilder.build());
  }

  /**
   * Get status from a certain Latitude and Longitude:
   * 1 inside a safe place, 2 near a bad place, 0 otherwise
   */
  private int getPlaceStatus(double latFrom, double lngFrom) {

    // The first matching place in list order wins, so where a safe place and a bad place overlap,
    // whichever comes first in the list decides the result.
    for (int i = 0; i < safePlaces.size(); i++) {
      SafePlace place = safePlaces.get(i);
      int range = place.getRange();
      // Coordinates are stored as strings; a non-numeric value throws NumberFormatException inside
      // the location callback.
      double distance = getDistanceFromLatLonInMeters(latFrom, lngFrom,
          Double.valueOf(place.getLatitude()), Double.valueOf(place.getLongitude()));

      // Issafe 0 marks a bad place; every other value is treated as safe.
      if (place.getIssafe() == 0) {
        // Bad places get a 300 m buffer: with range 100, any fix 400 m or closer returns 2.
        range = range + 300;
        if (distance <= range) {
          return 2;
        }
      } else {
        if (distance <= range) {
          return 1;
        }
      }
    }

    return 0;
  }

  /**
   * Saves a bad-place entry among the stored messages with alert level 5, using its own
   * DatabaseManager because the field's connection was closed when onStartCommand returned.
   */
  private void persistbadPlaceMessage(double lat, double lng) {
    Message m = new Message();
    m.setText(getApplicationContext().getResources().getString(R.string.localtitulo));
    m.setFrom("iOkay App");
    m.setLatitude(lat);
    m.setLongitude(lng);
    m.setFromName("iOkay App");
    m.setAlertLevel(5);
    m.setDate(new Date());

    DatabaseManager bd = new DatabaseManager(getApplicationContext());
    bd.createMessage(m);
    bd.closeDB();
  }

  /**
   * Binding is not supported; the service only runs through start commands.
   */
  public IBinder onBind(Intent intent) {

    return null;
  }

}
