/*
 * Checks the arrival SMS that IokayWifiListenerService sends when the phone joins the Wi-Fi stored
 * as home. setUp stores "Casa" as home SSID with enviarCheguei 0 and starts the service. join sets
 * the connected SSID and then sends a Wi-Fi connectivity broadcast, and change sends one for any
 * network type. The tests show a flag: after one arrival message, rejoining home sends nothing
 * until the active network turns to another type. Losing the network keeps the flag, and another
 * SSID or enviarCheguei 1 sends nothing.
 */
package imok.app.com.imok;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import imok.app.com.imok.services.IokayWifiListenerService;

import static imok.app.com.imok.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: the arrival message when the phone joins the home Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class WifiArrivalTest {

    @Before
    public void homeWifiSetAndTheServiceRunning() throws Exception {
        reset();
        mainScreenWithAContact();
        // With 0, arrival messages go out; the second test sets 1 and gets none.
        arrival("Casa", 0);
        startService(IokayWifiListenerService.class);
    }

    @Test
    public void joiningHomeWifiSendsTheArrivalMessageOncePerJoin() throws Exception {
        join("Casa");
        assertEquals(1, ShadowSmsLog.awaitNumbers(1).size());
        assertTrue(ShadowSmsLog.sent.get(0)[1].startsWith(app().getString(R.string.cheguei_msg)));
        join("Casa");
        // Rejoining without leaving Wi-Fi sends nothing, so awaitNumbers(2) times out with one
        // SMS.
        assertEquals(1, ShadowSmsLog.awaitNumbers(2).size());

        // Switching to mobile data clears the flag, so the next join sends a second message.
        change(ConnectivityManager.TYPE_MOBILE);
        join("Casa");
        assertEquals(2, ShadowSmsLog.awaitNumbers(2).size());
    }

    @Test
    public void noNetworkKeepsTheFlagAndOtherWifiOrSwitchOffSendNothing() throws Exception {
        join("Casa");
        assertEquals(1, ShadowSmsLog.awaitNumbers(1).size());
        // -1 means no active network. The following join still sends nothing, so losing the
        // network alone does not reset the flag.
        change(-1);
        join("Casa");
        change(ConnectivityManager.TYPE_MOBILE);
        // After mobile clears the flag, joining a Wi-Fi that is not home sends nothing.
        join("Vizinho");
        // enviarCheguei 1 turns the message off, so even this join to home sends nothing and the
        // total stays at 1.
        arrival("Casa", 1);
        join("Casa");
        assertEquals(1, ShadowSmsLog.awaitNumbers(2).size());
    }

    private static void arrival(String ssid, int enviarCheguei) {
        DatabaseManager bd = new DatabaseManager(app());
        Preferences prefs = bd.getPreferences();
        prefs.setHomeSSID(ssid);
        prefs.setEnviarCheguei(enviarCheguei);
        bd.updatePrefs(prefs);
        bd.close();
    }

    private static void join(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is wrapped in double quotes, the form in which WifiManager reports a named
        // network.
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // The connection info is set before the broadcast, so a receiver reading it sees the new
        // SSID.
        change(ConnectivityManager.TYPE_WIFI);
    }

    /** The connectivity broadcast Android sends when the active network becomes type (-1: none). */
    private static void change(int type) {
        // For -1 the info is DISCONNECTED, type 0 and not connected. Otherwise it is CONNECTED
        // with the given type.
        NetworkInfo info = ShadowNetworkInfo.newInstance(type < 0 ? NetworkInfo.DetailedState.DISCONNECTED
                : NetworkInfo.DetailedState.CONNECTED, Math.max(type, 0), 0, true, type >= 0);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(type < 0 ? null : info);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        // Lets the broadcast's receivers run before the caller checks anything.
        idle();
    }
}
