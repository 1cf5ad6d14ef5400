/*
 * Tests the alert tab's green, yellow and red buttons end to end under Robolectric. setUp creates
 * a registered user, each test writes contacts, groups or preferences straight into the database,
 * and openAlertTab then opens the main screen from the launcher and picks out the AlertasFragment.
 * Clicks go through the fragment's view and then drain the main looper. After that the test checks
 * the SMS log, toasts, the press counters kept in Preferences, alarms, notifications and the
 * static flag DataContext.callingTime. Preferences are read and written through short-lived
 * DatabaseManager instances, and every test that changes them saves before openAlertTab.
 */
package imok.app.com.imok;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import imok.app.com.imok.services.SendPeriodicalyMessageService;

import static imok.app.com.imok.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the alert tab's green, yellow and red buttons. */
@RunWith(RobolectricTestRunner.class)
public class AlertTabTest {

    /**
     * The main screen that openAlertTab reached from the launcher.
     */
    private Activity main;
    /**
     * Set by openAlertTab; it stays null until then.
     */
    private AlertasFragment tab;

    @Before
    public void setUp() {
        reset();
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        // A stored user makes launch() lead on to MainScreen, which openAlertTab casts to.
        registerUser("Beatriz Conceição", "+5511911112222");
    }

    /** Two contacts and an enabled group with one member; the disabled group's member gets nothing. */
    private void storeContacts() {
        // The two plain contacts, added in the order that recipients() expects them to be
        // messaged.
        for (String number : new String[]{"+5511900000001", "+5511900000002"}) {
            addContact("Anjo " + number, number);
        }
        DatabaseManager bd = new DatabaseManager(app());
        // One enabled and one disabled group, each with a single member. The disabled group's
        // member is absent from recipients(), so any SMS sent to it breaks the list comparisons.
        for (boolean enabled : new boolean[]{true, false}) {
            Group group = new Group();
            group.setName("Familia");
            group.setEnabled(enabled);
            // Members are stored as a JSON array of name and cel objects. The enabled group's
            // member number ends in 03 and the disabled group's in 04.
            group.setMembers("[{\"name\":\"Tio\",\"cel\":\"+55119000000" + (enabled ? "03" : "04") + "\"}]");
            bd.createGroup(group);
        }
        bd.close();
    }

    private void openAlertTab() throws Exception {
        main = next(launch());
        // Keeps the last AlertasFragment among the manager's fragments; if there is none, tab
        // stays null and the next line throws.
        for (Fragment f : ((MainScreen) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof AlertasFragment) tab = (AlertasFragment) f;
        }
        // Confirms the alert tab is the resumed page right after launch, so its view is there for
        // click and longClick.
        assertTrue(tab.isResumed());
    }

    private void click(int id) {
        tab.getView().findViewById(id).performClick();
        // Runs the work the click posted to the main looper before the test checks any result.
        idle();
    }

    private void longClick(int id) {
        tab.getView().findViewById(id).performLongClick();
        idle();
    }

    /**
     * Reads a fresh Preferences object on every call, so the counters show what the tab stored
     * rather than an earlier copy.
     */
    private static Preferences prefs() {
        DatabaseManager bd = new DatabaseManager(app());
        Preferences prefs = bd.getPreferences();
        bd.close();
        return prefs;
    }

    private static void savePrefs(Preferences prefs) {
        DatabaseManager bd = new DatabaseManager(app());
        bd.updatePrefs(prefs);
        bd.close();
    }

    /**
     * The order of these numbers is the expected sending order: the two contacts, then the enabled
     * group's member.
     */
    private static List<String> recipients() {
        return Arrays.asList("+5511900000001", "+5511900000002", "+5511900000003");
    }

    @Test
    public void greenSendsTheOkMessageToContactsAndEnabledGroups() throws Exception {
        storeContacts();
        openAlertTab();
        click(R.id.okbutton);

        // awaitNumbers returns the logged recipient numbers, compared here in order against all
        // three expected recipients.
        assertEquals(recipients(), ShadowSmsLog.awaitNumbers(3));
        assertTrue(ShadowSmsLog.sent.get(0)[1].startsWith(app().getString(R.string.okMsg)));
        assertEquals(app().getString(R.string.enviado), ShadowToast.getTextOfLatestToast());
        // The green counter counts presses, not messages: three SMS, count 1.
        assertEquals(1, prefs().getNumVerde());
    }

