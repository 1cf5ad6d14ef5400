/*
 * Tests the messages tab and MessageDetail using messages stored straight into DatabaseManager as
 * a push would store them. It checks list order and row icons, then the detail text. The map pin
 * comes from the map fragment's async callback, and the route intent is built from the device's
 * simulated GPS fix. It also checks the status-request variant, and long-press selection with
 * deletion through a Settings_dialog confirm.
 */
package imok.app.com.imok;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static imok.app.com.imok.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the messages tab (MensagensFragment) and MessageDetail. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTabTest {

    @Before
    public void setUp() {
        reset();
    }

    /** Stores a message as a push would; returns its id. */
    private static int push(String from, String name, String text, int level, double lat, double lng,
            boolean request, long at) {
        Message m = new Message();
        m.setFrom(from);
        m.setFromName(name);
        m.setText(text);
        m.setAlertLevel(level);
        m.setLatitude(lat);
        m.setLongitude(lng);
        m.setRequestSituation(request);
        m.setDate(new Date(at));
        // Returns the database id, which MessageDetail takes as its "message_id" extra.
        return new DatabaseManager(app()).createMessage(m);
    }

    private static ListView messagesList(Activity main) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
        idle();
        for (Fragment f : ((MainScreen) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof MensagensFragment) return (ListView) f.getView().findViewById(R.id.listView);
        }
        throw new AssertionError("no messages tab");
    }

    private static GoogleMap map(Activity detail) {
        // A one-element array lets the anonymous callback hand the map back; idling runs the
        // callback, and the result stays null if the map never became ready.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((FragmentActivity) detail).getSupportFragmentManager()
                .findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        idle();
        return map[0];
    }

    private static int icon(View row) {
        // Resource id of the drawable in the row's alert icon, so tests can tell level icons
        // apart.
        return shadowOf(((ImageView) row.findViewById(R.id.alert)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void receivedMessagesListNewestFirstAndOpenWithPinAndRoute() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        registerUser("Bia", "+5511911112222");
        push("+5511987654321", "Ana", "Estou mal", 3, -23.5505, -46.6333, false, 1_600_000_000_000L);
        // Sent 100 000 ms after the first, so this message is newest and must be row 0.
        push("+5511977776666", "Bruno", "Como você está?", 4, 0, 0, true, 1_600_000_100_000L);
        Activity main = next(launch());
        ListView list = messagesList(main);
        assertEquals(2, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Como você está?", ((TextView) newest.findViewById(R.id.txtNome)).getText().toString());
        // A status request shows icon_status; the level-3 message shows the red icon and its
        // location marker.
        assertEquals(R.drawable.icon_status, icon(newest));
        View older = list.getAdapter().getView(1, null, list);
        assertEquals(R.drawable.btn_vermelho_novo, icon(older));
        assertEquals(View.VISIBLE, older.findViewById(R.id.location).getVisibility());

        list.performItemClick(older, 1, 1);
        Activity detail = next(main);
        assertEquals("+5511987654321", ((TextView) detail.findViewById(R.id.txt_from)).getText().toString());
        assertEquals("Estou mal", ((TextView) detail.findViewById(R.id.txt_menssage)).getText().toString());
        // The date is formatted in the default time zone with the same pattern the detail screen
        // shows.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(1_600_000_000_000L)),
                ((TextView) detail.findViewById(R.id.txt_send_date)).getText().toString());
        // The request title is hidden for an ordinary message.
        assertEquals(View.GONE, detail.findViewById(R.id.title_message).getVisibility());
        GoogleMap map = map(detail);
        assertEquals(1, map.getMarkers().size());
        assertEquals(new LatLng(-23.5505, -46.6333).toString(),
                map.getMarkers().get(0).getPosition().toString());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-22.9068);
        here.setLongitude(-43.1729);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here);
        detail.findViewById(R.id.traceroute).performClick();
        Intent route = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // Route URL puts our fix as saddr and the message's position as daddr.
        assertEquals("http://maps.google.com/maps?saddr=-22.9068,-43.1729&daddr=-23.5505,-46.6333",
                route.getDataString());
    }

    @Test
    public void statusRequestShowsNoPinAndRouteNeedsOurPosition() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        registerUser("Bia", "+5511911112222");
        // A status request carries coordinates here too, yet it must show neither a pin nor the
        // map.
        int id = push("+5511977776666", "Bruno", "Como você está?", 4, -23.5505, -46.6333, true, 0);
        Activity main = next(launch());
        Activity detail = start(new Intent(app(), MessageDetail.class).putExtra("message_id", id));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.title_message).getVisibility());
        assertTrue(map(detail).getMarkers().isEmpty());
        assertTrue(((FragmentActivity) detail).getSupportFragmentManager().findFragmentById(R.id.map).isHidden());

        while (shadowOf(main).getNextStartedActivity() != null) ;
        detail.findViewById(R.id.traceroute).performClick();
        // Location permission is granted but no fix was simulated, so no route opens and a toast
        // reports the wrong current position.
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertEquals(detail.getString(R.string.localizacao_atual_incorreta), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressSelectsAndTheBinDeletesOnlyTheSelected() throws Exception {
        registerUser("Bia", "+5511911112222");
        push("+5511987654321", "Ana", "um", 1, -23.5505, -46.6333, false, 0);
        push("+5511987654321", "Ana", "dois", 2, 0, 0, false, 0);
        push("+5511987654321", "Ana", "três", 3, -23.5505, -46.6333, false, 0);
        Activity main = next(launch());
        ListView list = messagesList(main);
        View bin = ((View) list.getParent()).findViewById(R.id.lixeira);
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // With nothing selected the bin opens nothing and only asks for a selection.
        bin.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.selecione_msg), ShadowToast.getTextOfLatestToast());

        // a row reused for a message with no position shows no position icon
        View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        // Position 1 is "dois", stored with latitude and longitude 0, which the row treats as
        // having no position.
        assertEquals(View.GONE, row.findViewById(R.id.location).getVisibility());
        // Long-pressing 0, 2, then 1 twice selects the first and last and leaves the middle
        // unselected, since a second press on a row clears it.
        for (int position : new int[]{0, 2, 1, 1}) {
            list.getOnItemLongClickListener().onItemLongClick(list,
                    list.getAdapter().getView(position, null, list), position, position);
        }
        bin.performClick();
        Activity confirm = next(main);
        assertTrue(confirm instanceof Settings_dialog);
        // Confirming deletes just the two selected messages, leaving "dois".
        confirm.findViewById(R.id.btn_setting_save).performClick();
        List<Message> left = new DatabaseManager(app()).getMessages();
        assertEquals(1, left.size());
        assertEquals("dois", left.get(0).getText());
    }
}
