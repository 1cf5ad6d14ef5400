/*
 * Places each home-screen widget through Robolectric's widget manager, taps its button, and checks
 * the SMS, the toast and the counts stored through DatabaseManager. setUp leaves a registered user
 * with a contact and no activity launched. The green widget sends the OK message. The red one
 * shows a subscribers-only toast until the "assinatura" preference "payed" is true, and then sends
 * the bad message.
 */
package imok.app.com.imok;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import imok.app.com.imok.widget.BadWidget;
import imok.app.com.imok.widget.OkayWidget;

import static imok.app.com.imok.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: the home-screen widgets, tapped while the app is not open. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Before
    public void registeredUserWithTheAppClosed() {
        reset();
        registeredUserWithAContact();
    }

    @Test
    public void greenWidgetSendsTheOkMessage() throws Exception {
        tap(OkayWidget.class, R.layout.widgetgreen, R.id.okbutton);
        assertEquals(1, ShadowSmsLog.awaitNumbers(1).size());
        assertTrue(ShadowSmsLog.sent.get(0)[1].startsWith(app().getString(R.string.okMsg) + "\n"));
        assertEquals(app().getString(R.string.enviado), ShadowToast.getTextOfLatestToast());
        DatabaseManager bd = new DatabaseManager(app());
        // getNumVerde counts green sends; one tap gives one.
        assertEquals(1, bd.getPreferences().getNumVerde());
        bd.close();
    }

    @Test
    public void redWidgetSendsTheBadMessageOnlyWhenPaid() throws Exception {
        tap(BadWidget.class, R.layout.widgetred, R.id.badbutton);
        assertEquals("Função disponível apenas para assinantes.", ShadowToast.getTextOfLatestToast());
        // No SMS after the refused tap, so the sent list's first entry below is the paid tap's
        // message.
        assertEquals(0, ShadowSmsLog.awaitNumbers(1).size());

        // Marks the subscription paid with commit, so the value is written before the second tap
        // reads it.
        app().getSharedPreferences("assinatura", 0).edit().putBoolean("payed", true).commit();
        tap(BadWidget.class, R.layout.widgetred, R.id.badbutton);
        assertEquals(1, ShadowSmsLog.awaitNumbers(1).size());
        assertTrue(ShadowSmsLog.sent.get(0)[1].startsWith(app().getString(R.string.badMsg)));
        DatabaseManager bd = new DatabaseManager(app());
        assertEquals(1, bd.getPreferences().getNumVermelho());
        // The red send left the green count at 0.
        assertEquals(0, bd.getPreferences().getNumVerde());
        bd.close();
    }

    /** Puts the widget on the home screen (Android calls onUpdate) and taps its button. */
    private static void tap(Class<? extends AppWidgetProvider> widget, int layout, int button) {
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app()));
        int id = home.createWidget(widget, layout);
        // Clicking the button in the view built for this widget fires what the provider attached
        // to it. idle then lets the resulting work finish.
        home.getViewFor(id).findViewById(button).performClick();
        idle();
    }
}