    @Test
    public void greenLongPressAddsTheLastKnownLocation() throws Exception {
        storeContacts();
        openAlertTab();
        // A GPS fix at -23.5, -46.6, stamped with the current time, is fed to the location
        // manager, and idle delivers it before the long press.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-23.5);
        here.setLongitude(-46.6);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        idle();
        longClick(R.id.okbutton);

        ShadowSmsLog.awaitNumbers(3);
        // The long press adds a maps link built from the fix's latitude and longitude to the
        // message.
        assertTrue(ShadowSmsLog.sent.get(0)[1].contains("https://maps.google.com/maps?q=-23.5,-46.6"));
        assertEquals(app().getString(R.string.enviado_com_localizacao), ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs().getNumVerde());
    }

    @Test
    public void yellowSendsTheTypedMessage() throws Exception {
        storeContacts();
        openAlertTab();
        click(R.id.amarelo);
        // The yellow click opens a dialog activity whose intent carries type 3; the test starts
        // that activity itself.
        Intent dialogIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(3, dialogIntent.getIntExtra("type", 0));
        Activity dialog = start(dialogIntent);
        ((EditText) dialog.findViewById(R.id.editText2)).setText("Não vou conseguir ir hoje, estou no ônibus");
        dialog.findViewById(R.id.btn_setting_save).performClick();

        assertEquals(recipients(), ShadowSmsLog.awaitNumbers(3));
        // Element 2 is the group member's message, so the typed text reaches the group member as
        // well as the contacts.
        assertTrue(ShadowSmsLog.sent.get(2)[1].startsWith("Não vou conseguir ir hoje, estou no ônibus"));
        assertTrue(dialog.isFinishing());
        assertEquals(1, prefs().getNumAmarelo());
    }

