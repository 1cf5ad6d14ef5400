package imok.app.com.imok;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as Android does: the launcher activity, then each activity it starts. */
public class AppTestSupport {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh process: no static state of the app's is left from an earlier test, no SMS logged. */
    public static void reset() {
        DataContext.vermelho = null;
        DataContext.ids = null;
        DataContext.callingTime = false;
        DataContext.tagView = null;
        DataContext.precision = null;
        DataContext.mHelper = null;
        DataContext.BLE_uuid = null;
        DataContext.itagConnected = false;
        DataContext.carCrashDetector = false;
        DataContext.locating = false;
        DataContext.exitedApp = false;
        DataContext.showHelpActivity = false;
        DataContext.imokController = null;
        DataContext.bluetoothLEService = null;
        DataContext.payed = false;
        DataContext.preferencesBluetotoothOnClickSeted = false;
        ShadowSmsLog.reset();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity the launcher intent resolves to, created, started and resumed. */
    public static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        ResolveInfo launcher = app().getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        return start(main);
    }

    /** Runs the activity an intent names, as Android would after startActivity. */
    public static Activity start(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        idle();
        return activity;
    }

    /** Follows the next activity the given one started. */
    public static Activity next(Activity from) throws Exception {
        return start(shadowOf(from).getNextStartedActivity());
    }

    /** A registered user, as the registration stores it. */
    public static User registerUser(String name, String phone) {
        DatabaseManager bd = new DatabaseManager(app());
        User user = new User();
        user.setName(name);
        user.setPhoneNumber(phone);
        bd.createUser(user);
        Preferences pref = new Preferences(name, app());
        pref.setKeepLocation(1);
        bd.createPrefs(pref);
        bd.close();
        return user;
    }

    /** A contact (anjo) with that name and phone, stored as the app stores it. */
    public static Anjo addContact(String name, String phone) {
        Anjo anjo = new Anjo();
        anjo.setName(name);
        anjo.setPhoneNumber(phone);
        DatabaseManager bd = new DatabaseManager(app());
        bd.createAnjo(anjo);
        bd.close();
        return anjo;
    }

    /** Makes the number the priority contact in the stored preferences. */
    public static void setPriority(String number) {
        DatabaseManager bd = new DatabaseManager(app());
        Preferences prefs = bd.getPreferences();
        prefs.setPrioritario(number);
        bd.updatePrefs(prefs);
        bd.close();
    }

    /** Ana registered, with Rui as her contact, and the location and SMS permissions granted. */
    public static void registeredUserWithAContact() {
        registerUser("Ana", "+5511900000000");
        addContact("Rui", "+5511988887777");
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS);
    }

    /** The main screen the launcher opens for {@link #registeredUserWithAContact()}. */
    public static MainScreen mainScreenWithAContact() throws Exception {
        registeredUserWithAContact();
        return (MainScreen) next(launch());
    }

    /** Runs the next started activity of the given class (skipping the others), as Android would. */
    public static Activity opened(Class<?> type) throws Exception {
        Intent i;
        while ((i = shadowOf(app()).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return start(i);
        }
        fail("not opened: " + type.getSimpleName());
        return null;
    }

    /** Runs the next started service of the given class (skipping the others), as Android does. */
    public static void startService(Class<? extends Service> service) {
        Intent i;
        do {
            i = shadowOf(app()).getNextStartedService();
        } while (!new ComponentName(app(), service).equals(i.getComponent()));
        Robolectric.buildService(service, i).create().startCommand(0, 1);
    }

    /** Shows the contacts tab of the main screen and returns it. */
    public static AnjosFragment contactsTab(Activity main) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        for (Fragment f : ((MainScreen) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof AnjosFragment) return (AnjosFragment) f;
        }
        throw new AssertionError("no contacts tab");
    }

    /** Types the text into the activity's field with that id. */
    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
