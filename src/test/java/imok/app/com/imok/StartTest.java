/*
 * Drives the app from its launcher and checks the first screen a user meets: the registration form
 * when nobody is registered, or the main screen with its six tabs once registerUser has run. Each
 * test calls reset() in setUp before doing anything else. The premium test then follows the
 * billing popup's buttons and the two links it opens.
 */
package imok.app.com.imok;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static imok.app.com.imok.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 1 (start) and the main screen's start and premium button (job 3). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        reset();
    }

    @Test
    public void launcherShowsTheRegistrationFormWithTheSimCountry() throws Exception {
        // The SIM country is set before launch, so the form is built with it. Here "br" must show
        // as dialling code 55 and code BR.
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("br");
        Activity form = launch();
        assertTrue(form instanceof RegistrationForm);
        assertEquals(View.VISIBLE, form.findViewById(R.id.input_name).getVisibility());
        assertEquals("55", ((TextView) form.findViewById(R.id.country)).getText().toString());
        assertEquals("BR", ((TextView) form.findViewById(R.id.sigla)).getText().toString());
        // No next activity means the form stays on screen instead of forwarding, unlike the
        // registered case below.
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void registeredUserGoesStraightToMainScreenWithSixTabs() throws Exception {
        registerUser("Bia", "+5511911112222");
        Activity form = launch();
        // For a registered user the launcher activity finishes itself and starts the next one,
        // which next() reads.
        assertTrue(form.isFinishing());
        Activity main = next(form);
        assertTrue(main instanceof MainScreen);

        ActionBar bar = main.getActionBar();
        assertEquals(6, bar.getTabCount());
        // The expected titles in tab order. Index 2, the alert tab, is the one selected on
        // arrival.
        int[] titles = {R.string.tab_mensagens, R.string.tab_contato, R.string.tab_alerta,
                R.string.teluteis_titulo, R.string.tab_places, R.string.tab_prefs};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(main.getString(titles[i]), bar.getTabAt(i).getText());
        }
        assertEquals(2, bar.getSelectedNavigationIndex());
        assertEquals(View.GONE, main.findViewById(R.id.tagview).getVisibility());
    }

    @Test
    public void premiumButtonOpensTheBillingPopupAndSubscribingStaysUnpaid() throws Exception {
        registerUser("Bia", "+5511911112222");
        Activity main = next(launch());
        main.getActionBar().getCustomView().findViewById(R.id.btn_go_premium2).performClick();
        // Runs the main looper's clock forward a second so any delayed work from the click, such
        // as showing the popup, gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        popup.findViewById(R.id.btn_month).performClick();
        idle();
        // The default is true, so this passes only if "payed" is stored and false; a missing key
        // fails too.
        assertFalse(main.getSharedPreferences("assinatura", 0).getBoolean("payed", true));
        popup.findViewById(R.id.txt_termos).performClick();
        // The terms and privacy links each start their own activity from the popup.
        assertTrue(opened(TermosDeUso.class) instanceof TermosDeUso);
        popup.findViewById(R.id.txt_politica).performClick();
        assertTrue(opened(PoliticaPrivacidade.class) instanceof PoliticaPrivacidade);
    }
}
