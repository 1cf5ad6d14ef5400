/*
 * Runs the app's main tabbed screen and the background features tied to it. At creation it copies
 * the subscription state reported by the billing processor into the "assinatura" preferences and
 * DataContext.payed. It also builds the six-tab pager, restarts the fall and crash detectors whose
 * "iokay" flags are set, schedules the safe-place alarm, starts contact sync and two foreground
 * services, and listens for battery changes. Detector callbacks re-check those flags and the paid
 * state before alerting contacts through the shared DataContext.imokController. The billing popup
 * loads store prices after a delay and sends purchases through startPurchase, whose results come
 * back via onActivityResult and onProductPurchased.
 */
package imok.app.com.imok;

import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.onesignal.OneSignal;

import fr.quentinklein.slt.LocationTracker;

import imok.app.com.imok.listeners.CarCrashListener;
import imok.app.com.imok.listeners.FallListener;
import imok.app.com.imok.listeners.MyNotificationOpenedHandler;
import imok.app.com.imok.listeners.MyNotificationReceivedHandler;
import imok.app.com.imok.premium.TagView;
import imok.app.com.imok.rest.ContactSyncher;
import imok.app.com.imok.services.HardwareAlertService;
import imok.app.com.imok.services.IokayWifiListenerService;
import imok.app.com.imok.services.SafePlaceService;
import imok.app.com.imok.tutorial.Guide;
import imok.app.com.imok.util.IabHelper;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as the action-bar tab listener, the billing handler and the listener for both detectors, so
 * each of those objects calls back into this activity.
 */
