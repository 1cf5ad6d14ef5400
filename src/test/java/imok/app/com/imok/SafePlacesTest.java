/*
 * Drives the safe places tab on a Robolectric map. It taps the add label, answers dialogs, taps
 * the map and its markers, and then checks the stored SafePlace rows against the map's markers and
 * circles. The "payed" flag in the "assinatura" shared preferences decides whether a second place
 * opens the billing popup or is stored. A second test checks that the map asks for location
 * permission again once it has been denied.
 */
package imok.app.com.imok;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.NumberPicker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import static imok.app.com.imok.AppTestSupport.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: the safe places tab. */
@RunWith(RobolectricTestRunner.class)
public class SafePlacesTest {

    @Before
    public void setUp() {
        // Only the app is reset here; openTab grants permissions and registers the user.
        reset();
    }

    /**
     * Both fields are set by openTab; tab stays null if no SafeplacesFragment is attached.
     */
    private MainScreen main;
    private SafeplacesFragment tab;

    /** The main screen from the app's start, on the safe places tab; returns its map. */
    private GoogleMap openTab() throws Exception {
        // Permissions are granted before launch, so the map can read the location.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_PHONE_STATE);
        registerUser("Bia", "+5511911112222");
        main = (MainScreen) next(launch());
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(4);
        // Switching the pager to item 4 attaches the tab's fragment, which the loop below picks
        // out of the fragment manager.
        idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SafeplacesFragment) tab = (SafeplacesFragment) f;
        }
        // An array lets the anonymous callback store the map; map[0] is still null if the callback
        // has not run by the idle below.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) tab.getChildFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap m) {
                        map[0] = m;
                    }
                });
        idle();
        return map[0];
    }

    /**
     * The idle lets the work posted by the click finish before the caller asserts.
     */
    private static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    @Test
    public void addTapAndRadiusStoresASafePlaceAndAMarkerTapDeletesIt() throws Exception {
        GoogleMap map = openTab();
        // The array holds two entries per place, so half its length is the number of built-in
        // dangerous places (10 entries give 5), each drawn as one marker and one circle.
        int dangerous = main.getResources().getStringArray(R.array.dangerous_places_array).length / 2;
        assertEquals(dangerous, map.getMarkers().size());
        assertEquals(dangerous, map.getCircles().size());

        // The label's text shows the mode: new_place when idle and adding while it waits for a map
        // tap.
        TextView add = (TextView) tab.getView().findViewById(R.id.textView10);
        add.performClick();
        idle();
        // the first safe place: the battery warning must be confirmed first
        assertEquals(main.getString(R.string.new_place), add.getText().toString());
        // Confirming the battery warning puts the tab into adding mode.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.adding), add.getText().toString());

        // In adding mode a map tap opens the radius dialog holding a NumberPicker.
        map.performClick(new LatLng(-22.95, -43.21));
        idle();
        AlertDialog range = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = findPicker(range);
        // The test expects picker value 5 to become a range of 100 and a circle of radius 100.
        picker.setValue(5);
        press(range, DialogInterface.BUTTON_POSITIVE);

        List<SafePlace> places = new DatabaseManager(app()).getAllplaces();
        // The new place is the last row; getAllplaces also returns the built-in dangerous places,
        // which is why the counts below are dangerous + 1.
        SafePlace stored = places.get(places.size() - 1);
        assertEquals(1, stored.getIssafe());
        assertEquals(100, stored.getRange());
        assertEquals(-22.95, Double.parseDouble(stored.getLatitude()), 1e-9);
        assertEquals(dangerous + 1, map.getMarkers().size());
        assertEquals(100, map.getCircles().get(dangerous).getRadius(), 0);

        // a second one unpaid: the billing popup
        add.performClick();
        idle();
        // Two seconds of looper time let the delayed billing popup show; the label stays at
        // new_place, so the next map tap stores nothing.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_month));
        assertEquals(main.getString(R.string.new_place), add.getText().toString());
        map.performClick(new LatLng(-22.90, -43.20));
        idle();
        assertEquals(dangerous + 1, new DatabaseManager(app()).getAllplaces().size());

        // paid, a second one is stored, without the battery warning
        main.getSharedPreferences("assinatura", 0).edit().putBoolean("payed", true).commit();
        // With "payed" committed as true, tapping add goes straight to adding mode; the radius
        // dialog is confirmed without touching the picker, and the test expects radius 10.
        add.performClick();
        idle();
        assertEquals(main.getString(R.string.adding), add.getText().toString());
        map.performClick(new LatLng(-22.90, -43.20));
        idle();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(dangerous + 2, new DatabaseManager(app()).getAllplaces().size());
        assertEquals(10, map.getCircles().get(dangerous + 1).getRadius(), 0);

        // tapping a marker deletes its place
        map.performMarkerClick(map.getMarkers().get(dangerous));
        // The marker at index dangerous belongs to the first user place; confirming deletes it,
        // leaving the -22.90 place at that index and one marker fewer.
        idle();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        places = new DatabaseManager(app()).getAllplaces();
        assertEquals(dangerous + 1, places.size());
        assertEquals(-22.90, Double.parseDouble(places.get(dangerous).getLatitude()), 1e-9);
        assertEquals(dangerous + 1, map.getMarkers().size());
    }

    @Test
    public void withoutLocationTheMapAsksForItInsteadOfReadingIt() throws Exception {
        openTab();
        // openTab already recorded a request, so the test keeps that object to tell a new request
        // apart.
        Object before = shadowOf(main).getLastRequestedPermission();
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // initMap is called directly after denial; a new request object with requestCode 110 shows
        // that it asks for the permission instead of reading the location.
        tab.initMap();
        assertNotSame(before, shadowOf(main).getLastRequestedPermission());
        assertEquals(110, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    private static NumberPicker findPicker(AlertDialog dialog) {
        // Searches the dialog's whole view tree, since the picker is not reached through an id
        // here.
        return (NumberPicker) findType(dialog.getWindow().getDecorView(), NumberPicker.class);
    }

    /**
     * Depth-first pre-order search: returns the first view of the type, checking the view itself
     * before its children, or null if none matches.
     */
    private static View findType(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findType(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
