/*
 * Runs registration, contact marking, sending and code texting against an AppServer on a local
 * port. The app reaches it through the "imok.server" and "imok.sms.gateway" system properties,
 * which are swapped before each test and restored after. The app contacts the server on other
 * threads, so the tests poll with await until the server's users, devices, pushed or texts maps
 * hold the expected entries. Device SMS are read from ShadowSmsLog.
 */
package imok.app.com.imok;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import imok.app.com.imok.tutorial.Guide;
import server.AppServer;

import static imok.app.com.imok.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that talk to the app's server and the SMS gateway, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * Contact numbers used both as database rows and as keys in the server's maps.
     */
    private static final String ANA = "+5511933334444";
    private static final String CAIO = "+5511955556666";

    private AppServer server;
    /**
     * The previous property values that setProperty returns, kept for restoring after the test.
     */
    private String serverDefault;
    private String gatewayDefault;

    @Before
    public void startServer() throws Exception {
        reset();
        // Port 0 is passed and the actual port is read back with getPort to build both addresses.
        server = new AppServer(0);
        serverDefault = System.setProperty("imok.server", "http://127.0.0.1:" + server.getPort() + "/iokay/");
        gatewayDefault = System.setProperty("imok.sms.gateway", "http://127.0.0.1:" + server.getPort());
        // This static field is cleared before each test, so nothing from an earlier test carries
        // over.
        DataContext.imokController = null;
        // The log is static; clearing it makes awaitNumbers count only this test's texts.
        ShadowSmsLog.sent.clear();
    }

    @After
    public void stopServer() {
        server.stop();
        System.setProperty("imok.server", serverDefault);
        System.setProperty("imok.sms.gateway", gatewayDefault);
    }

    @Test
    public void registerTextsTheCodeStoresTheUserRegistersItWithTheServerAndOpensTheTutorial() throws Exception {
        Activity form = launch();
        // sendCode fills in valid data and returns the code read from the texted SMS, which is
        // then typed in to finish registration.
        String code = sendCode(form);
        type(form, R.id.input_code, code);
        form.findViewById(R.id.btn_contact_save).performClick();
        idle();

        DatabaseManager bd = new DatabaseManager(app());
        // The name is stored, and the phone is stored with the country code prefixed.
        assertEquals("Ana", bd.getUser().getName());
        assertEquals("+5511987654321", bd.getUser().getPhoneNumber());
        assertNotNull(bd.getPreferences());
        bd.close();

        Activity main = next(form);
        assertTrue(main instanceof MainScreen);
        // The next screen is MainScreen, and it has started the tutorial Guide.
        assertTrue(startedBy(main).contains(Guide.class.getName()));

        // Server registration and saving the push token run in the background, so the test waits
        // until both are done; the server must map the phone to the name and to the saved token.
        await(() -> server.users.size() == 1
                && PreferenceManager.getDefaultSharedPreferences(app()).contains("OneSignalToken"));
        assertEquals("Ana", server.users.get("+5511987654321"));
        assertEquals(PreferenceManager.getDefaultSharedPreferences(app()).getString("OneSignalToken", null),
                server.devices.get("+5511987654321"));
    }

    @Test
    public void registerOnAnEnglishUsPhoneStoresTheNumberWithItsCountryCode() throws Exception {
        Activity form = launch();
        // Country "1" and phone "2125550123" must be stored as "+12125550123".
        type(form, R.id.input_code, sendCode(form, "Emily Clark", "1", "2125550123"));
        form.findViewById(R.id.btn_contact_save).performClick();
        idle();
        assertEquals("+12125550123", new DatabaseManager(app()).getUser().getPhoneNumber());
    }

    @Test
    public void registerErrorsShowTheErrorAndStoreNothing() throws Exception {
        Activity form = launch();
        // no name, and the empty country code a phone without a SIM country prefills
        type(form, R.id.input_phone, "21976543210");
        form.findViewById(R.id.btn_register_send_code).performClick();
        assertNotNull(((EditText) form.findViewById(R.id.input_name)).getError());
        assertEquals(form.getString(R.string.country_required),
                ((EditText) form.findViewById(R.id.country)).getError().toString());
        assertTrue(ShadowSmsLog.sent.isEmpty());

        String code = sendCode(form);
        type(form, R.id.input_code, code);
        // Each row gives a field, a bad value and a good value; the bad one must block saving with
        // an error, then the good one is restored, so only one field is bad at a time.
        int[][] fields = {{R.id.input_name}, {R.id.input_phone}, {R.id.country}};
        String[][] values = {{"", "Ana"}, {"11a", "11987654321"}, {"999", "55"}};
        for (int i = 0; i < fields.length; i++) {
            type(form, fields[i][0], values[i][0]);
            form.findViewById(R.id.btn_contact_save).performClick();
            assertNotNull(((EditText) form.findViewById(fields[i][0])).getError());
            type(form, fields[i][0], values[i][1]);
        }
        // The typed code is always different from the one sent: "11111" if the code is "00000",
        // otherwise "00000".
        type(form, R.id.input_code, code.equals("00000") ? "11111" : "00000");
        form.findViewById(R.id.btn_contact_save).performClick();
        assertEquals(form.getString(R.string.cogido_incorreto), ShadowToast.getTextOfLatestToast());

        idle();
        DatabaseManager bd = new DatabaseManager(app());
        // The test expects the user row to still hold the name "empty" and no preferences after
        // the failed attempts; nothing starts and the server has no users.
        assertEquals("empty", bd.getUser().getName());
        assertNull(bd.getPreferences());
        bd.close();
        assertNull(shadowOf(form).getNextStartedActivity());
        assertTrue(server.users.isEmpty());
    }

    @Test
    public void mainScreenMarksTheContactsThatUseTheApp() throws Exception {
        twoContacts();
        // Only the first contact is registered on the server before launch; await waits until the
        // main screen has marked it.
        server.users.put(ANA, "Ana");
        MainScreen main = (MainScreen) next(launch());
        await(() -> iokay(ANA) == 1);

        // Draining the queue of started activities here means each later getNextStartedActivity
        // returns the detail opened by that click.
        startedBy(main);
        ListView list = contactsTab(main).getView().findViewById(R.id.listView);
        List<Integer> icons = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each click opens the contact's detail; the isiokay icon is expected VISIBLE for the
            // first contact and GONE for the second.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            Activity detail = start(shadowOf(main).getNextStartedActivity());
            icons.add(detail.findViewById(R.id.isiokay).getVisibility());
        }
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE), icons);
        assertEquals(0, iokay(CAIO));
    }

    @Test
    public void sendingPushesToTheAppUserAndTextsTheOther() throws Exception {
        twoContacts();
        // Only the first contact has a device token, so it gets a push carrying the OK message and
        // the other gets an SMS.
        server.devices.put(ANA, "push-ana");
        Activity main = next(launch());
        main.findViewById(R.id.okbutton).performClick();

        assertEquals(Collections.singletonList(CAIO), ShadowSmsLog.awaitNumbers(1));
        String okMsg = new DatabaseManager(app()).getPreferences().getOkMsg();
        assertEquals(Collections.singletonList(okMsg), server.pushed.get(ANA));
        assertFalse(server.pushed.containsKey(CAIO));
    }

    @Test
    public void sendingWithTheServerDownTextsEveryone() throws Exception {
        twoContacts();
        server.devices.put(ANA, "push-ana");
        // With the server stopped before launch, pushes cannot go out, and both contacts are
        // texted in list order.
        server.stop();
        Activity main = next(launch());
        main.findViewById(R.id.okbutton).performClick();

        assertEquals(Arrays.asList(ANA, CAIO), ShadowSmsLog.awaitNumbers(2));
    }

    @Test
    public void verificationCodeGoesThroughTheSmsGateway() throws Exception {
        NumberValidator validator = new NumberValidator(app());
        // The code goes through the gateway as the given text, a space and the generated code, and
        // no SMS leaves the device.
        validator.sendCodeByTwiilo("+5511987654321", "Ana", "iOkay");
        await(() -> server.texts.containsKey("+5511987654321"));

        assertEquals(Collections.singletonList("iOkay " + validator.getFcode()),
                server.texts.get("+5511987654321"));
        assertTrue(ShadowSmsLog.sent.isEmpty());
    }

    /** Fills the form with valid data, sends the code and reads it back from the texted SMS. */
    private static String sendCode(Activity form) throws Exception {
        return sendCode(form, "Ana", "55", "11987654321");
    }

    /**
     * The number texted must be "+" plus country plus phone, for example "+55" and "11987654321";
     * the code is the last five characters of the SMS.
     */
    private static String sendCode(Activity form, String name, String country, String phone) throws Exception {
        type(form, R.id.input_name, name);
        type(form, R.id.country, country);
        type(form, R.id.input_phone, phone);
        form.findViewById(R.id.btn_register_send_code).performClick();
        assertEquals(Collections.singletonList("+" + country + phone), ShadowSmsLog.awaitNumbers(1));
        String sms = ShadowSmsLog.sent.get(0)[1];
        return sms.substring(sms.length() - 5);
    }

    /** A registered user with two contacts and the permissions the sending asks for. */
    private static void twoContacts() {
        registerUser("Bia", "+5511911112222");
        addContact("Ana", ANA);
        addContact("Caio", CAIO);
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static int iokay(String phone) {
        DatabaseManager bd = new DatabaseManager(app());
        // Reads the contact's flag through getAnjo and closes the database before returning.
        int iokay = bd.getAnjo(phone).getIokay();
        bd.close();
        return iokay;
    }

    /** The activities started so far, taken off the queue. */
    private static List<String> startedBy(Activity activity) {
        List<String> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            // Uses the component's class name when the intent targets a class, and the action for
            // an implicit intent.
            started.add(intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName());
        }
        return started;
    }

    /** Idles the main looper until the condition holds (the server answers on other threads). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 400 times with a 25 ms sleep, about 10 s in all, idling the main looper each
        // round so callbacks posted from other threads run; a final idle and assert fail the test
        // if the condition never held.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        idle();
        assertTrue(done.getAsBoolean());
    }
}
