/*
 * Runs as a foreground service: each start closes any earlier connection and opens a GATT
 * connection to the address in DataContext.BLE_uuid. Once connected it discovers services, then
 * turns on notifications for the button characteristic, and each notification posts
 * HardwareAlertService.sendAlert to the main thread. Connection changes are copied into
 * DataContext.itagConnected and DataContext.tagView, also on the main thread. onDestroy closes the
 * connection and clears that shared state.
 */
package imok.app.com.imok.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import imok.app.com.imok.DataContext;
import imok.app.com.imok.R;

import java.util.UUID;

/**
 * Keeps the Bluetooth LE tag at DataContext.BLE_uuid connected and listens to its button: a press
 * sends the bad message to the contacts, as the volume-key alert does.
 */
public class BluetoothLEService extends Service {

    /**
     * Service and characteristic UUIDs of the tag's button; a tag without them still connects but
     * never reports presses.
     */
    private static final UUID BUTTON_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID BUTTON_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it makes the tag send notifications.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothGatt gatt;
    private Handler handler;

    /**
     * GATT callbacks arrive on a Binder thread, not the main one, so UI and alert work is posted
     * to handler.
     */
    private final BluetoothGattCallback callback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                setConnected(true);
                // The button can only be set up after service discovery, which completes in
                // onServicesDiscovered.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                setConnected(false);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(BUTTON_SERVICE);
            if (service == null) {
                Log.d("BLE", "No button service on the tag");
                return;
            }
            BluetoothGattCharacteristic button = service.getCharacteristic(BUTTON_CHARACTERISTIC);
            if (button == null) {
                return;
            }
            // Turning on notifications locally is not enough; the descriptor write below tells the
            // tag itself to send them.
            g.setCharacteristicNotification(button, true);
            BluetoothGattDescriptor descriptor = button.getDescriptor(CLIENT_CONFIG);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(descriptor);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            Log.d("BLE", "Tag button pressed");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    HardwareAlertService.sendAlert(getApplicationContext());
                }
            });
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        // Publishes this instance through DataContext; onDestroy sets it back to null.
        DataContext.bluetoothLEService = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs on every start, as a service started through startForegroundService
        // must call it.
        startForeground(1, new NotificationCompat.Builder(this, getString(R.string.channel_id))
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Bluetooth Tag Service on the road!")
                .setAutoCancel(true).build());

        // A new pick replaces the tag connected before.
        if (gatt != null) {
            gatt.close();
            gatt = null;
            setConnected(false);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter or no chosen address there is nothing to connect to, so the service
        // stops itself.
        if (adapter == null || DataContext.BLE_uuid == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // autoConnect false asks for a direct connection now; nothing here retries after a later
        // disconnect.
        gatt = adapter.getRemoteDevice(DataContext.BLE_uuid).connectGatt(this, false, callback);
        return START_NOT_STICKY;
    }

    /**
     * Runs on the main thread, so the tag status on the main screen can be updated from here.
     */
    private void setConnected(final boolean connected) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DataContext.itagConnected = connected;
                if (DataContext.tagView != null) {
                    if (connected)
                        DataContext.tagView.setOn(getApplicationContext());
                    else
                        DataContext.tagView.setOff(getApplicationContext());
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        // The tag is shown as off right away, without waiting for a disconnect callback.
        DataContext.itagConnected = false;
        if (DataContext.tagView != null)
            DataContext.tagView.setOff(getApplicationContext());
        DataContext.bluetoothLEService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
