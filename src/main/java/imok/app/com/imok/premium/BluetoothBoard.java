/*
 * onCreate picks how to start: with no adapter it only shows a notice, with Bluetooth off it asks
 * to turn it on and continues in onActivityResult, and otherwise it scans at once. scanLeDevice
 * starts a scan with a stopScan timeout pending. scanCallback fills addresses and the list adapter
 * in step, so a list position is also an index into addresses. A tap, the timeout or onDestroy
 * ends the scan.
 */
package imok.app.com.imok.premium;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import imok.app.com.imok.DataContext;
import imok.app.com.imok.R;
import imok.app.com.imok.services.BluetoothLEService;

import java.util.ArrayList;
import java.util.List;

/**
 * Paid users' Bluetooth tag pairing: turns Bluetooth on if needed, scans for Bluetooth LE devices
 * for SCAN_PERIOD and lists them; a tap keeps the device's address as the tag and connects it.
 */
public class BluetoothBoard extends Activity {

    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * In milliseconds: a scan lasts 10 seconds unless a tap ends it sooner.
     */
    private static final long SCAN_PERIOD = 10000;

    private BluetoothAdapter mBluetoothAdapter;
    private Handler mHandler;
    private TextView status;
    private ArrayAdapter<String> adapter;
    /**
     * Same order as the adapter's rows, which onItemClick relies on to map a position to an
     * address.
     */
    private final List<String> addresses = new ArrayList<>();
    /**
     * Lets scanLeDevice(false) run more than once, for example after a tap and again in onDestroy,
     * while calling stopLeScan only for a running scan.
     */
    private boolean scanning;

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Scan results may arrive off the main thread; the lists are changed only on the UI
            // thread, which also keeps the duplicate check and the add in one step.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A device is reported many times during a scan; each address is listed once.
                    if (addresses.contains(device.getAddress()))
                        return;
                    addresses.add(device.getAddress());
                    String name = device.getName();
                    // A device named iTag is shown as iTag followed by its address in brackets;
                    // one with a null or empty name is shown as the address alone.
                    adapter.add(name != null && !name.isEmpty() ? name + " (" + device.getAddress() + ")" : device.getAddress());
                }
            });
        }
    };

    private final Runnable stopScan = new Runnable() {
        @Override
        public void run() {
            scanLeDevice(false);
            status.setText(addresses.isEmpty() ? "Nenhum dispositivo encontrado" : "Toque na sua tag para conect\u00e1-la");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_board);

        mHandler = new Handler();
        status = (TextView) findViewById(R.id.ble_status);
        ListView list = (ListView) findViewById(R.id.ble_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                scanLeDevice(false);
                // BluetoothLEService reads the address from this shared field, so it must be set
                // before the service starts.
                DataContext.BLE_uuid = addresses.get(position);
                ContextCompat.startForegroundService(BluetoothBoard.this, new Intent(getApplicationContext(), BluetoothLEService.class));
                finish();
            }
        });

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            status.setText("Bluetooth indispon\u00edvel neste aparelho");
        } else if (!mBluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        } else {
            scanLeDevice(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT) {
            // Any answer other than RESULT_OK, such as the user refusing, closes the screen
            // without scanning.
            if (resultCode == RESULT_OK)
                scanLeDevice(true);
            else
                finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void scanLeDevice(boolean enable) {
        if (enable) {
            mHandler.postDelayed(stopScan, SCAN_PERIOD);
            scanning = true;
            status.setText("Procurando dispositivos...");
            mBluetoothAdapter.startLeScan(scanCallback);
        } else if (scanning) {
            mHandler.removeCallbacks(stopScan);
            scanning = false;
            mBluetoothAdapter.stopLeScan(scanCallback);
        }
    }

    @Override
    protected void onDestroy() {
        scanLeDevice(false);
        super.onDestroy();
    }
}
