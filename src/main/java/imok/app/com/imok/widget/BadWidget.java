/*
 * Puts a button on a home-screen widget that, when tapped, sends a distress-style message through
 * the shared controller to every saved contact. onUpdate gives each widget instance a click that
 * broadcasts a custom action back to this same provider. onReceive catches that action, checks a
 * subscription flag in shared preferences, then reads contacts and preferences from the database.
 * It sends the message, shows a toast, and bumps the red counter.
 */
package imok.app.com.imok.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;
import android.widget.Toast;

import imok.app.com.imok.Anjo;
import imok.app.com.imok.DataContext;
import imok.app.com.imok.DatabaseManager;
import imok.app.com.imok.ImokController;
import imok.app.com.imok.Preferences;
import imok.app.com.imok.R;

import java.util.ArrayList;

/**
 * Application Widget Provider
 *
 */
public class BadWidget extends AppWidgetProvider {

    DatabaseManager db;

    /**
     * onReceive compares incoming actions to this string. The click intent also names this class,
     * so another provider using the same action string is not involved.
     */
    private final String CLICK = "sendmsg";

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        RemoteViews remoteViews;

        // One RemoteViews is built and reused for every widget id, since all instances show the
        // same layout and click target.
        remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widgetred);

        for (int widgetId : appWidgetIds) {

            // Every instance gets an equal intent with request code 0, so all instances end up
            // sharing one PendingIntent; the click does not depend on which widget was tapped.
            Intent intent = new Intent(context, BadWidget.class);
            intent.setAction(CLICK);

            // BroadcastReceiver for the message action
            PendingIntent pending = PendingIntent.getBroadcast(context, 0,
                    intent, 0);

            remoteViews.setOnClickPendingIntent(R.id.badbutton, pending);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);

        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // onReceive also gets the framework's own widget broadcasts, and only the click action
        // goes on to sending.
        if (intent.getAction().equals(CLICK)) {

            SharedPreferences prefs = context.getSharedPreferences("assinatura", Context.MODE_PRIVATE);
            // The flag defaults to false when it was never stored, so sending stays blocked until
            // it is set to true.
            boolean payed = prefs.getBoolean("payed", false);

            if (!payed) {
                Toast.makeText(context, "Função disponível apenas para assinantes.", Toast.LENGTH_LONG).show();
                return;
            }

            db = new DatabaseManager(context);
            // The controller lives in DataContext and is built only if it is still null, using the
            // user read from the database.
            if (DataContext.imokController == null)
                DataContext.imokController = new ImokController(db.getUser(), context.getApplicationContext());

            ArrayList<Anjo> anjos = (ArrayList<Anjo>) db.getAllAnjos();

            // With no contacts nothing is sent and the counter stays unchanged.
            if (anjos.size() > 0) {

                Preferences prefs1 = db.getPreferences();

                // send the messages
                DataContext.imokController.sendBadMsg(context, prefs1, anjos);

                Toast.makeText(context, context.getResources().getString(R.string.enviado),
                        Toast.LENGTH_SHORT).show();

                // count the messages sent
                prefs1.setNumVermelho(prefs1.getNumVermelho() + 1);
                // The count is stored only after a send; for example, 3 becomes 4.
                db.updatePrefs(prefs1);
            } else {
                Toast.makeText(context,
                        context.getResources().getString(R.string.sem_contatos),
                        Toast.LENGTH_SHORT).show();
            }

            // The database opened for this click is closed on both the send and no-contact paths.
            db.close();

        }

    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

}
