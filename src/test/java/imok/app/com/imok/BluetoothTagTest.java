/*
 * Follows the Bluetooth tag from picking to use. With the payed flag set in the shared preferences
 * file, the preferences tab's synchronize text opens BluetoothBoard. The board asks for Bluetooth
 * to be enabled, lists LE scan results and stores the picked address in DataContext.BLE_uuid. The
 * test then runs BluetoothLEService from the application's queue and simulates the GATT
 * connection, a notification from the tag's button characteristic and a disconnection. After each
 * step it checks the main screen's tag view, the notification descriptor and the SMS log.
 * tagButton registers the discoverable service on the shadow GATT before notifyConnection is
 * called.
 */
package imok.app.com.imok;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import imok.app.com.imok.premium.BluetoothBoard;
import imok.app.com.imok.services.BluetoothLEService;

import static imok.app.com.imok.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: the Bluetooth tag, picked on BluetoothBoard, connected by BluetoothLEService. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTagTest {

    /**
     * Address of the simulated tag; the board's list shows it in parentheses after the device
     * name.
     */
    private static final String TAG = "FF:FF:10:20:30:40";

    @Before
    public void setUp() {
        reset();
    }

    @Test
    public void pickedTagConnectsShowsOnTheMainScreenAndItsButtonSendsTheBadMessage() throws Exception {
        MainScreen main = preferencesTab();
        // The payed flag is what opens the board here; the second test shows that without it the
        // click starts nothing.
        app().getSharedPreferences("assinatura", 0).edit().putBoolean("payed", true).commit();
        main.findViewById(R.id.text_bluetooth_synchronize).performClick();
        Activity board = next(main);
        assertTrue(board instanceof BluetoothBoard);

        // Bluetooth is off: the board asks to turn it on, the user agrees, the scan finds the tag.
        Intent enable = shadowOf(board).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // Answering the enable request with RESULT_OK makes the board scan, so one LE scan
        // callback is registered.
        shadowOf(board).receiveResult(enable, Activity.RESULT_OK, null);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice tag = adapter.getRemoteDevice(TAG);
        shadowOf(tag).setName("iTag");
        // Hands the tag to that callback with RSSI -60 and an empty scan record.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(tag, -60, new byte[0]);
        ListView list = board.findViewById(R.id.ble_list);
        // The list's rows are built only after populateItems, so the item text can be read.
        shadowOf(list).populateItems();
        assertEquals("iTag (" + TAG + ")", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        assertEquals(TAG, DataContext.BLE_uuid);
        assertTrue(board.isFinishing());
        // Picking a row stops the scan, leaving no callback registered.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        startService(BluetoothLEService.class);
        // The service connects by opening a GATT to the stored address; the first one opened is
        // used.
        BluetoothGatt gatt = shadowOf(tag).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic button = tagButton(gatt);
        shadowOf(gatt).notifyConnection(TAG);
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tagview).getVisibility());
        // ENABLE_NOTIFICATION_VALUE in the 2902 descriptor shows that the service subscribed to
        // the button characteristic.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                button.getDescriptor(uuid("2902")).getValue());

        // A change notification with payload {1} acts as a button press and sends one bad-message
        // SMS to the single stored contact.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, button, new byte[]{1});
        assertEquals(1, ShadowSmsLog.awaitNumbers(1).size());
        assertTrue(ShadowSmsLog.sent.get(0)[1].startsWith(main.getString(R.string.badMsg)));

        // Disconnection hides the tag view and clears DataContext.itagConnected.
        shadowOf(gatt).notifyDisconnection(TAG);
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.tagview).getVisibility());
        assertFalse(DataContext.itagConnected);
    }

    @Test
    public void unpaidGetsNoBoardAndRefusingBluetoothClosesIt() throws Exception {
        MainScreen main = preferencesTab();
        // Drains the intents queued at start, so the null check below concerns only the click.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the permission requests of the start
        }
        main.findViewById(R.id.text_bluetooth_synchronize).performClick();
        idle();
        assertNull(shadowOf(main).getNextStartedActivity());

        app().getSharedPreferences("assinatura", 0).edit().putBoolean("payed", true).commit();
        main.findViewById(R.id.text_bluetooth_synchronize).performClick();
        Activity board = next(main);
        // Cancelling the enable request closes the board without starting a scan.
        shadowOf(board).receiveResult(shadowOf(board).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(board.isFinishing());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    /** The tag's button: service 0xFFE0, characteristic 0xFFE1 that notifies, found on discovery. */
    private static BluetoothGattCharacteristic tagButton(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic button = new BluetoothGattCharacteristic(uuid("ffe1"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        button.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(button);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(button);
        return button;
    }

    private static UUID uuid(String bluetoothShort) {
        // Expands a 16-bit short UUID into the Bluetooth base UUID.
        return UUID.fromString("0000" + bluetoothShort + "-0000-1000-8000-00805f9b34fb");
    }

    private static MainScreen preferencesTab() throws Exception {
        MainScreen main = mainScreenWithAContact();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(5);
        idle();
        return main;
    }
}
