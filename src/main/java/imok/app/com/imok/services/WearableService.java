/*
 * Receives messages from a paired wearable and maps each message path to one controller action
 * against all stored Anjo records: the ok message, the bad message, a custom text, the long ok
 * message, callPrioritario or callPolicia. With no Anjo stored it shows a short toast and sends
 * nothing. After any path it writes the preferences back and closes the database.
 */
package imok.app.com.imok.services;

import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import imok.app.com.imok.Anjo;
import imok.app.com.imok.DataContext;
import imok.app.com.imok.DatabaseManager;
import imok.app.com.imok.ImokController;
import imok.app.com.imok.Preferences;
import imok.app.com.imok.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class WearableService extends WearableListenerService {

  /**
   * These are the exact paths the wearable sends; any other path leaves case_message at -1, so no
   * action runs.
   */
  public static final String OK_MSG = "ok_msg";
  public static final String BAD_MSG = "bad_msg";
  public static final String YELLOW_MSG = "yellow_msg";
  public static final String OK_MSG_LONG = "ok_msg_long";
  public static final String YELLOW_MSG_LONG = "yellow_msg_long";
  public static final String BAD_MSG_LONG = "bad_msg_long";

  @Override
  public void onMessageReceived(MessageEvent messageEvent) {
    Log.d("WEAR", messageEvent.getPath());

    final DatabaseManager bd = new DatabaseManager(getApplicationContext());
    // Created from the stored user only if no other component has made the shared controller yet.
    if (DataContext.imokController == null)
      DataContext.imokController = new ImokController(bd.getUser(), getApplicationContext());

    ArrayList<Anjo> anjos = (ArrayList<Anjo>) bd.getAllAnjos();
    // The toast is shown from the service context and sends nothing.
    if (anjos.size() <= 0) {
      Toast.makeText(getApplicationContext(),
          getApplicationContext().getResources().getString(R.string.sem_contatos),
          Toast.LENGTH_SHORT).show();
    } else {
      Preferences prefs = bd.getPreferences();

      // -1 stays when the path matches no constant, so the second switch skips every action.
      int case_message = -1;
      switch (messageEvent.getPath()) {
        case OK_MSG:
          case_message = 0;
          break;
        case BAD_MSG:
          case_message = 1;
          break;
        case YELLOW_MSG:
          case_message = 2;
          break;
        case OK_MSG_LONG:
          case_message = 3;
          break;
        case YELLOW_MSG_LONG:
          case_message = 4;
          break;
        case BAD_MSG_LONG:
          case_message = 5;
          break;
      }
      switch (case_message) {
        case 0: // OK_MSG
          DataContext.imokController.sendOkMsg(prefs, anjos, false);
          break;
        case 1: // BAD_MSG
          DataContext.imokController.sendBadMsg(getApplicationContext(), prefs, anjos);
          break;
        case 2: // YELLOW_MSG
          try {
            // Only the custom-text path reads the payload bytes; UTF-8 support is guaranteed in
            // Java, so the catch does not run in practice.
            String messageTxt = new String(messageEvent.getData(), "UTF-8");
            DataContext.imokController.sendCustomMessage(messageTxt, anjos);
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
          break;
        case 3: // OK_MSG_LONG
          DataContext.imokController.sendOkMsg(prefs, anjos, true);
          break;
        case 4: // YELLOW_MSG_LONG
          DataContext.imokController.callPrioritario(prefs, getApplicationContext());
          break;
        case 5: // BAD_MSG_LONG
          DataContext.imokController.callPolicia(prefs, getApplicationContext());
          break;
      }
      // Preferences are written back after every matched or unmatched path once at least one Anjo
      // exists.
      bd.updatePrefs(prefs);
    }
    // Closes the database on both branches, including the no-Anjo case.
    bd.close();
  }
}
