/*
 * Runs the periodic safe-place check end to end. It finds the alarm that MainScreen scheduled for
 * SafePlaceService, fires it, and starts the service with the alarm's intent. It then hands the
 * location manager a GPS fix and reads the SMS log, the notifications and the stored messages.
 * Setup grants location and SMS permissions and adds one contact, so a safe-place message has
 * someone to go to.
 */
package imok.app.com.imok;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import imok.app.com.imok.services.SafePlaceService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import static imok.app.com.imok.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: the safe-place check that MainScreen schedules. */
@RunWith(RobolectricTestRunner.class)
public class SafePlaceServiceTest {

    /**
     * startId counter, so each start of the service in one test gets a new id: 1, 2, 3 and so on.
     */
    private int starts;

    @Before
    public void mainScreenWithAContact() throws Exception {
        reset();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.SEND_SMS);
        registerUser("Bia", "+5511911112222");
        addContact("Ana", "+5511933334444");
        // Reaching MainScreen is what leaves behind the alarm that alarmAndFixAt looks for.
        assertTrue(next(launch()) instanceof MainScreen);
    }

    /**
     * Coordinates are stored as strings via String.valueOf, so -22.9500 is stored as "-22.95"; the
     * tests treat range as a radius in metres and issafe 1 as a safe place.
     */
    private static void place(double lat, double lng, int range, int issafe) {
        SafePlace p = new SafePlace();
        p.setLatitude(String.valueOf(lat));
        p.setLongitude(String.valueOf(lng));
        p.setRange(range);
        p.setIssafe(issafe);
        new DatabaseManager(app()).createSafeplace(p);
    }

    /** The alarm MainScreen set goes off, the service starts, and the phone is at lat, lng. */
    private void alarmAndFixAt(double lat, double lng) {
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        Intent service = null;
        // Every scheduled alarm aimed at SafePlaceService is fired; if more than one matches, the
        // intent of the last one is kept for the start below.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(alarm.operation).getSavedIntent();
            if (i.getComponent().getClassName().equals(SafePlaceService.class.getName())) {
                shadowOf(am).fireAlarm(alarm);
                service = i;
            }
        }
        // Fails the test if MainScreen scheduled no alarm for the service.
        assertNotNull(service);
        // The service is built from the alarm's saved intent and started with a fresh startId each
        // call.
        Robolectric.buildService(SafePlaceService.class, service).create().startCommand(0, ++starts);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // A 5 m accuracy with the current time gives a fresh, precise fix.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Runs the work the simulated fix posted, so the SMS, notification or stored message
        // exists before the caller asserts.
        idle();
    }

    @Test
    public void insideASafePlaceTheOkMessageWithLocationGoesOutOncePerStay() throws Exception {
        place(-22.9500, -43.2100, 100, 1);
        // about 56 m north of the centre: inside the 100 m radius
        alarmAndFixAt(-22.9495, -43.2100);
        // The text must start with the stored OK message and carry a map link with the fix;
        // -43.2100 appears as -43.21 because that is how the double prints.
        List<String> numbers = ShadowSmsLog.awaitNumbers(1);
        assertEquals("+5511933334444", numbers.get(0));
        String text = ShadowSmsLog.sent.get(0)[1];
        assertTrue(text, text.startsWith(new DatabaseManager(app()).getPreferences().getOkMsg()));
        assertTrue(text, text.contains("maps.google.com/maps?q=-22.9495,-43.21"));

        // the next check in the same place: nothing more
        alarmAndFixAt(-22.9496, -43.2101);
        // Asking for two numbers and getting one shows that no second text went out at the second
        // check.
        assertEquals(1, ShadowSmsLog.awaitNumbers(2).size());

        // about 167 m away is outside; coming back is a new stay
        alarmAndFixAt(-22.9485, -43.2100);
        // 0.0015 degrees of latitude times about 111.2 km per degree is about 167 m, outside the
        // 100 m radius, so nothing is sent.
        assertEquals(1, ShadowSmsLog.awaitNumbers(2).size());
        alarmAndFixAt(-22.9500, -43.2100);
        // Back at the centre after being outside counts as a new stay, so a second text goes out
        // with the centre's coordinates.
        assertEquals(2, ShadowSmsLog.awaitNumbers(2).size());
        assertTrue(ShadowSmsLog.sent.get(1)[1].contains("maps?q=-22.95,-43.21"));
    }

    @Test
    public void nearADangerousPlaceANotificationAndALevel5MessageOncePerVisit() throws Exception {
        // Loads the built-in dangerous places into the database.
        new DatabaseManager(app()).insertAllDangerousPlaces(app());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // about 389 m from the first built-in place (-22.9868, -43.2484): outside its 300 m margin
        alarmAndFixAt(-22.9833, -43.2484);
        // At 0.0035 degrees, about 389 m away, there is no notification with id 0 and no stored
        // message.
        assertNull(shadowOf(nm).getNotification(0));
        assertEquals(0, new DatabaseManager(app()).getMessages().size());

        // about 278 m: inside
        alarmAndFixAt(-22.9843, -43.2484);
        // At 0.0025 degrees, about 278 m away, the warning notification appears, and one message
        // at level 5 is stored with the fix's latitude.
        assertEquals(app().getString(R.string.localperigoso),
                shadowOf(shadowOf(nm).getNotification(0)).getContentText());
        List<Message> stored = new DatabaseManager(app()).getMessages();
        assertEquals(1, stored.size());
        assertEquals(5, stored.get(0).getAlertLevel());
        assertEquals(-22.9843, stored.get(0).getLatitude(), 1e-9);

        // still there at the next check: no second message
        alarmAndFixAt(-22.9850, -43.2484);
        // The third fix is 0.0018 degrees away, about 200 m, so still inside; no second message is
        // stored, and no SMS goes out for a dangerous place at all.
        assertEquals(1, new DatabaseManager(app()).getMessages().size());
        assertTrue(ShadowSmsLog.sent.isEmpty());
    }
}