    @Test
    public void redSendsTheBadMessageOnce() throws Exception {
        storeContacts();
        Preferences prefs = prefs();
        // Repeat time 0 keeps red to a single round, and minimize flag 1 sends the user to the
        // home screen afterwards.
        prefs.setTempoRepeticao(0);
        prefs.setMinimizeApplicationOnEmergency(1);
        savePrefs(prefs);
        openAlertTab();
        click(R.id.vermelho);

        // Four numbers are requested but only the three recipients must come back, which shows
        // that no second round follows the first.
        assertEquals(recipients(), ShadowSmsLog.awaitNumbers(4));
        assertTrue(ShadowSmsLog.sent.get(0)[1].startsWith(app().getString(R.string.badMsg)));
        assertEquals(1, prefs().getNumVermelho());
        // No repeat is running, so the flag stays false.
        assertFalse(DataContext.callingTime);
        // The minimize preference shows up as a started intent with CATEGORY_HOME.
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void redWithRepeatIntervalRepeatsUntilTappedAgain() throws Exception {
        storeContacts();
        openAlertTab();
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Counted before the press, so the checks below do not depend on alarms the main screen
        // set when it started.
        int before = shadowOf(alarms).getScheduledAlarms().size();
        long pressed = System.currentTimeMillis();
        click(R.id.vermelho);

        ShadowSmsLog.awaitNumbers(3);
        assertTrue(DataContext.callingTime);
        assertEquals(before + 1, shadowOf(alarms).getScheduledAlarms().size());
        ScheduledAlarm repeat = null;
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // The repeat alarm is picked out by its 45000 ms interval, with the repeat time left
            // as registerUser stored it.
            if (alarm.getIntervalMs() == 45000) repeat = alarm;
        }
        assertTrue(repeat.triggerAtTime >= pressed + 45000); // the press itself sent the first
        Notification on = shadowOf(notifications).getNotification(1);
        assertEquals(app().getString(R.string.alert_on_notification), shadowOf(on).getContentText());
        // A non-zero ongoing bit keeps the notification from being swiped away while the alert
        // runs.
        assertNotEquals(0, on.flags & Notification.FLAG_ONGOING_EVENT);

        // The alarm starts the service, which sends the bad message again.
        Intent service = shadowOf(repeat.operation).getSavedIntent();
        assertEquals(SendPeriodicalyMessageService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(SendPeriodicalyMessageService.class, service).create().startCommand(0, 1);
        // The service sends one more round, so the log holds 3 + 3 = 6 numbers.
        assertEquals(6, ShadowSmsLog.awaitNumbers(6).size());
        // The repeated round does not count as another red press.
        assertEquals(1, prefs().getNumVermelho());

        // A second tap stops the repeat: the flag clears, the alarm is removed, the notification
        // is replaced by the non-ongoing off text, and no further SMS is logged.
        click(R.id.vermelho);
        assertFalse(DataContext.callingTime);
        assertEquals(before, shadowOf(alarms).getScheduledAlarms().size());
        Notification off = shadowOf(notifications).getNotification(1);
        assertEquals(app().getString(R.string.alert_off_notification), shadowOf(off).getContentText());
        assertEquals(0, off.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(6, ShadowSmsLog.sent.size());
    }

    @Test
    public void withoutLocationRedStillSendsAndWithoutSmsTheButtonsAskForIt() throws Exception {
        storeContacts();
        Preferences prefs = prefs();
        prefs.setTempoRepeticao(0);
        savePrefs(prefs);
        openAlertTab();
        // Location is denied only after the tab opened, which shows that red still sends without a
        // fix.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        click(R.id.vermelho);
        assertEquals(recipients(), ShadowSmsLog.awaitNumbers(3));
        assertEquals(1, prefs().getNumVermelho());

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With SMS denied and the log cleared, the presses below must ask for the permission
        // instead of sending.
        shadowOf(app()).denyPermissions(Manifest.permission.SEND_SMS);
        ShadowSmsLog.reset();
        for (boolean red : new boolean[]{true, false}) {
            // Records the last requested permission before each press; a different object
            // afterwards shows the press made a new request.
            Object asked = shadowOf(main).getLastRequestedPermission();
            if (red) click(R.id.vermelho); else longClick(R.id.okbutton);
            assertNotSame(asked, shadowOf(main).getLastRequestedPermission());
        }
        // The wait for one number ends with an empty list, so nothing was sent.
        assertEquals(0, ShadowSmsLog.awaitNumbers(1).size());
        // Red is still 1 from the first press, and green was never counted.
        assertEquals(1, prefs().getNumVermelho());
        assertEquals(0, prefs().getNumVerde());
    }

    @Test
    public void longPressesCallThePriorityContactAndTheEmergencyNumber() throws Exception {
        // No contacts are stored here; both numbers called come only from the preferences.
        Preferences prefs = prefs();
        prefs.setPrioritario("+5511900000001");
        prefs.setEmergencyNumber("190");
        savePrefs(prefs);
        openAlertTab();

        longClick(R.id.amarelo);
        // The call intent is read from the application's started-activity queue.
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+5511900000001", call.getDataString());

        // The red long press dials the emergency number from the preferences.
        longClick(R.id.vermelho);
        assertEquals("tel:190", shadowOf(app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutContactsNothingIsSent() throws Exception {
        openAlertTab();
        // Clears the intents queued while the tab opened, so the null check at the end concerns
        // only the presses.
        shadowOf(main).clearNextStartedActivities();
        for (int id : new int[]{R.id.okbutton, R.id.amarelo, R.id.vermelho}) {
            // The toast record is cleared before each click, so every button must show its own
            // toast.
            ShadowToast.reset();
            click(id);
            assertEquals(app().getString(R.string.sem_contatos), ShadowToast.getTextOfLatestToast());
        }
        longClick(R.id.okbutton);
        assertEquals(app().getString(R.string.sem_contatos), ShadowToast.getTextOfLatestToast());

        assertTrue(ShadowSmsLog.sent.isEmpty());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(DataContext.callingTime);
        // None of the three counters moved.
        assertEquals(0, prefs().getNumVerde() + prefs().getNumAmarelo() + prefs().getNumVermelho());
    }
}
