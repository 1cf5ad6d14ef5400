/*
 * Drives the paid groups feature through real activities. A group is created from the contacts tab
 * via Settings_dialog and GroupView. Members are added, edited and erased, and the group is
 * deleted. The group row's switch then decides whether members receive status-request SMS. Group
 * state is read back from DatabaseManager, where members are stored as a JSON array of name/cel
 * objects.
 */
package imok.app.com.imok;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static imok.app.com.imok.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: groups (paid), from the contacts tab through Settings_dialog type 11 and GroupView. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    @Before
    public void setUp() {
        reset();
    }

    /**
     * Fills the new-contact form with name, country code 55 and a number, then saves. It asserts
     * the form finished and calls onResume on the group screen so it reloads its member list, as
     * it would on return. It returns the finished form.
     */
    private static Activity addMember(Activity group, String name, String number) throws Exception {
        group.findViewById(R.id.btn_contact_create).performClick();
        Activity novo = next(group);
        type(novo, R.id.input_name, name);
        type(novo, R.id.country, "55");
        type(novo, R.id.editText, number);
        novo.findViewById(R.id.buttonsave).performClick();
        assertTrue(novo.isFinishing());
        ((GroupView) group).onResume();
        return novo;
    }

    private static Group stored() {
        // Tests here create one group at a time, so the first stored group is the one under test.
        return new DatabaseManager(app()).getAllGroups().get(0);
    }

    @Test
    public void paidUserCreatesGroupManagesMembersAndDeletesIt() throws Exception {
        registerUser("Bia", "+5511911112222");
        Activity main = next(launch());
        main.getSharedPreferences("assinatura", 0).edit().putBoolean("payed", true).commit();
        contactsTab(main).getView().findViewById(R.id.btn_group_create).performClick();
        Activity dialog = next(main);
        assertTrue(dialog instanceof Settings_dialog);
        // Saving the dialog with its defaults creates a group named "Group" and opens its
        // GroupView.
        dialog.findViewById(R.id.btn_setting_save).performClick();
        Activity group = next(dialog);
        assertTrue(group instanceof GroupView);
        assertEquals("Group", stored().getName());

        addMember(group, "Carla", "011955554444");
        addMember(group, "Davi", "11933332222");
        ListView members = (ListView) group.findViewById(R.id.members);
        assertEquals(2, members.getAdapter().getCount());

        // Row 0 is edited to a new number and row 1 erased, so the stored JSON must end with one
        // member carrying the edited number.
        members.performItemClick(null, 0, 0);
        Activity carla = next(group);
        type(carla, R.id.editText, "11955550000");
        carla.findViewById(R.id.save).performClick();
        members.performItemClick(null, 1, 1);
        next(group).findViewById(R.id.erase).performClick();
        JSONArray left = new JSONArray(stored().getMembers());
        assertEquals(1, left.length());
        assertEquals("Carla", left.getJSONObject(0).getString("name"));
        assertEquals("11955550000", left.getJSONObject(0).getString("cel"));

        ((GroupView) group).onResume();
        group.findViewById(R.id.btn_group_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Deletion only happens once the confirm dialog's positive button is pressed; the screen
        // then finishes and no group remains.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(group.isFinishing());
        assertTrue(new DatabaseManager(app()).getAllGroups().isEmpty());
    }

    @Test
    public void groupSwitchInTheListDecidesWhetherMembersReceiveSends() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS);
        registerUser("Bia", "+5511911112222");
        addContact("Ana", "+5511987654321");
        // One enabled and one disabled group, each with a single member, so each switch state maps
        // to exactly one extra recipient.
        group("Casa", true, "+5511955554444");
        group("Trabalho", false, "+5511933332222");
        Activity main = next(launch());
        AnjosFragment tab = contactsTab(main);
        ListView list = (ListView) tab.getView().findViewById(R.id.listView);
        ListAdapter adapter = list.getAdapter();
        // The list holds the contact row plus one row per group: three in all.
        assertEquals(3, adapter.getCount());

        // rows are reused as the list scrolls: a contact row, then a group row, becomes "Casa"
        View row = adapter.getView(0, adapter.getView(2, null, list), list);
        Switch casa = (Switch) row.findViewById(R.id.group_switch);
        assertEquals(View.VISIBLE, casa.getVisibility());
        assertTrue(casa.isChecked());
        // Rebinding the "Casa" row to another item must not write its switch state into the other
        // group, so group 1 stays enabled.
        adapter.getView(1, row, list);
        assertTrue(new DatabaseManager(app()).getGroupById(1).isEnabled());
        // With the group enabled, a status request from the contact at list position 2 goes to the
        // contact and to the enabled group's member.
        assertEquals(Arrays.asList("+5511987654321", "+5511955554444"), askStatusOfAna(main, list, 2));

        row = adapter.getView(0, null, list);
        ((Switch) row.findViewById(R.id.group_switch)).performClick();
        assertFalse(new DatabaseManager(app()).getGroupById(1).isEnabled());
        assertEquals(Arrays.asList("+5511987654321"), askStatusOfAna(main, list, 1));
    }

    private static void group(String name, boolean enabled, String member) throws Exception {
        Group g = new Group();
        g.setName(name);
        g.setEnabled(enabled);
        // The single member reuses the group name as its name; only its cel number matters to the
        // send assertions.
        g.setMembers(new JSONArray().put(new JSONObject().put("name", name).put("cel", member)).toString());
        new DatabaseManager(app()).createGroup(g);
    }

    private static List<String> askStatusOfAna(Activity main, ListView list, int expected)
            throws Exception {
        // Clears earlier sends, so the returned numbers belong to this request only.
        ShadowSmsLog.reset();
        // Opens the contact row at position 2 and taps its situation button, then waits for the
        // expected number of recipients.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        next(main).findViewById(R.id.situation).performClick();
        return ShadowSmsLog.awaitNumbers(expected);
    }
}
