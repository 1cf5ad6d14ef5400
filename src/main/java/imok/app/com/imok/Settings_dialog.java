/*
 * Activity shown as a dialog that edits one stored preference or runs one action, chosen by the
 * integer extra "type", which defaults to 1. onCreate loads Preferences through DatabaseManager
 * and sets the title, text field, picker and save label for that type; clickSave checks the input
 * length and then applies that type's action. Most types end in a shared step that saves prefs,
 * shows a toast, closes the database and finishes, while types 3, 6 and 9 save, close and finish
 * on their own.
 */
package imok.app.com.imok;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;

public class Settings_dialog extends Activity {

    private EditText text;
    private TextView cancel;
    private TextView salvar;
    private TextView titulo;
    private Context ctx;
    private DatabaseManager bd;
    /**
     * Loaded once in onCreate and saved back through updatePrefs by the shared step in clickSave.
     */
    private Preferences prefs;
    private Resources texts;
    private NumberPicker picker;
    /**
     * 1 OK message, 2 emergency message, 3 send custom message, 4 emergency number, 5 home SSID, 6
     * and 9 delete messages, 7 repeat time, 10 restore dangerous places, 11 create group; any
     * other value keeps the default layout and only runs the shared save.
     */
    private int type;
    /**
     * For types 6 and 9, true deletes only the ids in DataContext.ids, while false deletes all
     * messages.
     */
    private boolean subType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_dialog);
        ctx = this;
        this.text = (EditText) findViewById(R.id.editText2);
        this.cancel = (TextView) findViewById(R.id.btn_setting_cancel);
        this.salvar = (TextView) findViewById(R.id.btn_setting_save);
        this.titulo = (TextView) findViewById(R.id.textView2);
        this.picker = (NumberPicker) findViewById(R.id.numberPicker);
        texts = getResources();
        bd = new DatabaseManager(getApplicationContext());
        // Creates the shared controller from the stored user when none exists yet, because type 3
        // sends through it.
        if (DataContext.imokController == null) {
            DataContext.imokController = new ImokController(bd.getUser(), getApplicationContext());
        }

        this.type = getIntent().getIntExtra("type", 1);
        this.subType = getIntent().getBooleanExtra("subType", false);
        prefs = bd.getPreferences();
        // Type 1 keeps the layout's default title.
        if (this.type == 1) {
            // Mensagem ok
            text.setText(prefs.getOkMsg());
        } else if (this.type == 2) {
            // Mensagem de emergência
            text.setText(prefs.getBadMsg());
            titulo.setText(texts.getString(R.string.prefs_emergencia));
        } else if (this.type == 3) {
            // Enviar msg
            titulo.setText(texts.getString(R.string.sms_type));
            salvar.setText(texts.getString(R.string.sms_send));
        } else if (this.type == 4) {
            // num emergencia
            text.setText(prefs.getEmergencyNumber());
            titulo.setText(texts.getString(R.string.prefs_emer));
        }  else if (this.type == 5) {
            // wifi
            text.setText(prefs.getHomeSSID());
            titulo.setText(texts.getString(R.string.config_ssid));
        } else if (this.type == 6) {
            // limpar mensagens
            text.setVisibility(View.GONE);
            titulo.setText(texts.getString(R.string.confirm_exclude_messages));
            salvar.setText(texts.getString(R.string.yes));
        } else if (this.type == 7) {
            // Tempo repetição (pessoa não está bem)
            text.setVisibility(View.GONE);
            // The picker allows 0..250 and starts at the stored repeat time.
            picker.setVisibility(View.VISIBLE);
            picker.setMinValue(0);
            picker.setMaxValue(250);
            picker.setValue(prefs.getTempoRepeticao());
            titulo.setText(texts.getString(R.string.config_tempo_repeticao));
        } else if (this.type == 9) {
            // limpar mensagens
            text.setVisibility(View.GONE);
            titulo.setText(texts.getString(R.string.delete_msg));
            salvar.setText(texts.getString(R.string.yes));
        } else if (this.type == 10) {
            // restaurar locais perigosos
            text.setVisibility(View.GONE);
            titulo.setText(texts.getString(R.string.restore));
            salvar.setText(texts.getString(R.string.yes));
        } else if (this.type == 11) {
            //Grupo
            titulo.setText(R.string.grupo_nome);
            // Type 11 focuses the field, uses person-name input and forces the soft keyboard open.
            text.requestFocus();
            text.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  //showing keyboard
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

        this.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCancel(v);
            }
        });

        this.salvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSave(v);
            }
        });
    }

    /**
     * Closes the database and leaves without saving anything.
     */
    public void clickCancel(View v){
        bd.close();
        finish();
    }

    public void clickSave(View view){

        String input = text.getText().toString();
        // The 45-character limit applies to every type, including those whose text field is
        // hidden; 44 characters pass, while 45 or more show a toast and keep the activity open.
        if (input == null || input.length() >= 45) {
            Toast.makeText(getApplicationContext(), texts.getString(R.string.muito_longa), Toast.LENGTH_SHORT).show();

        } else {
            if (this.type == 1) {
                // Mensagem ok
                prefs.setOkMsg(input);
            } else if (this.type == 2) {
                prefs.setBadMsg(input);

            } else if (this.type == 3) {
                // Sends to every Anjo row; the toast appears only when there is at least one, but
                // numAmarelo is still incremented and saved when the list is empty.
                ArrayList<Anjo> m = (ArrayList<Anjo>) bd.getAllAnjos();
                DataContext.imokController.sendCustomMessage(input, m);
                if (m.size() > 0) {
                    Toast.makeText(getApplicationContext(), texts.getString(R.string.enviado), Toast.LENGTH_SHORT).show();
                }
                prefs.setNumAmarelo(prefs.getNumAmarelo() + 1);
                bd.updatePrefs(prefs);
                bd.closeDB();
                finish();
            } else if (this.type == 4) {
                prefs.setEmergencyNumber(input);

            } else if (this.type == 5) {
                prefs.setHomeSSID(input);

            } else if (this.type == 6 || this.type == 9) {
                // The toast is shown before deletion runs; with subType set and DataContext.ids
                // empty or null, nothing is deleted.
                Toast.makeText(getApplicationContext(), texts.getString(R.string.messages_removed), Toast.LENGTH_SHORT).show();
                if (subType) {
                    if (DataContext.ids != null && DataContext.ids.size() > 0) {
                        for (int i = 0; i < DataContext.ids.size(); i++) {
                            bd.deleteMessage(DataContext.ids.get(i));
                        }
                    }
                } else {
                    bd.deleteMessages();
                }
                bd.closeDB();
                finish();
            } else if (this.type == 10) {
                // Type 10 then also runs the shared step, which saves the unchanged prefs and
                // shows the "alterado" toast.
                bd.restoreAllDangerousPlaces(getApplicationContext());
                bd.closeDB();
            } else if (this.type == 7) {
                try {
                    int v = picker.getValue();
                    if (v >= 0) {
                        prefs.setTempoRepeticao(v);
                    } else {
                        throw new Exception();
                    }
                } catch (Exception t) {
                    Toast.makeText(getApplicationContext(), texts.getString(R.string.messages_erro_int), Toast.LENGTH_LONG).show();
                }
            } else if (this.type == 11) {
                String pre = text.getText().toString();
                // An empty name becomes "Group", and members start as the empty JSON array "[]".
                if (pre.equals("")) {
                    pre = "Group";
                }
                Group g = new Group();
                g.setEnabled(true);
                g.setName(pre);
                String members = "";
                try {
                    JSONArray tmp = new JSONArray();
                    members = tmp.toString();
                } catch (Exception e) {

                }
                g.setMembers(members);
                DatabaseManager b = new DatabaseManager(getApplicationContext());
                long groupId = b.createGroup(g);
                b.closeDB();
                hideKeyboard();
                // The id from the insert is set on the group before it is passed as the "group"
                // extra to GroupView.
                g.setId(groupId);
                Intent in = new Intent(getApplicationContext(), GroupView.class);
                in.putExtra("group", g);
                // Finishes before starting GroupView; type 11 then also runs the shared step,
                // saving prefs and calling finish again.
                finish();
                startActivity(in);
            }
            // Shared save step for every type that did not already save, close and finish.
            if (this.type != 3 && this.type != 6 && this.type != 9) {
                bd.updatePrefs(prefs);
                Toast.makeText(getApplicationContext(), texts.getString(R.string.alterado), Toast.LENGTH_SHORT).show();
                bd.close();
                finish();
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_dialog, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing when no view has focus, since the keyboard is hidden through the focused view's
     * window token.
     */
    private void hideKeyboard() {
        // Hide the keyboard only if a view has focus
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

}
