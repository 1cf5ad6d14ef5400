/*
 * Feeds WearableService messages straight into onMessageReceived, as the watch would, and checks
 * what each path does. The OK, bad and free-text paths send an SMS, and OK_MSG_LONG sends one with
 * a map link. The YELLOW_MSG_LONG and BAD_MSG_LONG paths start phone calls. setUp registers a
 * user, grants location, SMS and call permissions, turns GPS on and creates the service once. The
 * watch helper delivers a message and asserts the running total of SMS sent so far.
 */
package imok.app.com.imok;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.wearable.MessageEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import imok.app.com.imok.services.WearableService;

import static imok.app.com.imok.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: messages from the watch, with the app not open. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {

    private WearableService service;

    @Before
    public void registeredUserAndTheWatchService() {
        reset();
        registerUser("Ana", "+5511900000000");
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The service is only created, never started, because the tests call onMessageReceived
        // themselves.
        service = Robolectric.buildService(WearableService.class).create().get();
    }

    @Test
    public void eachWatchMessageDoesItsAction() throws Exception {
        addContact("Rui", "+5511988887777");
        // The priority contact is the one YELLOW_MSG_LONG is expected to call below.
        setPriority("+5511988887777");

        watch(WearableService.OK_MSG, null, 1);
        // The OK message text comes first, then a newline before whatever the app appends.
        assertTrue(ShadowSmsLog.sent.get(0)[1].startsWith(app().getString(R.string.okMsg) + "\n"));
        watch(WearableService.BAD_MSG, null, 2);
        assertTrue(ShadowSmsLog.sent.get(1)[1].startsWith(app().getString(R.string.badMsg)));
        // YELLOW_MSG carries its own text as UTF-8 bytes, which becomes the start of the SMS.
        watch(WearableService.YELLOW_MSG, "Preciso de carona".getBytes(StandardCharsets.UTF_8), 3);
        assertTrue(ShadowSmsLog.sent.get(2)[1].startsWith("Preciso de carona\n"));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-23.5);
        here.setLongitude(-46.6);
        // A GPS fix at -23.5, -46.6 is given before OK_MSG_LONG, whose SMS must carry it as a maps
        // query.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        watch(WearableService.OK_MSG_LONG, null, 4);
        assertTrue(ShadowSmsLog.sent.get(3)[1].contains("https://maps.google.com/maps?q=-23.5,-46.6"));

        // The total stays at 4 because the long yellow and bad paths send no SMS. They call the
        // priority contact and the police number instead.
        watch(WearableService.YELLOW_MSG_LONG, null, 4);
        assertCall("tel:+5511988887777");
        watch(WearableService.BAD_MSG_LONG, null, 4);
        assertCall("tel:" + app().getString(R.string.policia));
    }

    @Test
    public void withoutContactsAWatchMessageOnlyTells() throws Exception {
        // A total of 0 means watch waits for one SMS and still finds none; with no contacts only a
        // toast appears.
        watch(WearableService.BAD_MSG_LONG, null, 0);
        assertEquals(app().getString(R.string.sem_contatos), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /** The watch sends a message on path; then smsTotal SMS have gone out in all (waits for one more when 0). */
    private void watch(String path, byte[] data, int smsTotal) throws Exception {
        service.onMessageReceived(new MessageEvent(path, data));
        // It waits for at least one SMS even when 0 are expected, so a message has time to send
        // something it shouldn't before the count is checked. For example, smsTotal 0 waits for 1
        // and then asserts 0.
        assertEquals(smsTotal, ShadowSmsLog.awaitNumbers(Math.max(smsTotal, 1)).size());
    }

    private static void assertCall(String number) {
        // Takes the next started activity, which must be ACTION_CALL to the given number; a null
        // here fails the test.
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(number, call.getDataString());
    }
}
