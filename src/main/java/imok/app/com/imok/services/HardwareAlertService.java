/*
 * Foreground service that turns a long run of volume changes into an alarm. onCreate loops the
 * R.raw.blank clip and registers a receiver for VOLUME_CHANGED_ACTION. While the "vol" preference
 * is on, every second broadcast is counted. Once the count passes 30 with no gap over 2 s inside a
 * timed pair, the phone vibrates and sendAlert messages the stored contacts through the shared
 * ImokController. onStartCommand puts the service in the foreground, and onDestroy releases what
 * onCreate set up.
 */
package imok.app.com.imok.services;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import imok.app.com.imok.Anjo;
import imok.app.com.imok.DataContext;
import imok.app.com.imok.DatabaseManager;
import imok.app.com.imok.ImokController;
import imok.app.com.imok.Preferences;
import imok.app.com.imok.R;

import java.util.ArrayList;

public class HardwareAlertService extends Service {

    /**
     * Flips on each accepted broadcast, so only every second one reaches launchEvent; it starts
     * true.
     */
    boolean on;
    int count;
    /**
     * Picks whether launchEvent stamps timeFirst (true) or timeSecond (false); it flips after each
     * counted broadcast.
     */
    boolean firstEdge;
    MediaPlayer player;
    BroadcastReceiver volumeReceiver;
    Vibrator vibrator;
    SharedPreferences sharedPreferences;
    /**
     * Zero means not yet stamped; a pair is compared only once both are non-zero, and then both go
     * back to zero.
     */
    long timeFirst;
    long timeSecond;

    public HardwareAlertService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        player = MediaPlayer.create(getApplicationContext(), R.raw.blank);
        player.start();
        player.setLooping(true);
        vibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);

        Log.d("VOLUME","Service created");

        firstEdge = true;
        count = 0;
        timeFirst = 0;
        timeSecond = 0;

        sharedPreferences = getSharedPreferences("iokay", MODE_PRIVATE);
        on = true;

        registerReceiver(volumeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The preference is read on every broadcast, so switching it takes effect without
                // restarting the service; it defaults to off.
                if (!sharedPreferences.getBoolean("vol", false))
                    return;
                if (intent.getAction() != null &&
                        intent.getAction().
                                equals("android.media.VOLUME_CHANGED_ACTION"))
                {
                    handleReceiver();
                }
            }

        }, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String CHANNEL_ID = getString(R.string.channel_id);
            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Hardware Alert Service on the road!")
                    .setAutoCancel(true)
                    .build();
            // 001 is an octal literal equal to 1, the same id the pre-O branch uses.
            int mNotificationId = 001;

            startForeground(mNotificationId, notification);

        }
        else {
            // Use a NotificationCompat.Builder to create notification regardless of SDK
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentTitle(this.getString(R.string.app_name));
            builder.setContentText("Hardware Alert Service on the road!");
            builder.setPriority(Notification.PRIORITY_DEFAULT);
            builder.setAutoCancel(true);

            // Issue the notification using NotificationCompat.Builder.
            Notification mBuilder = builder.build();
            startForeground(1, mBuilder);

        }
        // If the system kills the service, it is not recreated until something starts it again.
        return START_NOT_STICKY;
    }


    private synchronized void handleReceiver() {

        if (on) {
            on = false;
            if (launchEvent(firstEdge)) {
                // launchEvent has already pushed count past 30; resetting it means another 31
                // counted broadcasts are needed before the next alert.
                count = 0;
                vibrator.vibrate(1000 );

                sendAlert(getApplicationContext());
            }
            firstEdge = !firstEdge ? true : false;
        }
        else {
            on = true;
        }
    }

    private synchronized boolean launchEvent(boolean edge) {

        if (edge)
            timeFirst = System.currentTimeMillis();
        else
            timeSecond = System.currentTimeMillis();
        // Example: a first-edge broadcast at 10000 ms and a second-edge one at 12500 ms differ by
        // 2500, which is over 2000, so count drops to 0 and this broadcast counts as 1. The gap
        // from a second edge to the next first edge is never measured.
        if (timeFirst != 0 && timeSecond != 0) {
            if (timeSecond - timeFirst > 2000)
                count = 0;
            timeFirst = 0;
            timeSecond = 0;
        }

        ++count;
        // The 31st counted broadcast returns true, which, with only every other broadcast counted,
        // is about 62 volume changes.
        if (count > 30) {
            return true;
        }
        else
            return false;
    }

    /**
     * Sends the bad message to the contacts, when there are any; the Bluetooth tag's button uses it too.
     */
    static void sendAlert(Context context) {

        DatabaseManager bd = new DatabaseManager(context);
        // The controller is shared through DataContext and is built from the stored user only when
        // nothing has created it yet.
        if (DataContext.imokController == null) {
            DataContext.imokController = new ImokController(bd.getUser(), context);
        }
        ArrayList<Anjo> anjos = (ArrayList<Anjo>) bd.getAllAnjos();
        Preferences p = bd.getPreferences();


        // With no contacts nothing is sent, but the database is still closed.
        if (anjos.size() <= 0) {
            bd.close();
            return;
        }

        DataContext.imokController.sendBadMsg(context, p, anjos);

        bd.close();
    }

    @Override
    public void onDestroy() {
        // Undoes the receiver registration and player start made in onCreate.
        unregisterReceiver(volumeReceiver);
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