public class MainScreen extends FragmentActivity implements ActionBar.TabListener, BillingProcessor.IBillingHandler,
        FallListener, CarCrashListener {

    // ActionBar e navegacao entre abas
    private ActionBar actionBar;
    private ViewPager viewPager;

    private TabsPagerAdapter mAdapter;
    /**
     * The labels here are overwritten from string resources in onCreate, but the six entries set
     * how many tabs are added, one per entry.
     */
    private String[] tabs = {
            "Mensagens",
            "Contatos",
            "Alerta",
            "Prefer\u00eancias",
            "Safe Places",
            "Uteis"
    };


    private DatabaseManager bd;
    static final String TAG = "com.imok";
    FallDetector fallDetectorP;
    CarCrashDetector carCrashDetectorP;
    private BroadcastReceiver batteryReceiver;
    /**
     * Repeat interval in milliseconds for the safe-place alarm: 115000 ms is 1 minute 55 seconds.
     */
    private final int REPEAT_TIME = 115000;
    AlarmManager alarm;
    PendingIntent pintent;
    LocationTracker tracker;
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener;
    BillingProcessor bp;
    Dialog myDialog;
    private final String licenseKey = "YOUR_GOOGLE_PLAY_LICENSE_KEY";

    static {
        // Runs once when the class is loaded, not on every onCreate, so a recreated activity in
        // the same process keeps whatever these flags hold by then.
        DataContext.callingTime = false;
        DataContext.preferencesBluetotoothOnClickSeted = false;
    }

    private ProgressDialog pd = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_screen);


        DataContext.precision = (TextView) findViewById(R.id.precision);

        OneSignal.startInit(this)
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            .setNotificationOpenedHandler(new MyNotificationOpenedHandler(getApplicationContext(), getIntent()))
            .setNotificationReceivedHandler(new MyNotificationReceivedHandler(getApplicationContext(), getIntent()))
            .init();

        // The processor is built with this activity as its handler, and the subscription checks
        // just below use it right after initialize.
        bp = new BillingProcessor(this, licenseKey, this);
        bp.initialize();


        SharedPreferences prefsAssinatura = getSharedPreferences("assinatura", MODE_PRIVATE);
        // The flag is rewritten on every launch, so a "payed" value of true set earlier by
        // onProductPurchased becomes false here if neither product ID is reported as subscribed.
        if (bp.isSubscribed("plano_mensal_trial") || bp.isSubscribed("plano_anual")) {

            SharedPreferences.Editor editor = prefsAssinatura.edit();
            editor.putBoolean("payed", true);
            editor.commit();


        } else {
            SharedPreferences.Editor editor = prefsAssinatura.edit();
            editor.putBoolean("payed", false);
            editor.commit();
        }
        // Read back from the preferences just written, so it always equals the branch taken above.
        DataContext.payed = prefsAssinatura.getBoolean("payed", false);

        //Verifica se existem prefs
        DatabaseManager dbPrefs = new DatabaseManager(getApplicationContext());
        // On first run no preferences row exists, so one is created named after the stored user,
        // with keepLocation set to 1.
        if (dbPrefs.getPreferences() == null) {
            Log.d("PLACE", "CRE");
            Preferences prefs = new Preferences(dbPrefs.getUser().getName(), getApplicationContext());
            prefs.setKeepLocation(1);
            dbPrefs.createPrefs(prefs);
        }
        dbPrefs.closeDB();
        //Tag BlueTooth
        DataContext.tagView = new TagView((LinearLayout) findViewById(R.id.tagview), getApplicationContext());
        // Shows the tag view's state from the static connection flag; onResume repeats this so the
        // view follows changes made while the screen was hidden.
        if (DataContext.itagConnected)
            DataContext.tagView.setOn(getApplicationContext());
        else
            DataContext.tagView.setOff(getApplicationContext());

        DataContext.tagView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("AS", "SSSSS");
            }
        });

        OneSignal.sendTag("PATH", "NEW");
        // A "messageId" extra greater than 0 opens the messages tab; a missing intent, missing
        // extras or a missing key all give 0.
        int msgId;
        Intent thisIntent = getIntent();
        if (thisIntent == null) {
            msgId = 0;
        } else {
            Bundle bundle = thisIntent.getExtras();
            if (bundle == null)
                msgId = 0;
            else
                msgId = thisIntent.getExtras().getInt("messageId", 0);
        }

        // Define a orientação da tela para Vertical
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Inicializando
        viewPager = (ViewPager) findViewById(R.id.pager);
        actionBar = getActionBar();
        // The adapter receives msgId so the page it builds can use the opened message.
        mAdapter = new TabsPagerAdapter(getSupportFragmentManager(), msgId);

        // Replaces the placeholder labels before the loop further down adds one tab per entry.
        Resources res = getResources();
        tabs[0] = res.getString(R.string.tab_mensagens);
        tabs[1] = res.getString(R.string.tab_contato);
        tabs[2] = res.getString(R.string.tab_alerta);
        tabs[3] = res.getString(R.string.teluteis_titulo);
        tabs[4] = res.getString(R.string.tab_places);
        tabs[5] = res.getString(R.string.tab_prefs);


        if (actionBar == null) {
            Log.d("T", "nulo");
        }

        // The adapter must be in place before tabs are added and pages selected further down.
        viewPager.setAdapter(mAdapter);

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);


        // Adição do evento View.OnClickListener
        View view = getLayoutInflater().inflate(R.layout.emptyview, null);
        View clikable = view.findViewById(R.id.clikable);

        clikable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), TagGuide.class);
                startActivity(i);
            }
        });


        View btnGoPremium = view.findViewById(R.id.btn_go_premium2);

        btnGoPremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBillingPopup(v);
            }
        });



        // The "iokay" file holds the detector flags ("falldetector", "carcrash") and the stored
        // language; it is separate from the "IOKAY" file used by the battery receiver.
        SharedPreferences prefs = getSharedPreferences("iokay", MODE_PRIVATE);

        //Verifica se o fall detector foi iniciado quando abre o app
        fallDetectorP = new FallDetector(this.getApplicationContext(), this);
        if (prefs.getBoolean("falldetector", false)) {
            Toast.makeText(this.getApplicationContext(), "Detector de Quedas ativado!", Toast.LENGTH_LONG).show();
            fallDetectorP.startMonitoring();
        }

        //Verifica se o detector de impacto foi iniciado quando abre o app
        carCrashDetectorP = new CarCrashDetector(this.getApplicationContext(), this);
        if (prefs.getBoolean("carcrash", false)) {
            Toast.makeText(this.getApplicationContext(), "Detector de Acidentes ativado!", Toast.LENGTH_LONG).show();
            carCrashDetectorP.startMonitoring();
        }

        // Schedules the repeating safe-place service alarm; see registerSafePlacesService.
        registerSafePlacesService();

        new ContactSyncher(this.getApplicationContext()).execute();


        // Each tab's listener is this activity, so selecting a tab moves the pager through
        // onTabSelected.
        for (String tab_name : tabs) {
            actionBar.addTab(actionBar.newTab().setText(tab_name)
                    .setTabListener(this));
        }

        // Sends a low-battery notice once per discharge. perc = level*100/scale, e.g. level 10,
        // scale 100 gives 10, and level 50, scale 200 gives 25. Only exactly 10 or 8 can trigger a
        // send, and only exactly 20, 50, 80 or 100 clear the "sent" flag.
        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {


                int level = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);

                int perc = (level * 100) / scale;

                if (perc == 10 || perc == 8) {
                    SharedPreferences alertaPrefs = getSharedPreferences("IOKAY", MODE_PRIVATE);
                    boolean alertaPlay = alertaPrefs.getBoolean("sent", false);
                    // "sent" stays false when nothing is sent, whether because the preference does
                    // not allow it or there are no contacts, so a later 10 or 8 reading tries
                    // again.
                    if (!alertaPlay) {

                        DatabaseManager dbase = new DatabaseManager(getApplicationContext());
                        if (DataContext.imokController == null)
                            DataContext.imokController = new ImokController(dbase.getUser(), getApplicationContext());
                        // The battery notice is only sent when getEnviarBatteria returns 0.
                        if(dbase.getPreferences().getEnviarBatteria()==0) {

                            ArrayList<Anjo> anjos = (ArrayList<Anjo>) dbase.getAllAnjos();

                            if (anjos.size() > 0) {
                                alertaPlay = true;
                                DataContext.imokController.sendBatteryInfo(anjos, getApplicationContext());
                            }
                        }
                        dbase.close();

                        SharedPreferences.Editor editor = alertaPrefs.edit();
                        editor.putBoolean("sent", alertaPlay);
                        editor.commit();

                    }


                }




                // Clearing "sent" at these levels re-arms the notice, so the next drop to 10 or 8
                // sends again.
                if (perc == 20 || perc == 50 || perc == 100 || perc == 80) {

                    SharedPreferences alertaPrefs = getSharedPreferences("IOKAY", MODE_PRIVATE);

                    SharedPreferences.Editor editor = alertaPrefs.edit();

                    editor.putBoolean("sent", false);
                    editor.commit();


                }




            }
        };
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
        // right after registering; it is unregistered in onDestroy.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));





        ContextCompat.startForegroundService(MainScreen.this, new Intent(getApplicationContext(), IokayWifiListenerService.class));



        // Quando a tela for movimentada seleciona a guia correta do action bar
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // Without a message the screen opens on tab index 2; with a message it opens on tab 0.
        if (msgId == 0) {
            viewPager.setCurrentItem(2);
            actionBar.setSelectedNavigationItem(2);
        } else {
            viewPager.setCurrentItem(0);
            actionBar.setSelectedNavigationItem(0);
        }
        // Puts the custom view inflated earlier, with its guide and premium buttons, into the
        // action bar.
        actionBar.setCustomView(view);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.show();

        // A "first" extra of true also opens the tutorial guide above this screen.
        if (getIntent().getBooleanExtra("first", false)) {
            Intent i = new Intent(getApplicationContext(), Guide.class);
            startActivity(i);
        }

        ContextCompat.startForegroundService(this, new Intent(getApplicationContext(), HardwareAlertService.class));
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request code 1 is handled as the location permission result; other codes are ignored.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    // Prompts when either the GPS or the network provider is off, not only when
                    // both are.
                    if ((!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) || (!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainScreen.this);
                        Resources res = getApplicationContext().getResources();
                        alertDialogBuilder.setTitle(res.getString(R.string.localiza));
                        alertDialogBuilder.setMessage(res.getString(R.string.localiza_pf));
                        alertDialogBuilder.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        MainScreen.this.startActivity(myIntent);
                                    }
                                });

                        // create alert dialog
                        Dialog alertDialog = alertDialogBuilder.create();
                        // Touching outside does not close the prompt, so it closes through its OK
                        // button, which opens the location settings screen.
                        alertDialog.setCanceledOnTouchOutside(false);
                        // show it
                        alertDialog.show();
                    }



                } else {
                    Toast.makeText(getApplicationContext(),getApplicationContext().getResources().getString(R.string.permissions_denied),
                            Toast.LENGTH_LONG).show();
                }
                return;
            }

            }

    }
    /**
     * Shows a spinner, then builds the premium dialog on this thread's Handler after 1000 ms. Any
     * exception while building it is logged and the spinner is dismissed, so the spinner is
     * dismissed on both paths.
     */
    public void showBillingPopup(View v){
            final ProgressDialog pd2 = new ProgressDialog(MainScreen.this, R.style.Theme_AppCompat_DayNight_Dialog);
            pd2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd2.setMessage("Aguarde, carregando...");
            pd2.setIndeterminate(true);
            pd2.setCanceledOnTouchOutside(false);
            pd2.show();

            final Context context = MainScreen.this;

            Log.d("Month Price", "Iniciando BillingPopup");

            // Criando dialog personalizado
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        myDialog = new Dialog(MainScreen.this);
                        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


                        myDialog.setContentView(R.layout.billing_pop_up);
                        myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        myDialog.setTitle("iOkay Premium");
                        myDialog.show();

                        // Iniciando objetos do dialog
                        TextView txtPriceMonth = (TextView) myDialog.findViewById(R.id.txt_price_month);
                        TextView txtPriceYear = (TextView) myDialog.findViewById(R.id.txt_price_year);
                        TextView txtPriceYearMonth = (TextView) myDialog.findViewById(R.id.txt_price_year_month);
                        TextView txtTermos = (TextView) myDialog.findViewById(R.id.txt_termos);
                        TextView txtPolitica = (TextView) myDialog.findViewById(R.id.txt_politica);
                        TextView txtPremium = (TextView) myDialog.findViewById(R.id.txt_is_premium);
                        TextView txtPopUpClose = (TextView) myDialog.findViewById(R.id.txt_pop_up_close);
                        Button btnMensalAssinar = (Button) myDialog.findViewById(R.id.btn_month);
                        Button btnAnualAssinar = (Button) myDialog.findViewById(R.id.btn_year);
                        SharedPreferences assinaturaPrefs = getApplicationContext().getSharedPreferences("assinatura", MODE_PRIVATE);
                        // Read once when the dialog is built; a purchase completed while it is
                        // open does not change this value.
                        final boolean isPremium = assinaturaPrefs.getBoolean("payed", false);
                        if (isPremium)
                            txtPremium.setText(context.getApplicationContext().getResources().getString(R.string.is_premium));

                        // Adicionando onClickListeners
                        txtPopUpClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                myDialog.dismiss();
                            }
                        });

                        btnMensalAssinar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The toast only warns an existing subscriber; the purchase flow
                                // starts either way.
                                if (isPremium)
                                    Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.is_premium_alert), Toast.LENGTH_LONG).show();
                                startPurchase("month");

                            }
                        });

                        btnAnualAssinar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (isPremium)
                                    Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.is_premium_alert), Toast.LENGTH_LONG).show();
                                startPurchase("year");

                            }
                        });

                        txtTermos.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getApplicationContext(), TermosDeUso.class);
                                startActivity(intent);

                            }
                        });

                        txtPolitica.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getApplicationContext(), PoliticaPrivacidade.class);
                                startActivity(intent);

                            }
                        });

                        // Details can be null, for example before store data is available, in
                        // which case the price fields keep their layout text.
                        SkuDetails mensalPlan = bp.getSubscriptionListingDetails("plano_mensal_trial");
                        SkuDetails anualPlan = bp.getSubscriptionListingDetails("plano_anual");

                        if (mensalPlan != null) {
                            txtPriceMonth.setText(mensalPlan.priceText + " / m\u00eas");
                        }
                        if (anualPlan != null) {
                            String priceAnual = anualPlan.priceText;
                            // Shows the yearly price as a monthly figure: a priceValue of 119.90
                            // gives 119.90 / 12 = 9.9917, shown as "R$ 9.99 / mês" or "R$ 9,99 /
                            // mês" depending on the default locale used by String.format. The "R$"
                            // prefix is fixed whatever the store currency.
                            float aux = anualPlan.priceValue.floatValue() / 12.0f;
                            String auxMonth = "R$ " + String.format("%.2f", aux) + " / m\u00eas";
                            txtPriceYearMonth.setText(auxMonth);
                            txtPriceYear.setText("Cobrado de forma anual no valor de " + priceAnual);
                        }


                        pd2.dismiss();
                    } catch (Exception e) {
                        Log.d("BillingPopup", "Erro no ao exibir o Billing Popup!" + e);
                        pd2.dismiss();
                    }
                }
            }, 1000);

    }
    /**
     * Starts or stops the crash detector built in onCreate without touching the "carcrash"
     * preference, which onCrash and onDestroy still read.
     */
    public void setCarCrash(boolean setOn){
    	if(setOn){
    		carCrashDetectorP.startMonitoring();
    	} else{
    		carCrashDetectorP.stopMonitoring();
    	}
    }
    
    
    
    /**
     * Same as setCarCrash for the fall detector; the "falldetector" preference is left as it is.
     */
    public void setFallDetector(boolean setOn){
    	if(setOn){
    		fallDetectorP.startMonitoring();
    	} else{
    		fallDetectorP.stopMonitoring();
    	}
    }
    
    @Override
    public void onCrash(int severity){
    	SharedPreferences prefs = getSharedPreferences("iokay", MODE_PRIVATE);
    	SharedPreferences prefsAssinatura = getSharedPreferences("assinatura", MODE_PRIVATE);

        if (!prefs.getBoolean("carcrash",false) || !prefsAssinatura.getBoolean("payed",false)){
            carCrashDetectorP.stopMonitoring();
        	return;	
        } else{
	    	bd = new DatabaseManager(getApplicationContext());
	    	if (DataContext.imokController == null)
	    		DataContext.imokController = new ImokController(bd.getUser(), getApplicationContext());
	    	ArrayList<Anjo> anjos = (ArrayList<Anjo>) bd.getAllAnjos();
	    	ArrayList<Group> grupos = bd.getAllGroups();
	    	// Sends when there is at least one contact or one group; the list passed on contains
	    	// only the contacts.
	    	if (anjos.size() > 0 || grupos.size() > 0) {
                Preferences prefs_ = bd.getPreferences();
                DataContext.imokController.sendBadMsg(getApplicationContext(), prefs_, anjos);
                Toast.makeText(getApplicationContext(),getApplicationContext().getResources().getString(R.string.carcrash_detector_alert),
	                    Toast.LENGTH_LONG).show();
                prefs_.setNumVermelho(prefs_.getNumVermelho() + 1);
                bd.updatePrefs(prefs_);
	    	} else {
	        	Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.sem_contatos),
	        			Toast.LENGTH_LONG).show();
	    	}
            bd.close();


        }
    }
    
    @Override
    public void onFall(int severity){
    	SharedPreferences prefs = getSharedPreferences("iokay", MODE_PRIVATE);
    	SharedPreferences prefsAssinatura = getSharedPreferences("assinatura", MODE_PRIVATE);
    	// Mirrors onCrash with the "falldetector" flag, and also shows a toast when monitoring is
    	// stopped because the flag is off or the user is not paid.
    	if(!prefs.getBoolean("falldetector",false) || !prefsAssinatura.getBoolean("payed",false)){
            Toast.makeText(getApplicationContext(),"Fall Detector Encerrado!",
                    Toast.LENGTH_LONG).show();
    		fallDetectorP.stopMonitoring();
    		return;
    	} else {

	    	bd = new DatabaseManager(getApplicationContext());
	    	if (DataContext.imokController == null)
	    		DataContext.imokController = new ImokController(bd.getUser(), getApplicationContext());
	    	ArrayList<Anjo> anjos = (ArrayList<Anjo>) bd.getAllAnjos();
	    	ArrayList<Group> grupos = bd.getAllGroups();
	    	if (anjos.size() > 0 || grupos.size() > 0){
                Preferences prefs_ = bd.getPreferences();
                DataContext.imokController.sendBadMsg(getApplicationContext(), prefs_, anjos);
                Toast.makeText(getApplicationContext(),getApplicationContext().getResources().getString(R.string.fall_detector_alert),
	                    Toast.LENGTH_LONG).show();
                // The counter is read, incremented and written back in the database for each alert
                // sent.
                prefs_.setNumVermelho(prefs_.getNumVermelho() + 1);
                bd.updatePrefs(prefs_);
	    	} else {
	        	Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.sem_contatos),
	        			Toast.LENGTH_LONG).show();
	    	}
	    	bd.close();
    	}
    }
    
    /**
     * Maps "month" and "year" to the two subscription product IDs; any other value starts nothing.
     */
    public void startPurchase(String plan){

        // Without a store bound the billing client cannot be asked, and nothing is bought.
        if (bp.isInitialized() && bp.isSubscriptionUpdateSupported()) {

            // String identity is compared here, so only the literals "month" and "year" passed by
            // the popup's buttons match.
            if(plan=="month")
                bp.subscribe(this,"plano_mensal_trial");

            if(plan=="year")
                bp.subscribe(this,"plano_anual");



        }
    }

    @Override
    public void onBillingInitialized() {

    }

    /**
     * Marks the user as paid for any product ID received, and keeps DataContext.payed in step; the
     * next onCreate recomputes the flag from isSubscribed.
     */
    @Override
    public void onProductPurchased(String s, TransactionDetails transactionDetails) {
        Toast.makeText(getApplicationContext(),getApplicationContext().getResources().getString(R.string.pagamento_concluido),
                Toast.LENGTH_LONG).show();

        SharedPreferences prefsAssinatura = getSharedPreferences("assinatura", MODE_PRIVATE);

        SharedPreferences.Editor editor = prefsAssinatura.edit();

        editor.putBoolean("payed", true);
        editor.commit();
        DataContext.payed = prefsAssinatura.getBoolean("payed", false);



    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int i, Throwable throwable) {

    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor is offered the result first and returns true when it handled it;
        // only other results go to the superclass.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Only a new intent carrying a positive "messageId" rebuilds the adapter with that ID and
     * jumps to tab 0; with 0 the current page stays.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        int msgId;
        if (intent == null) {
            msgId = 0;
        } else {
            Bundle bundle = intent.getExtras();
            if (bundle == null)
                msgId = 0;
            else
                msgId = intent.getExtras().getInt("messageId", 0);
        }
        if (msgId > 0) {

            mAdapter = new TabsPagerAdapter(getSupportFragmentManager(), msgId);
            viewPager.setAdapter(mAdapter);
            viewPager.setCurrentItem(0);
            actionBar.setSelectedNavigationItem(0);
        }
        super.onNewIntent(intent);
    }

    /**
     * Returns false in every case, so the selection is never marked as handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Log.d("AS","AAAA");
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Log.d("AS","AAAA");
        }

        return false;
    }

    /**
     * Refreshes message texts if the device language changed and redraws the tag view from
     * DataContext.itagConnected.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateDefaultMessagesLanguage();

        if (DataContext.itagConnected)
            DataContext.tagView.setOn(getApplicationContext());
        else
            DataContext.tagView.setOff(getApplicationContext());


    }


    @Override
    public void onTabReselected(ActionBar.Tab tab,
                                FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Moves the pager to the tab's index, matching the pages the adapter builds.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab,
                                FragmentTransaction fragmentTransaction) {
    }

    /**
     * The shared controller's location listener is removed when leaving the screen unless a call
     * is in progress or a location request is running, and DataContext.exitedApp is set on every
     * stop.
     */
    @Override
    protected void onStop() {

        super.onStop();
        if (!DataContext.callingTime && DataContext.imokController != null && !DataContext.locating) {
            DataContext.imokController.removeLocationListner();

        }
        DataContext.exitedApp = true;
    }

    @Override
    public void onDestroy() {
        // Releases the billing processor before the superclass teardown.
        if (bp != null)
            bp.release();
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(batteryReceiver);
        if (DataContext.mHelper != null) DataContext.mHelper.dispose();
        DataContext.mHelper = null;
        // The detectors started in onCreate stop with this screen; a new one starts its own.
        SharedPreferences prefs = getSharedPreferences("iokay", MODE_PRIVATE);
        if (prefs.getBoolean("falldetector", false)) fallDetectorP.stopMonitoring();
        if (prefs.getBoolean("carcrash", false)) carCrashDetectorP.stopMonitoring();

    }
    /**
     * Schedules SafePlaceService to run right away and then every REPEAT_TIME ms, waking the
     * device if needed. The PendingIntent uses request code 0 and the same intent each launch, so
     * AlarmManager replaces the earlier alarm for it instead of adding another.
     */
    private void registerSafePlacesService() {
        Intent i = new Intent(getApplicationContext(), SafePlaceService.class);
        pintent = PendingIntent.getService(getApplicationContext(), 0, i, 0);

        alarm = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                REPEAT_TIME, pintent);
    }
    /**
     * Compares the stored "lang" value with the current default language; on the first run the
     * stored value is "", so the texts are always rewritten once. For example, moving from "pt" to
     * "en" rewrites the alert message, the OK message and the emergency number from the new
     * locale's resources. The new language is then stored.
     */
    private void updateDefaultMessagesLanguage() {
        SharedPreferences p = getSharedPreferences("iokay", MODE_PRIVATE);
        String oldLang = p.getString("lang", "");
        String newLang = Locale.getDefault().getLanguage();
        Log.d("LANG", "OLD LANG: " + oldLang + ", LANG: " + newLang);
        if (!oldLang.equals(newLang)) {
            DatabaseManager dbPrefs = new DatabaseManager(getApplicationContext());
            Preferences prefs = dbPrefs.getPreferences();
            prefs.setBadMsg(getResources().getString(R.string.badMsg));
            prefs.setOkMsg(getResources().getString(R.string.okMsg));
            prefs.setEmergencyNumber(getResources().getString(R.string.policia));
            dbPrefs.updatePrefs(prefs);
            dbPrefs.closeDB();
        }
        p.edit().putString("lang", newLang).apply();
    }
}
