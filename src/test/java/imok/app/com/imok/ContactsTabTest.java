/*
 * Covers the contacts tab and its two screens. NewAnjo creates a contact from a name, a country
 * calling code and a number, and AnjoDetail edits a contact, makes it the priority one, asks for
 * its status or deletes it. Tests seed the database through DatabaseManager, where store writes a
 * contact with a given iokay value. They open the main screen from the launcher, switch to the
 * contacts tab and follow the intents it starts with next. Tests call tab.onResume() after writing
 * rows and before reading the list. One test builds a version-27 database file by hand to check
 * that its rows are still read after DatabaseManager opens it.
 */
package imok.app.com.imok;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static imok.app.com.imok.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the contacts tab (AnjosFragment), NewAnjo and AnjoDetail. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {

    @Before
    public void setUp() {
        reset();
    }

    private static Activity mainScreen() throws Exception {
        registerUser("Bia", "+5511911112222");
        return next(launch());
    }

    @Test
    public void newContactIsStoredWithCountryCodeAndBecomesPriority() throws Exception {
        Activity main = mainScreen();
        AnjosFragment tab = contactsTab(main);
        // The create button on an unpaid account with no contacts goes straight to NewAnjo.
        tab.getView().findViewById(R.id.btn_contact_create).performClick();
        idle();
        Activity novo = next(main);
        assertTrue(novo instanceof NewAnjo);
        type(novo, R.id.input_name, "Ana");
        type(novo, R.id.country, "55");
        // Typing 55 fills the country label with BR.
        assertEquals("BR", ((TextView) novo.findViewById(R.id.sigla)).getText().toString());
        // The leading 0 is dropped: 011987654321 is stored as +5511987654321.
        type(novo, R.id.editText, "011987654321");
        novo.findViewById(R.id.buttonsave).performClick();
        idle();
        assertTrue(novo.isFinishing());

        DatabaseManager bd = new DatabaseManager(app());
        List<Anjo> anjos = bd.getAllAnjos();
        assertEquals(1, anjos.size());
        assertEquals("+5511987654321", anjos.get(0).getPhoneNumber());
        // The first contact stored becomes the priority contact.
        assertEquals("+5511987654321", bd.getPreferences().getPrioritario());

        tab.onResume();
        ListView list = (ListView) tab.getView().findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());

        tab.getView().findViewById(R.id.invite).performClick();
        // The started intent wraps the share intent in EXTRA_INTENT, as a chooser does.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.invite_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(main.getString(R.string.invitation), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void unpaidThirdContactAndGroupsOpenTheBillingPopup() throws Exception {
        Activity main = mainScreen();
        // Two stored contacts reach the unpaid limit, so the create button offers billing instead
        // of NewAnjo.
        store("Ana", "+5511987654321", 0);
        store("Bruno", "+5511977776666", 0);
        AnjosFragment tab = contactsTab(main);
        while (shadowOf(main).getNextStartedActivity() != null) ;
        tab.getView().findViewById(R.id.btn_contact_create).performClick();
        // Idling for one second lets delayed main-looper work run, such as showing the popup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(main).getNextStartedActivity());
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        // The btn_month view identifies the billing popup.
        assertNotNull(popup.findViewById(R.id.btn_month));
        popup.dismiss();
        tab.getView().findViewById(R.id.btn_group_create).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(main).getNextStartedActivity());
        // The group button shows a new popup rather than the dismissed one.
        assertNotSame(popup, ShadowDialog.getLatestDialog());

        // Once payed is set, the same click opens NewAnjo.
        main.getSharedPreferences("assinatura", 0).edit().putBoolean("payed", true).commit();
        tab.getView().findViewById(R.id.btn_contact_create).performClick();
        idle();
        assertEquals(NewAnjo.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void numbersTypedOnAnEnglishUsPhoneAreStoredWithTheirCountryCode() throws Exception {
        registerUser("Bia", "+5511911112222");
        String[][] typed = {{"Paulo Lima", "55", "2133334444"}, {"Joana Reis", "351", "912345678"}};
        for (String[] contact : typed) {
            // Each contact is saved from a fresh NewAnjo started directly, without the main
            // screen.
            Activity novo = start(new Intent(app(), NewAnjo.class));
            type(novo, R.id.input_name, contact[0]);
            type(novo, R.id.country, contact[1]);
            type(novo, R.id.editText, contact[2]);
            novo.findViewById(R.id.buttonsave).performClick();
            idle();
        }
        List<String> numbers = new ArrayList<>();
        for (Anjo anjo : new DatabaseManager(app()).getAllAnjos()) numbers.add(anjo.getPhoneNumber());
        // getAllAnjos returns the contact saved second first, so the comparison fixes that order.
        assertEquals(Arrays.asList("+351912345678", "+552133334444"), numbers);
    }

    @Test
    public void newContactRefusesUnknownCountryAndBadNumbers() throws Exception {
        registerUser("Bia", "+5511911112222");
        Activity novo = start(new Intent(app(), NewAnjo.class));
        type(novo, R.id.input_name, "Ana");
        type(novo, R.id.country, "999");
        // The unknown code 999 shows ? in the label, and saving then sets an error on the country
        // field.
        assertEquals("?", ((TextView) novo.findViewById(R.id.sigla)).getText().toString());
        type(novo, R.id.editText, "011987654321");
        novo.findViewById(R.id.buttonsave).performClick();
        assertNotNull(((EditText) novo.findViewById(R.id.country)).getError());

        type(novo, R.id.country, "55");
        // A number typed with a leading + is refused with an error on the number field.
        type(novo, R.id.editText, "+5511987654321");
        novo.findViewById(R.id.buttonsave).performClick();
        assertNotNull(((EditText) novo.findViewById(R.id.editText)).getError());

        type(novo, R.id.editText, "12345");
        novo.findViewById(R.id.buttonsave).performClick();
        // Five digits are too short: the save shows a toast.
        assertEquals(novo.getString(R.string.celular_curto_pr), ShadowToast.getTextOfLatestToast());

        type(novo, R.id.editText, "11987654321"); // not stored, but invited by SMS
        novo.findViewById(R.id.btn_contact_invite).performClick();
        assertEquals(1, ShadowSmsLog.awaitNumbers(1).size());

        // None of the refused saves finished the screen or stored a contact.
        assertFalse(novo.isFinishing());
        assertTrue(new DatabaseManager(app()).getAllAnjos().isEmpty());
    }

    @Test
    public void contactDetailEditsMakesMainAsksStatusAndDeletes() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS);
        Activity main = mainScreen();
        store("Ana", "+5511987654321", 0);
        // Bruno is stored with iokay 1, which makes the isiokay view visible on his detail screen.
        store("Bruno", "+5511977776666", 1);
        setPriority("+5511987654321");
        AnjosFragment tab = contactsTab(main);
        tab.onResume();

        Activity bruno = openRow(main, tab, 1);
        assertEquals(View.VISIBLE, bruno.findViewById(R.id.isiokay).getVisibility());
        // Tapping main on the detail screen makes that contact the priority one, replacing Ana.
        bruno.findViewById(R.id.main).performClick();
        assertEquals("+5511977776666", new DatabaseManager(app()).getPreferences().getPrioritario());

        Activity ana = openRow(main, tab, 0);
        assertEquals(View.GONE, ana.findViewById(R.id.isiokay).getVisibility());
        // situation sends that contact an SMS starting with the solicitarmsg text.
        ana.findViewById(R.id.situation).performClick();
        assertEquals(Arrays.asList("+5511987654321"), ShadowSmsLog.awaitNumbers(1));
        assertTrue(ShadowSmsLog.sent.get(0)[1].startsWith(main.getString(R.string.solicitarmsg)));

        ana = openRow(main, tab, 0);
        type(ana, R.id.input_name, "Ana Maria");
        type(ana, R.id.editText, ""); // cleared, the typed number is formatted again
        type(ana, R.id.editText, "2125550123");
        pickPhoto(ana, 160, 120); // a landscape photo
        ana.findViewById(R.id.save).performClick();
        assertEquals("Ana Maria", new DatabaseManager(app()).getAllAnjos().get(0).getName());
        // Saving from the detail screen keeps the number exactly as typed, with no country code
        // added, unlike NewAnjo.
        assertEquals("2125550123", new DatabaseManager(app()).getAllAnjos().get(0).getPhoneNumber());
        assertNotNull(new DatabaseManager(app()).getAllAnjos().get(0).getFoto());

        bruno = openRow(main, tab, 1);
        // Deleting the priority contact resets the stored priority to the string empty.
        bruno.findViewById(R.id.erase).performClick();
        DatabaseManager bd = new DatabaseManager(app());
        assertEquals(1, bd.getAllAnjos().size());
        assertEquals("empty", bd.getPreferences().getPrioritario());
    }

    @Test
    public void contactsStoredBeforeVersion28AreReadAfterTheUpgrade() {
        // Builds the old file by hand: an anjo table without an iokay column, at version 27, so
        // that opening it through DatabaseManager brings it up to the current schema.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("imOkDatabase"), null);
        old.execSQL("CREATE TABLE anjo (id INTEGER PRIMARY KEY, phone VARCHAR, nome TEXT, user TEXT, foto BLOB)");
        old.execSQL("INSERT INTO anjo (phone, nome, user) VALUES ('+5511987654321', 'Ana', '')");
        old.setVersion(27);
        old.close();
        registerUser("Bia", "+5511911112222");
        store("Bruno", "+5511977776666", 1);
        List<Anjo> anjos = new DatabaseManager(app()).getAllAnjos();
        // The old row comes first and its name is still readable.
        assertEquals("Ana", anjos.get(0).getName());
        // The row stored after the upgrade keeps iokay 1, so the upgraded table holds that column.
        assertEquals(1, anjos.get(1).getIokay());
    }

    /** Picks a width × height image in the gallery the screen opens. */
    private static void pickPhoto(Activity screen, int width, int height) throws Exception {
        // Renders a blank PNG of the given size and registers it under a content URI, so the
        // screen's content resolver can read it back.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri photo = Uri.parse("content://media/external/images/1");
        shadowOf(screen.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        ((AnjoDetail) screen).foto(null);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Returns the registered URI as the result of the pick the screen started.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
    }

    private static void store(String name, String number, int iokay) {
        Anjo a = new Anjo();
        a.setName(name);
        a.setPhoneNumber(number);
        a.setUser("");
        a.setIokay(iokay);
        new DatabaseManager(app()).createAnjo(a);
    }

    /** Taps a row of the contacts list and runs the screen it opens. */
    private static Activity openRow(Activity main, AnjosFragment tab, int position) throws Exception {
        tab.onResume();
        ListView list = (ListView) tab.getView().findViewById(R.id.listView);
        // performItemClick needs a row view, so the adapter builds one for that position; the
        // position also serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The tap starts AnjoDetail, which next runs.
        return next(main);
    }
}
