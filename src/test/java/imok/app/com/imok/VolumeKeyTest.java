/*
 * Checks that the hardware alert service turns a run of volume-change broadcasts into the
 * bad-message SMS with a one-second vibration, only while the "vol" preference is on and the
 * service is alive. Each test turns that switch on (through the settings tab's switch or straight
 * in the "iokay" preferences), starts HardwareAlertService, sends broadcasts through volumeChanges
 * and counts SMS with ShadowSmsLog. The counts mark the threshold: 60 quick broadcasts send
 * nothing and the 61st sends one, while a pause of about two seconds starts the count over.
 */
package imok.app.com.imok;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import imok.app.com.imok.services.HardwareAlertService;

import static imok.app.com.imok.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: rapid volume-key presses send the bad message. */
@RunWith(RobolectricTestRunner.class)
public class VolumeKeyTest {

    @Before
    public void phone() {
        reset();
        // The device plays the service's silent sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void thirtyOneQuickPressesSendTheBadMessageAndVibrate() throws Exception {
        MainScreen main = mainScreenWithAContact();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(5);
        idle();
        // Page 5 is the settings tab, where switchvol turns the volume alert on.
        main.findViewById(R.id.switchvol).performClick();
        idle();
        startService(HardwareAlertService.class);

        // 60 broadcasts are one short. awaitNumbers(1) waits up to about five seconds (200 × 25
        // ms) and still finds no SMS.
        volumeChanges(60);
        assertEquals(0, ShadowSmsLog.awaitNumbers(1).size());
        volumeChanges(1);
        assertEquals(1, ShadowSmsLog.awaitNumbers(1).size());
        // The SMS body starts with the bad message, and the vibrator ran for 1000 ms.
        assertTrue(ShadowSmsLog.sent.get(0)[1].startsWith(main.getString(R.string.badMsg)));
        assertEquals(1000, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void slowPressesStartOverAndTheSwitchOffSendsNothing() throws Exception {
        mainScreenWithAContact();
        // Turns the alert on straight in the stored preferences instead of through the settings
        // screen, and commits so the value is written before the service starts.
        app().getSharedPreferences("iokay", 0).edit().putBoolean("vol", true).commit();
        startService(HardwareAlertService.class);
        // The pause splits 58 and 4. Together they make 62, over the threshold, so the lack of an
        // SMS shows the pause restarted the count.
        volumeChanges(58);
        Thread.sleep(2100);
        volumeChanges(4);
        app().getSharedPreferences("iokay", 0).edit().putBoolean("vol", false).commit();
        // With the switch off, 62 broadcasts, one more than the 61 that sent an SMS above, still
        // send nothing.
        volumeChanges(62);
        assertEquals(0, ShadowSmsLog.awaitNumbers(1).size());
        assertFalse(shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void aStoppedServiceNoLongerListens() throws Exception {
        mainScreenWithAContact();
        app().getSharedPreferences("iokay", 0).edit().putBoolean("vol", true).commit();
        // Creates, starts and destroys the service in one chain, so the broadcasts below reach
        // only a destroyed service.
        Robolectric.buildService(HardwareAlertService.class).create().startCommand(0, 1).destroy();
        volumeChanges(62);
        assertEquals(0, ShadowSmsLog.awaitNumbers(1).size());
    }

    /** Each volume key press makes Android send the volume-change broadcast; n broadcasts. */
    private static void volumeChanges(int n) {
        for (int i = 0; i < n; i++) {
            app().sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        }
        // Idles once after all n broadcasts, so the work they queued on the main looper runs
        // before the caller counts SMS.
        idle();
    }
}
