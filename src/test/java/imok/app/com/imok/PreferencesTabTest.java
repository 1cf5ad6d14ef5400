/*
 * Tests the preferences tab of the main screen and each screen its rows open, for a registered
 * user with SMS permission. Every test opens the tab with openPreferencesTab, which fills the main
 * and tab fields, before tap is used. Values are checked twice: in the reopened dialog or switch,
 * and in the Preferences row of DatabaseManager or the "iokay" shared preferences.
 */
package imok.app.com.imok;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import imok.app.com.imok.tutorial.Guide;

import static imok.app.com.imok.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the preferences tab and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTabTest {

    /**
     * Set by openPreferencesTab; tap starts from this activity and reads the screen it opened.
     */
    private Activity main;
    /**
     * The PreferencesFragment found on page 5; null until openPreferencesTab runs.
     */
    private PreferencesFragment tab;

    @Before
    public void setUp() {
        reset();
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS);
        // A registered user makes launch go on to the main screen instead of the registration
        // form.
        registerUser("Bia", "+5511911112222");
    }

    private void openPreferencesTab() throws Exception {
        main = next(launch());
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(5);
        idle();
        // Keeps the PreferencesFragment among the manager's fragments; the other tabs are skipped.
        for (Fragment f : ((MainScreen) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof PreferencesFragment) tab = (PreferencesFragment) f;
        }
    }

    /** Taps a row of the tab and returns the screen it opened. */
    private Activity tap(int id) throws Exception {
        // Clears earlier starts so next(main) returns the screen this click opened.
        shadowOf(main).clearNextStartedActivities();
        tab.getView().findViewById(id).performClick();
        idle();
        return next(main);
    }

    private static void save(Activity dialog) {
        dialog.findViewById(R.id.btn_setting_save).performClick();
        idle();
    }

    private static EditText field(Activity dialog) {
        return (EditText) dialog.findViewById(R.id.editText2);
    }

    private static DatabaseManager db() {
        return new DatabaseManager(app());
    }

    @Test
    public void editDialogsSaveTheirValuesAndShowThemNextTime() throws Exception {
        openPreferencesTab();
        int[] rows = {R.id.okmsg, R.id.badmsg, R.id.emergencynum, R.id.ssid};
        String[] values = {"Tudo certo", "Socorro", "112", "CasaWifi"};
        for (int i = 0; i < rows.length; i++) {
            Activity dialog = tap(rows[i]);
            field(dialog).setText(values[i]);
            save(dialog);
            assertTrue(dialog.isFinishing());
            // Reopening the row must show the value just saved, proving it is read back from
            // storage.
            assertEquals(values[i], field(tap(rows[i])).getText().toString());
        }
        Activity repeat = tap(R.id.tempo_repeticao);
        NumberPicker picker = (NumberPicker) repeat.findViewById(R.id.numberPicker);
        // The repeat-time picker allows up to 250.
        assertEquals(250, picker.getMaxValue());
        picker.setValue(30);
        save(repeat);
        assertEquals(30, ((NumberPicker) tap(R.id.tempo_repeticao).findViewById(R.id.numberPicker)).getValue());

        Preferences prefs = db().getPreferences();
        assertEquals("Tudo certo", prefs.getOkMsg());
        assertEquals("Socorro", prefs.getBadMsg());
        assertEquals("112", prefs.getEmergencyNumber());
        assertEquals("CasaWifi", prefs.getHomeSSID());
        assertEquals(30, prefs.getTempoRepeticao());
    }

    @Test
    public void inputOf45CharactersIsRefused() throws Exception {
        openPreferencesTab();
        Activity dialog = tap(R.id.okmsg);
        // 45 copies of 'a', one past the longest accepted message.
        field(dialog).setText(new String(new char[45]).replace('\0', 'a'));
        save(dialog);
        assertEquals(app().getString(R.string.muito_longa), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isFinishing());
        // A refused message leaves the dialog open and the default okMsg string in the database.
        assertEquals(app().getString(R.string.okMsg), db().getPreferences().getOkMsg());

        field(dialog).setText(new String(new char[44]).replace('\0', 'a'));
        save(dialog);
        assertTrue(dialog.isFinishing());
        // 44 characters is the longest length accepted.
        assertEquals(44, db().getPreferences().getOkMsg().length());
    }

    @Test
    public void deletesAllMessagesAndRestoresDangerousPlacesOnce() throws Exception {
        for (int i = 0; i < 2; i++) {
            Message message = new Message();
            message.setFrom("+5511900000001");
            message.setText("Oi " + i);
            message.setDate(new Date());
            db().createMessage(message);
        }
        openPreferencesTab();
        save(tap(R.id.excluir_mensagens));
        assertTrue(db().getMessages().isEmpty());

        DatabaseManager bd = db();
        for (SafePlace place : bd.getAllplaces()) bd.deleteSafeplace(place.getId());
        // The array holds two entries per dangerous place, so half its length is the number of
        // places a restore creates.
        int dangerous = app().getResources().getStringArray(R.array.dangerous_places_array).length / 2;
        save(tap(R.id.restore));
        // Restoring twice must not duplicate places: the count still equals one restore.
        save(tap(R.id.restore));
        assertEquals(dangerous, db().getAllplaces().size());
    }

    @Test
    public void choosesThePriorityContact() throws Exception {
        openPreferencesTab();
        shadowOf(main).clearNextStartedActivities();
        tab.getView().findViewById(R.id.prioritario).performClick();
        idle();
        // With no contacts the row only shows a toast and opens nothing.
        assertEquals(app().getString(R.string.sem_contatos), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        addContact("Anjo +5511900000001", "+5511900000001");
        addContact("Anjo +5511900000002", "+5511900000002");
        Activity list = tap(R.id.prioritario);
        ListView rows = (ListView) list.findViewById(R.id.listView);
        // Populating the shadow list builds its rows so the click at position 1 reaches the second
        // contact.
        shadowOf(rows).populateItems();
        shadowOf(rows).performItemClick(1);
        assertEquals("+5511900000002", db().getPreferences().getPrioritario());
        assertTrue(list.isFinishing());
    }

    @Test
    public void resetErasesEverythingAndTheAppIsBackAtRegistration() throws Exception {
        addContact("Anjo +5511900000001", "+5511900000001");
        openPreferencesTab();
        Activity confirm = tap(R.id.reset);
        Intent request = confirm.getIntent();
        confirm.findViewById(R.id.btn_reset_cancel).performClick();
        // The confirm screen's result is handed back to the main screen by hand; after cancel the
        // main screen stays and the contact remains.
        shadowOf(main).receiveResult(request, shadowOf(confirm).getResultCode(), null);
        assertFalse(main.isFinishing());
        assertEquals(1, db().getAllAnjos().size());

        confirm = tap(R.id.reset);
        confirm.findViewById(R.id.btn_reset_confirm).performClick();
        shadowOf(main).receiveResult(request, shadowOf(confirm).getResultCode(), null);
        // After confirm, the main screen finishes and the database is back to its empty state:
        // user named "empty", no contacts, no preferences.
        assertTrue(main.isFinishing());
        assertEquals("empty", db().getUser().getName());
        assertTrue(db().getAllAnjos().isEmpty());
        assertNull(db().getPreferences());

        Activity form = launch();
        assertFalse(form.isFinishing());
        // A fresh launch now stays on the registration form and starts nothing.
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void switchesPersistAndCheckedBatterySwitchSends() throws Exception {
        addContact("Anjo +5511900000001", "+5511900000001");
        openPreferencesTab();
        // Battery at 10 of 100, that is 10%; before any switch is touched it sends nothing.
        Intent lowBattery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 10).putExtra("scale", 100);
        app().sendBroadcast(lowBattery);
        idle();
        assertTrue(ShadowSmsLog.sent.isEmpty());

        int[] switches = {R.id.switch1, R.id.switch2, R.id.switch3, R.id.switch4, R.id.switch5, R.id.switchvol};
        // Initial checked states; every switch is clicked once, so each must end up the opposite.
        boolean[] before = {false, false, false, false, true, false};
        for (int i = 0; i < switches.length; i++) {
            Switch s = (Switch) tab.getView().findViewById(switches[i]);
            assertEquals(before[i], s.isChecked());
            s.performClick();
        }
        Preferences prefs = db().getPreferences();
        // Stored ints do not all follow the checked state: hideAlerta and minimize store 1 when
        // checked, while battery, arrival and keep-location store 0.
        assertEquals(1, prefs.getHideAlerta());
        assertEquals(0, prefs.getEnviarBatteria());
        assertEquals(0, prefs.getEnviarCheguei());
        assertEquals(1, prefs.getMinimizeApplicationOnEmergency());
        assertEquals(0, prefs.getKeepLocation());
        // The volume switch is kept in the "iokay" shared preferences, not in the Preferences
        // table.
        assertTrue(app().getSharedPreferences("iokay", Context.MODE_PRIVATE).getBoolean("vol", false));

        // Checked battery switch (stored 0) means the low-battery message goes out.
        app().sendBroadcast(lowBattery);
        assertEquals("+5511900000001", ShadowSmsLog.awaitNumbers(1).get(0));
        assertTrue(ShadowSmsLog.sent.get(0)[1].startsWith(app().getString(R.string.bateria)));

        // Reopening the tab rebuilds the switches from storage, so the flipped states must
        // survive.
        openPreferencesTab();
        for (int i = 0; i < switches.length; i++) {
            assertEquals(!before[i], ((Switch) tab.getView().findViewById(switches[i])).isChecked());
        }
    }

    @Test
    public void helpTermsAndPrivacyOpenTheirPages() throws Exception {
        openPreferencesTab();
        assertTrue(tap(R.id.ajuda) instanceof Guide);
        String[] pages = {"termos_de_uso.html", "politica_de_privacidade.html"};
        int[] rows = {R.id.termos, R.id.politica};
        for (int i = 0; i < rows.length; i++) {
            WebView page = (WebView) tap(rows[i]).findViewById(R.id.wv_content);
            // Terms and privacy load their HTML from the app's assets folder, and each asset must
            // exist and be non-empty.
            assertEquals("file:///android_asset/" + pages[i], shadowOf(page).getLastLoadedUrl());
            assertTrue(app().getAssets().open(pages[i]).available() > 0);
        }
    }
}
