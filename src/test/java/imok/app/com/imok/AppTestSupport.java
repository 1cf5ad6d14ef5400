package imok.app.com.imok;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
}
