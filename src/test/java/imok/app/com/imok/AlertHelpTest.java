/*
 * Drives a full registration from the launcher screen, then checks that the main screen opens the
 * alert tab's description screen before the tutorial, and that moving the pager away from and back
 * to the alert tab does not start it again. The verification code is read from the end of the SMS
 * that ShadowSmsLog captured, so the test depends on the send-code button really sending one.
 * nextScreen skips started intents that have no component, such as the permission requests, and
 * returns null once the queue is empty.
 */
package imok.app.com.imok;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import imok.app.com.imok.tutorial.Guide;

import static imok.app.com.imok.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: after a registration the alert tab's description screen shows once. */
@RunWith(RobolectricTestRunner.class)
public class AlertHelpTest {

    @Before
    public void setUp() {
        // Clears the app's static state and the SMS log, so no registration or alert state from an
        // earlier test carries over.
        reset();
        // Granted before launch so that the send-code click can send its SMS without a permission
        // prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS);
    }

    /** The next screen the activity started, past the permission requests. */
    private static Intent nextScreen(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    @Test
    public void registrationShowsTheAlertDescriptionOnce() throws Exception {
        Activity form = launch();
        ((TextView) form.findViewById(R.id.input_name)).setText("Maria Aparecida dos Santos Oliveira");
        ((TextView) form.findViewById(R.id.country)).setText("55");
        ((TextView) form.findViewById(R.id.input_phone)).setText("11911112222");
        form.findViewById(R.id.btn_register_send_code).performClick();
        // Blocks until one SMS has been logged, because the code typed below is taken from it.
        ShadowSmsLog.awaitNumbers(1);
        // Element 1 of a logged entry is the message text; the five-character code is its tail.
        String sms = ShadowSmsLog.sent.get(0)[1];
        ((TextView) form.findViewById(R.id.input_code)).setText(sms.substring(sms.length() - 5));
        form.findViewById(R.id.btn_contact_save).performClick();
        idle();

        Activity main = next(form);
        // The tutorial that a registration opens comes next, over it.
        Intent help = nextScreen(main);
        assertEquals(DescricaoTelaAlertasActivity.class.getName(), help.getComponent().getClassName());
        // Order matters: the description intent is dequeued first, so the tutorial's intent is the
        // one after it.
        assertEquals(Guide.class.getName(), nextScreen(main).getComponent().getClassName());
        Activity description = start(help);
        description.findViewById(R.id.veja_mais_aqui).performClick();
        assertEquals(Guide.class.getName(), shadowOf(description).getNextStartedActivity().getComponent().getClassName());
        description.findViewById(R.id.descricao_tela_alertas_id).performClick();
        assertTrue(description.isFinishing());

        // Leaving the alert tab and coming back makes its view again, without the screen.
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Page 5 leaves the alert tab and page 2 returns to it, so the tab's view is made again.
        pager.setCurrentItem(5);
        idle();
        pager.setCurrentItem(2);
        idle();
        // Null means no further activity with a component was started, so the description appears
        // only the first time.
        assertNull(nextScreen(main));
    }
}
