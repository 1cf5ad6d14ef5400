/*
 * Builds the settings screen. onCreateView finds each view and attaches its listener, and only
 * afterwards loads the saved state into the switches. Five switches live in the database
 * Preferences row; each listener reads the whole object, changes one int, writes it back and
 * closes its DatabaseManager. vol, carcrash and falldetector are booleans in the "iokay"
 * SharedPreferences, and the last two also need "payed" in "assinatura". Text settings open
 * Settings_dialog with an int "type" extra. Because listeners are attached first, any switch that
 * the load step changes fires its listener once.
 */
package imok.app.com.imok;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import imok.app.com.imok.premium.BluetoothBoard;
import imok.app.com.imok.services.BluetoothLEService;
import imok.app.com.imok.tutorial.Guide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreferencesFragment extends Fragment {

    private BluetoothLEService serviceBluetooth;
    private Tracker mTracker;
    private Switch vol;
    private Switch carcrash;
    private  Switch falldetector;

    private Switch hide;
    private Switch enviar;
    private Switch enviar_cheguei;
    private Switch minimizeApplication;
    private TextView emergencynumber;
    private TextView tempoRepeticao;
    private Switch keepLocation;

    private TextView okMsg;
    private TextView badMsg;
    private TextView reset;
    private TextView excluirMsgs;
    private TextView ajuda;
    private TextView politica;
    private TextView termos;

    //bluetooth
    private TextView textBluetoothSynchronize;

    /**
     * The database listeners share this field. Each one replaces it with a new DatabaseManager and
     * closes it before returning, so no connection stays open between events.
     */
    DatabaseManager bd;

    private TextView prioritario;
    private TextView ssid;
    ArrayList<Anjo> anjos;
    ProgressDialog dialog = null;

    //bluetooth
    private BluetoothAdapter mBluetoothAdapter;
    private static final int REQUEST_ENABLE_BT = 1;
    private static final long SCAN_PERIOD = 10000;

    private Handler mHandler;
    private Runnable stopScan;

    private final Map<String, String> devices = new HashMap<>();
    private final static List<String> DEFAULT_DEVICE_NAME = new ArrayList<>();

    private BroadcastReceiver receiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.preferences, container, false);

        this.okMsg = (TextView) view.findViewById(R.id.okmsg);
        this.badMsg = (TextView) view.findViewById(R.id.badmsg);
        this.prioritario = (TextView) view.findViewById(R.id.prioritario);
        this.reset = (TextView) view.findViewById(R.id.reset);
        this.excluirMsgs = (TextView) view.findViewById(R.id.excluir_mensagens);
        this.ssid = (TextView) view.findViewById(R.id.ssid);
        this.hide = (Switch) view.findViewById(R.id.switch1);
        this.enviar = (Switch) view.findViewById(R.id.switch2);
        this.enviar_cheguei = (Switch) view.findViewById(R.id.switch3);
        this.minimizeApplication = (Switch) view.findViewById(R.id.switch4);
        this.ajuda = (TextView) view.findViewById(R.id.ajuda);
        this.emergencynumber = (TextView) view.findViewById(R.id.emergencynum);
        this.tempoRepeticao = (TextView) view.findViewById(R.id.tempo_repeticao);
        this.termos = (TextView) view.findViewById(R.id.termos);
        this.politica = (TextView) view.findViewById(R.id.politica);
        this.textBluetoothSynchronize = (TextView) view.findViewById(R.id.text_bluetooth_synchronize);
        this.keepLocation = (Switch) view.findViewById(R.id.switch5);
        this.vol = (Switch) view.findViewById(R.id.switchvol);
        this.carcrash = (Switch) view.findViewById(R.id.switchcarcrash);
        this.falldetector = (Switch) view.findViewById(R.id.switchfall);

        //Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        // The tracker is kept for onResume, which sends a screen view from it. The cast requires
        // the application object to be an AnalyticsApplication.
        mTracker = application.getDefaultTracker();

        this.okMsg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The "type" extra tells Settings_dialog which setting to edit: 1 for this text, 2
                // for badMsg, 4 for the emergency number, 5 for the SSID, 6 for excluirMsgs, 7 for
                // the repeat time and 10 for restore.
                Intent intent = new Intent(getActivity().getApplicationContext(), Settings_dialog.class);
                intent.putExtra("type",1);
                startActivity(intent);
            }

        });

        this.badMsg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), Settings_dialog.class);
                intent.putExtra("type",2);
                startActivity(intent);
            }

        });


        this.emergencynumber.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), Settings_dialog.class);
                intent.putExtra("type",4);
                startActivity(intent);
            }

        });

        this.tempoRepeticao.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), Settings_dialog.class);
                intent.putExtra("type",7);
                startActivity(intent);
            }

        });

        this.reset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Started for a result with request code 0 so that onActivityResult can react when
                // it is canceled.
                Intent intent = new Intent(getActivity().getApplicationContext(), ResetConfirm.class);
                startActivityForResult(intent,0);
            }

        });

        this.excluirMsgs.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), Settings_dialog.class);
                intent.putExtra("type",6);
                startActivity(intent);
            }

        });

        final View restore;
        // Kept as a local rather than a field, because only its click listener uses it.
        restore =view.findViewById(R.id.restore);

        restore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View unused) {
                Intent intent = new Intent(getActivity().getApplicationContext(), Settings_dialog.class);
                intent.putExtra("type",10);
                startActivity(intent);
            }

        });

        this.ssid.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), Settings_dialog.class);
                intent.putExtra("type",5);
                startActivity(intent);
            }

        });


        this.prioritario.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), Contatos_list.class);
                bd = new DatabaseManager(getActivity().getApplicationContext());
                // Checks the database first. With no Anjo rows it shows a toast instead of opening
                // Contatos_list, and bd is closed on both branches before the method returns.
                if(bd.getAllAnjos().size()==0)
                {
                    Toast.makeText(getActivity().getApplicationContext(), getActivity().getApplicationContext().getResources().getString(R.string.sem_contatos), Toast.LENGTH_SHORT).show();
                    bd.close();
                }
                else
                {
                    bd.close();
                    startActivity(intent);
                }
            }

        });

        this.hide.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Reads, modifies and writes the whole Preferences row: 1 when checked, 0
                // otherwise, with every other field written back as it was read.
                bd = new DatabaseManager(getActivity().getApplicationContext());
                Preferences prefs = bd.getPreferences();
                if(isChecked)
                {
                    prefs.setHideAlerta(1);
                }
                else
                {
                    prefs.setHideAlerta(0);
                }
                bd.updatePrefs(prefs);
                bd.close();
            }

        });

        this.ajuda.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), Guide.class);
                startActivity(intent);
            }

        });

        this.enviar.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                bd = new DatabaseManager(getActivity().getApplicationContext());
                Preferences prefs = bd.getPreferences();
                if(isChecked)
                {
                    // Checked stores 0, which MainScreen reads as "send the battery message". Kept
                    // in line with the read at the end of onCreateView.
                    prefs.setEnviarBatteria(0);
                }
                else
                {
                    // Unchecked stores 1, the same value the Context constructor gives a new user,
                    // so a new user sees this switch off.
                    prefs.setEnviarBatteria(1);
                }
                bd.updatePrefs(prefs);
                bd.close();
            }

        });

        this.vol.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Stored as the boolean "vol" instead of in the database, and it needs no payment,
                // unlike carcrash and falldetector. apply() writes the value asynchronously.
                SharedPreferences prefs = getContext().getSharedPreferences("iokay", Context.MODE_PRIVATE);
                prefs.edit().putBoolean("vol",isChecked).apply();
            }

        });

        this.carcrash.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                // A false or missing "payed" flag forces the switch back off and offers the
                // billing popup when the host is MainScreen. In that case the saved "carcrash"
                // value is not changed.
                SharedPreferences cbilling = getActivity().getApplicationContext().getSharedPreferences("assinatura",Context.MODE_PRIVATE);
                Boolean payed = cbilling.getBoolean("payed", false);
                if (!payed){
                    // setChecked(false) changes the state, so this listener runs again with
                    // isChecked false; payed is still false, so that call takes this same branch.
                    carcrash.setChecked(false);
                    Activity activity = getActivity();
                    if (activity instanceof MainScreen) {
                        ((MainScreen) activity).showBillingPopup(buttonView);
                    }
                } else {
                    SharedPreferences prefs = getContext().getSharedPreferences("iokay", Context.MODE_PRIVATE);
                    prefs.edit().putBoolean("carcrash", isChecked).apply();
                    // isPressed is true only for a touch. When the load step at the end of
                    // onCreateView calls setChecked(true), the value is stored again, but no
                    // warning appears and setCarCrash is not called.
                    if (buttonView.isPressed()) {
                        if (isChecked){
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());

                            TextView text = new TextView(getContext());
                            // The warning resource is parsed with Html.fromHtml before it is shown
                            // in a plain TextView built for the dialog.
                            text.setText(Html.fromHtml(getString(R.string.carcrash_warning)));
                            text.setGravity(Gravity.CENTER_HORIZONTAL);
                            text.setPadding(80,40,80,40);
                            text.setTextSize(18);

                            dialogBuilder.setView(text)
                                    .setCancelable(true)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener(){

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }

                                    });

                            // After the dialog is shown, the checked case tells MainScreen
                            // setCarCrash(true), and the unchecked case setCarCrash(false).
                            AlertDialog warning = dialogBuilder.create();
                            warning.show();
                            ((MainScreen) getContext()).setCarCrash(true);
                        } else{
                            ((MainScreen) getContext()).setCarCrash(false);
                        }
                    }
                }

            }

        });

        this.falldetector.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Uses the same payment gate as carcrash: when unpaid, the switch reverts, the
                // popup is offered and nothing is stored.
                SharedPreferences cbilling = getActivity().getApplicationContext().getSharedPreferences("assinatura",Context.MODE_PRIVATE);
                Boolean payed = cbilling.getBoolean("payed", false);
                if (!payed){
                    falldetector.setChecked(false);
                    Activity activity = getActivity();
                    if (activity instanceof MainScreen) {
                        ((MainScreen) activity).showBillingPopup(buttonView);
                    }
                } else {
                    SharedPreferences prefs = getContext().getSharedPreferences("iokay", Context.MODE_PRIVATE);
                    prefs.edit().putBoolean("falldetector", isChecked).apply();
                    // There is no isPressed check here, so when the load step restores a saved
                    // true, setFallDetector(true) is also called on the activity.
                    if (isChecked) {
                        ((MainScreen) getActivity()).setFallDetector(true);
                    } else {
                        ((MainScreen) getActivity()).setFallDetector(false);
                    }
                }
            }

        });

        this.enviar_cheguei.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                bd = new DatabaseManager(getActivity().getApplicationContext());
                Preferences prefs = bd.getPreferences();
                if(isChecked)
                {
                    // Same inverted sense as enviar: checked stores 0 and unchecked stores 1.
                    prefs.setEnviarCheguei(0);
                }
                else
                {
                    prefs.setEnviarCheguei(1);
                }
                bd.updatePrefs(prefs);
                bd.close();
            }

        });

        this.minimizeApplication.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                bd = new DatabaseManager(getActivity().getApplicationContext());
                Preferences prefs = bd.getPreferences();
                if(isChecked)
                {
                    // Unlike enviar and enviar_cheguei, checked stores 1 here.
                    prefs.setMinimizeApplicationOnEmergency(1);
                }
                else
                {
                    prefs.setMinimizeApplicationOnEmergency(0);
                }
                bd.updatePrefs(prefs);
                bd.close();
            }

        });

        this.termos.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), TermosDeUso.class);
                startActivity(intent);
            }

        });

        this.politica.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), PoliticaPrivacidade.class);
                startActivity(intent);
            }

        });

        this.textBluetoothSynchronize.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Paid users go to BluetoothBoard. Others only get the billing popup when the host
                // is MainScreen, and nothing opens.
                SharedPreferences cbilling = getActivity().getApplicationContext().getSharedPreferences("assinatura",Context.MODE_PRIVATE);
                Boolean payed = cbilling.getBoolean("payed", false);
                if (!payed){
                    Activity activity = getActivity();
                    if (activity instanceof MainScreen) {
                        ((MainScreen) activity).showBillingPopup(v);
                    }
                } else {
                    Intent intent = new Intent(getActivity().getApplicationContext(), BluetoothBoard.class);
                    startActivity(intent);
                }
            }

        });

        this.keepLocation.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                bd = new DatabaseManager(getActivity().getApplicationContext());
                Preferences prefs = bd.getPreferences();
                if(isChecked)
                {
                    // Checked stores 1, and the load step below turns the switch on only for
                    // exactly 1.
                    prefs.setKeepLocation(1);
                }
                else
                {
                    prefs.setKeepLocation(0);
                }
                bd.updatePrefs(prefs);
                bd.close();
            }

        });

        // This local bd shadows the field, so the reads below do not disturb the instance the
        // listeners replace and close.
        DatabaseManager bd = new DatabaseManager(getActivity().getApplicationContext());
        Preferences prefs = bd.getPreferences();
        // Each test mirrors its listener. hide is checked for any value but 0; enviar and
        // enviar_cheguei for any value but 1; minimize and keepLocation only for exactly 1. For
        // example, a stored enviarBatteria of 0 checks enviar, which, if that changes the switch,
        // fires the listener and writes 0 back.
        if(prefs.getHideAlerta()==0)
            hide.setChecked(false);
        else
            hide.setChecked(true);
        if(prefs.getEnviarBatteria()==1)
            enviar.setChecked(false);
        else
            enviar.setChecked(true);
        if(prefs.getEnviarCheguei()==1)
            this.enviar_cheguei.setChecked(false);
        else
            this.enviar_cheguei.setChecked(true);
        if(prefs.getMinimizeApplicationOnEmergency()==1)
            this.minimizeApplication.setChecked(true);
        else
            this.minimizeApplication.setChecked(false);
        // Logs the stored keepLocation value under the tag PLACE before it is applied.
        Log.d("PLACE",""+prefs.getKeepLocation());
        if(prefs.getKeepLocation()==1)
            this.keepLocation.setChecked(true);
        else
            this.keepLocation.setChecked(false);

        // vol is only ever turned on here. A saved false leaves the switch in whatever state the
        // layout inflated it with.
        if(getContext().getSharedPreferences("iokay", Context.MODE_PRIVATE).getBoolean("vol", false)) {
            this.vol.setChecked(true);
        }
        // carcrash and falldetector need both their saved flag and payed. If payed is false, the
        // switch is not turned on, but a saved true stays in "iokay".
        if(getContext().getSharedPreferences("iokay", Context.MODE_PRIVATE).getBoolean("carcrash", false) && getContext().getSharedPreferences("assinatura",Context.MODE_PRIVATE).getBoolean("payed", false)) {
            this.carcrash.setChecked(true);
        }
        if(getContext().getSharedPreferences("iokay", Context.MODE_PRIVATE).getBoolean("falldetector", false) && getContext().getSharedPreferences("assinatura",Context.MODE_PRIVATE).getBoolean("payed", false)) {
            this.falldetector.setChecked(true);
        }
        // Closed after every read above. Any listeners fired by those setChecked calls open and
        // close their own instances through the field.
        bd.close();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from Settings_dialog or another opened screen is
        // reported as a new screen view.
        mTracker.setScreenName("Image~Tela Prefer\u00eancias");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // requestCode is not checked, so any canceled result delivered here finishes the host
        // activity. ResetConfirm is the only activity this fragment starts for a result, and
        // non-canceled results are ignored.
        if (resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
        }
    }

}
