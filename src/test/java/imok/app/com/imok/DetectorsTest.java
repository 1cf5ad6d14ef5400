/*
 * Exercises the car-crash and fall detectors end to end on a Robolectric phone that has an
 * accelerometer and a pressure sensor. Each test turns detectors on through the preferences-tab
 * switches or stored "iokay" flags, then feeds z-axis readings spaced by real sleeps. It checks
 * the SMS log, the red/green send counters in DatabaseManager, and the on/off notifications: id 0
 * for car crash and id 2 for fall. The paid flag in the "assinatura" preferences decides whether a
 * running detector may keep sending.
 */
package imok.app.com.imok;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.view.ViewPager;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Collections;

import static imok.app.com.imok.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the car-crash and fall detectors (the app's clock is the real one, so events are spaced by sleeps). */
@RunWith(RobolectricTestRunner.class)
public class DetectorsTest {

    /**
     * Shadow accelerometer registered in setup; accel attributes every event to this instance, so
     * listeners bound to it receive them.
     */
    private Sensor accelerometer;

    @Before
    public void phoneWithSensors() {
        // Clears app state first, so the sensors added below are the only ones the shadow sensor
        // manager offers to the detectors.
        reset();
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors().addSensor(accelerometer);
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
    }

    @Test
    public void strongJoltSendsTheBadMessageUntilTheSwitchIsTurnedOff() throws Exception {
        MainScreen main = paidMainScreen();
        Switch carcrash = preferencesSwitch(main, R.id.switchcarcrash);
        tap(carcrash);
        assertEquals(main.getString(R.string.alert_on_notification), notificationText(0));

        // A resting reading of about one g as the baseline, then a 1000 m/s² spike 100 ms later,
        // which the car-crash detector must treat as a crash.
        accel(9.8f, 0);
        accel(1000f, 100);
        assertEquals(Collections.singletonList("+5511988887777"), ShadowSmsLog.awaitNumbers(1));
        assertTrue(ShadowSmsLog.sent.get(0)[1].startsWith(main.getString(R.string.badMsg)));
        DatabaseManager bd = new DatabaseManager(app());
        assertEquals(1, bd.getPreferences().getNumVermelho()); // counted as a red send
        assertEquals(0, bd.getPreferences().getNumVerde());
        bd.close();

        // Turning the switch off must flip notification 0 to the off text and stop detection, so
        // the second jolt adds nothing.
        tap(carcrash);
        assertEquals(main.getString(R.string.alert_off_notification), notificationText(0));
        accel(9.8f, 100);
        accel(1000f, 100);
        // Asking for two numbers and still getting one shows that the jolt after switching off
        // sent no second message.
        assertEquals(1, ShadowSmsLog.awaitNumbers(2).size());
    }

    @Test
    public void freeFallThenImpactSendsTheBadMessage() throws Exception {
        MainScreen main = paidMainScreen();
        tap(preferencesSwitch(main, R.id.switchfall));
        assertEquals(main.getString(R.string.alert_on_notification), notificationText(2));

        DataContext.imokController = null; // as when the main screen opened on the messages tab (a push)
        // Thirty near-zero readings 10 ms apart give about 300 ms of free fall before the 30 m/s²
        // impact.
        fallThenImpact(30);
        assertEquals(Collections.singletonList("+5511988887777"), ShadowSmsLog.awaitNumbers(1));
        assertEquals(1, new DatabaseManager(app()).getPreferences().getNumVermelho());
    }

    @Test
    public void lightShakeAndShortDropSendNothing() throws Exception {
        MainScreen main = paidMainScreen();
        tap(preferencesSwitch(main, R.id.switchcarcrash));
        tap(preferencesSwitch(main, R.id.switchfall));

        // Three samples give only about 30 ms of fall, and a 40 m/s² jolt is below the crash
        // threshold, so neither detector may send.
        fallThenImpact(3);
        accel(9.8f, 100);
        accel(40f, 100);
        assertEquals(0, ShadowSmsLog.awaitNumbers(1).size());
    }

    @Test
    public void detectorsLeftOnStopWithoutTheSubscription() throws Exception {
        // Detectors are flagged on before the main screen opens, but the user has no subscription.
        app().getSharedPreferences("iokay", 0).edit()
                .putBoolean("carcrash", true).putBoolean("falldetector", true).commit();
        MainScreen main = mainScreenWithAContact();
        assertEquals(main.getString(R.string.alert_on_notification), notificationText(0));
        // The notification starts as on while the switch shows off, because the unpaid state is
        // only acted on when a reading arrives.
        assertFalse(((Switch) preferencesSwitch(main, R.id.switchcarcrash)).isChecked());

        accel(9.8f, 0);
        accel(1000f, 100);
        // The first reading makes the unpaid car-crash detector shut itself down and post the off
        // text instead of sending.
        assertEquals(main.getString(R.string.alert_off_notification), notificationText(0));
        fallThenImpact(30);
        assertEquals(main.getString(R.string.alert_off_notification), notificationText(2));
        // Both detectors must have unregistered from the sensor manager, not merely stopped
        // sending.
        assertTrue(sensors().getListeners().isEmpty());
        assertEquals(0, ShadowSmsLog.awaitNumbers(1).size());
    }

    @Test
    public void aRecreatedMainScreenSendsOnePerJolt() throws Exception {
        registeredUserWithAContact();
        app().getSharedPreferences("iokay", 0).edit().putBoolean("carcrash", true).commit();
        Intent main = shadowOf(launch()).getNextStartedActivity();
        // Recreating the activity builds a second MainScreen; payment is granted only afterwards,
        // so the flag applies to whatever detector is then live.
        Robolectric.buildActivity(MainScreen.class, main).setup().recreate();
        idle();
        app().getSharedPreferences("assinatura", 0).edit().putBoolean("payed", true).commit();

        accel(9.8f, 0);
        accel(1000f, 100);
        // Two numbers requested but one returned shows the recreated screen left a single active
        // detector rather than two.
        assertEquals(1, ShadowSmsLog.awaitNumbers(2).size());
    }

    private org.robolectric.shadows.ShadowSensorManager sensors() {
        return shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
    }

    /** An accelerometer reading (on the z axis) afterMs after the previous one. */
    private void accel(float z, long afterMs) throws InterruptedException {
        // The app reads the real clock, so a true sleep is what makes the gap between readings
        // visible to the detector.
        Thread.sleep(afterMs);
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0, 0, z}).build(), accelerometer);
        // Runs the looper so any work the listener posted, including the SMS send, happens before
        // the caller asserts.
        idle();
    }

    /** Readings near zero (free fall) 10 ms apart, then an impact. */
    private void fallThenImpact(int samples) throws InterruptedException {
        for (int i = 0; i < samples; i++) {
            accel(0.5f, 10);
        }
        accel(30f, 10);
    }

    private static void tap(Switch s) {
        // The switch reports pressed while the click runs, as it would under a finger.
        s.setPressed(true);
        s.performClick();
        s.setPressed(false);
        idle();
    }

    private static String notificationText(int id) {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the content text of the notification posted under the given id, for example 0 for
        // car crash or 2 for fall.
        return shadowOf(shadowOf(nm).getNotification(id)).getContentText().toString();
    }

    private static Switch preferencesSwitch(MainScreen main, int id) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(5);
        idle();
        return main.findViewById(id);
    }

    private static MainScreen paidMainScreen() throws Exception {
        MainScreen main = mainScreenWithAContact();
        // The paid flag is written after the screen opens, so it is read at detection time rather
        // than at startup.
        app().getSharedPreferences("assinatura", 0).edit().putBoolean("payed", true).commit();
        return main;
    }
}
