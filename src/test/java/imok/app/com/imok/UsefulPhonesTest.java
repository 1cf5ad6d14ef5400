/*
 * Opens the useful phones tab of the main screen with a given network country, then checks the
 * rows it lists, how a row expands and collapses, and the call intent its button starts. phonesIn
 * does the setup for both tests: it sets the country, registers a user, launches into the main
 * screen, moves the pager to page 3, and finds the UsefulPhones fragment's container among the
 * fragment manager's fragments. A Brazilian network gets ten rows, Portugal gets three generic
 * services, and a call needs the CALL_PHONE permission.
 */
package imok.app.com.imok;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static imok.app.com.imok.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: the useful phones tab. */
@RunWith(RobolectricTestRunner.class)
public class UsefulPhonesTest {

    @Before
    public void setUp() {
        reset();
    }

    /**
     * Set by phonesIn so a test can later read the permission this activity asked for.
     */
    private Activity main;

    /** The rows of the useful phones tab, with the network in the given country. */
    private ViewGroup phonesIn(String country) throws Exception {
        // The network country is set before registering and launching, so the tab is built with
        // it.
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE))
                .setNetworkCountryIso(country);
        registerUser("Bia", "+5511911112222");
        main = next(launch());
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        // Lets the pager create and attach the fragment before its view is searched for.
        idle();
        // The fragment is found by type, not by position; if none matches, the test fails below.
        for (Fragment f : ((MainScreen) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof UsefulPhones) return (ViewGroup) f.getView().findViewById(R.id.container);
        }
        throw new AssertionError("no useful phones tab");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void inBrazilTheBundledListExpandsAndCalls() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        ViewGroup rows = phonesIn("br");
        // Ten rows for Brazil. Row 1 is SAMU, whose details stay hidden until the row is tapped.
        assertEquals(10, rows.getChildCount());
        View row = rows.getChildAt(1);
        assertEquals("SAMU", text(row, R.id.nome));
        assertEquals(View.GONE, row.findViewById(R.id.hide).getVisibility());

        // Tapping the row shows the "hide" part with number 192 and keeps "hide2" gone.
        row.findViewById(R.id.click).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.hide).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.hide2).getVisibility());
        assertEquals("192", text(row, R.id.number));
        while (shadowOf(app()).getNextStartedActivity() != null) ;
        row.findViewById(R.id.call).performClick();
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call dials the number shown in the row, as tel:192.
        assertEquals("tel:192", call.getDataString());

        // A second tap on the same row collapses it again.
        row.findViewById(R.id.click).performClick();
        assertEquals(View.GONE, row.findViewById(R.id.hide).getVisibility());
    }

    @Test
    public void elsewhereThreeServicesAndNoCallWithoutPermission() throws Exception {
        ViewGroup rows = phonesIn("pt");
        // Three rows, in this order: police, fire, SAMU.
        assertEquals(3, rows.getChildCount());
        String[] names = {app().getString(R.string.teluteis_cops), app().getString(R.string.teluteis_fire),
                app().getString(R.string.teluteis_samu)};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], text(rows.getChildAt(i), R.id.nome));
        }
        while (shadowOf(app()).getNextStartedActivity() != null) ;
        // CALL_PHONE is not granted in this test, so tapping call starts nothing and the activity
        // asks for the permission instead.
        rows.getChildAt(0).findViewById(R.id.call).performClick();
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }
}
