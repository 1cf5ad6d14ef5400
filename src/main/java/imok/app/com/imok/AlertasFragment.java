/*
 * Builds the alert screen with three buttons that send status messages or place calls to the
 * contacts stored in the local database, using a controller shared through DataContext. Short
 * presses on green send an OK message, yellow opens a dialog screen, and red sends a distress
 * message that can start a repeating alarm driving SendPeriodicalyMessageService. Long presses
 * send the green message with location, or place calls through the controller's callPrioritario
 * and callPolicia. Every action first checks a runtime permission and, if it is missing, only
 * requests it, so the user must press again after granting. DataContext.callingTime records
 * whether the repeating alarm is active; registerAlarmManager and unregisterAlarmManager set it,
 * while the red button, onResume, onDestroy and the stop-alarm dialog read it.
 */
package imok.app.com.imok;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import imok.app.com.imok.services.SendPeriodicalyMessageService;
import imok.app.com.imok.util.NotificationHelper;

import java.util.ArrayList;

public class AlertasFragment extends Fragment{
	
	/**
	 * Reassigned to a fresh DatabaseManager by every handler and lifecycle method that reads the
	 * database, and closed at the end of each, so it does not stay open between events.
	 */
	DatabaseManager bd;
	
	ViewGroup container;
	
	LayoutInflater inflater;
	
	Bundle savedInstanceState;
	
	Button verde;
	Button amarelo;
	
	private Tracker mTracker;
	
	/**
	 * alarm and pintent are rebuilt on each register and unregister call and set to null after a
	 * cancel, so the methods carry no state in them from one call to the next.
	 */
	AlarmManager alarm;
	PendingIntent pintent;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		

		View view = inflater.inflate(R.layout.alertas, container, false);
		
		this.inflater = inflater;
		this.container = container;
		this.savedInstanceState = savedInstanceState;

		// A registration asks for this tab's description screen; it shows once.
		if (DataContext.showHelpActivity) {
			DataContext.showHelpActivity = false;
			startActivity(new Intent(getActivity(), DescricaoTelaAlertasActivity.class));
		}
		
		
	    // Obtain the shared Tracker instance.
	    AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
	    mTracker = application.getDefaultTracker();
		
		String[] params = {
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.ACCESS_NETWORK_STATE,
			    Manifest.permission.WRITE_EXTERNAL_STORAGE,
			    Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.VIBRATE,
				Manifest.permission.WAKE_LOCK,
				Manifest.permission.SEND_SMS,
				Manifest.permission.GET_ACCOUNTS,
				Manifest.permission.CALL_PHONE,
				Manifest.permission.INTERNET
		};
		

        // Runtime permission requests exist only from Android 6.0 (API 23); older versions grant
        // manifest permissions at install. Because the activity is passed, results go to the
        // hosting activity, not this fragment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            ActivityCompat.requestPermissions(this.getActivity(),
                    params, 110);
        }

		enableGpsDialog();
		
		bd = new DatabaseManager(this.getActivity().getApplicationContext());
		
		// The controller lives in DataContext and outlives this fragment; it is built from the
		// stored user only when no earlier screen has created one.
		if (DataContext.imokController == null) {
			DataContext.imokController= new ImokController(bd.getUser(), getActivity().getApplicationContext());
			DataContext.imokController.getCurrentLocation(false);
		}
		
		DataContext.imokController.getCurrentLocation(false);
		
		// Closed right after the user is read; each click handler opens its own instance later.
		bd.close();
		
		// Get references to the buttons
		this.verde = (Button) view.findViewById(R.id.okbutton);
		this.amarelo = (Button) view.findViewById(R.id.amarelo);
		// The red button is kept in DataContext rather than in a field, so the stop-alarm dialog
		// can reset its drawable.
		DataContext.vermelho = (Button) view.findViewById(R.id.vermelho);
		
		// The drawable mirrors callingTime, so when the view is rebuilt while the periodic alarm
		// still runs, the red button shows its pressed look.
		if (DataContext.callingTime == false) 
			DataContext.vermelho.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_vermelho_novo));
		else 
			DataContext.vermelho.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_vermelhoclick_novo));

        Display display = this.getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // One size read from the green button is applied to all three, making them equal squares
        // on short screens.
        final int widthHeightButton = this.verde.getLayoutParams().height;

        // Displays under 550 pixels tall shrink each button by a third with integer division: a
        // 150-pixel button becomes 150 - 50 = 100, and a 100-pixel one becomes 100 - 33 = 67.
        if (size.y < 550) {

            ViewGroup.LayoutParams verdeParams = verde.getLayoutParams();
            verdeParams.height=widthHeightButton - widthHeightButton / 3;
            verdeParams.width=widthHeightButton - widthHeightButton / 3;
            verde.setLayoutParams(verdeParams);

            ViewGroup.LayoutParams amareloParams = amarelo.getLayoutParams();
            amareloParams.height=widthHeightButton - widthHeightButton / 3;
            amareloParams.width=widthHeightButton - widthHeightButton / 3;
            amarelo.setLayoutParams(amareloParams);

            ViewGroup.LayoutParams vermelhoParams = DataContext.vermelho.getLayoutParams();
            vermelhoParams.height=widthHeightButton - widthHeightButton / 3;
            vermelhoParams.width=widthHeightButton - widthHeightButton / 3;
            DataContext.vermelho.setLayoutParams(vermelhoParams);
        }



		verde.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Without SMS permission the press only asks for it and returns, so nothing is
				// sent until the user grants it and presses again.
				if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED)
				{
					ActivityCompat.requestPermissions(getActivity(),
							new String[]{ Manifest.permission.SEND_SMS},
							3);
					return;
				}
				
				bd = new DatabaseManager(getActivity().getApplicationContext());
				ArrayList<Anjo> contatos = (ArrayList<Anjo>) bd.getAllAnjos();
				ArrayList<Group> grupos = bd.getAllGroups();
				
				// The guard lets the send through when there are groups but no individual
				// contacts, and then sendOkMsg receives an empty contact list.
				if (contatos.size() <= 0 && grupos.size() <= 0)	{
					Toast.makeText(getActivity().getApplicationContext(), getActivity().getApplicationContext().getResources().getString(R.string.sem_contatos),
							Toast.LENGTH_SHORT).show();				
				} else {
					Preferences prefs = bd.getPreferences();
					// false selects the message without location; the long press passes true.
					DataContext.imokController.sendOkMsg(prefs, contatos, false);
					Toast.makeText(getActivity().getApplicationContext(), getActivity().getApplicationContext().getResources().getString(R.string.enviado),
							Toast.LENGTH_SHORT).show();
					
					// The green counter is persisted only after a send, through updatePrefs on the
					// same open database.
					prefs.setNumVerde(prefs.getNumVerde() + 1);
					bd.updatePrefs(prefs);
				}
				bd.close();
				
			}
		});
		
		verde.setOnLongClickListener(new View.OnLongClickListener() {					
			public boolean onLongClick(View v) {
				// Without SMS permission the permissions are requested and nothing is sent; without
				// location the message goes out without a position.
				if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(),
								Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED )
				{

					String[ ] params = {
							Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION,
							Manifest.permission.SEND_SMS
					};

					ActivityCompat.requestPermissions(getActivity(),
							params, 110);

					// Returning false leaves the long press unconsumed, so Android may still
					// deliver the ordinary click when the finger lifts, and that click checks SMS
					// permission again.
					return false;
				}

				enableGpsDialog();

				bd = new DatabaseManager(getActivity().getApplicationContext());
				ArrayList<Anjo> contatos = (ArrayList<Anjo>) bd.getAllAnjos();
				ArrayList<Group> grupos = bd.getAllGroups();
				
				if (contatos.size() <= 0 && grupos.size() <= 0) {
					Toast.makeText(getActivity().getApplicationContext(), getActivity().getApplicationContext().getResources().getString(R.string.sem_contatos),
							Toast.LENGTH_SHORT).show();
				} else {
					Preferences prefs = bd.getPreferences();
					// true asks the controller for the message with position, as the toast below
					// reports.
					DataContext.imokController.sendOkMsg(prefs, contatos, true);
		
					prefs.setNumVerde(prefs.getNumVerde() + 1);
					bd.updatePrefs(prefs);
					
					Toast.makeText(getActivity().getApplicationContext(), getActivity().getApplicationContext().getResources().getString(R.string.enviado_com_localizacao),
							Toast.LENGTH_SHORT).show();
				}
				bd.close();
				return true;
			}
		});
		
		amarelo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED)
				{
					ActivityCompat.requestPermissions(getActivity(),
							new String[]{ Manifest.permission.SEND_SMS},
							3);
				} else {
					bd = new DatabaseManager(getActivity().getApplicationContext());
					ArrayList<Group> grupos = bd.getAllGroups();
					ArrayList<Anjo> contatos = (ArrayList<Anjo>) bd.getAllAnjos();
					
					if (contatos.size() <= 0 && grupos.size() <= 0) {
						Toast.makeText(getActivity().getApplicationContext(), getActivity().getApplicationContext().getResources().getString(R.string.sem_contatos),
								Toast.LENGTH_SHORT).show();				
					} else {
						// Nothing is sent from this handler itself; it only opens the
						// Settings_dialog activity with type 3 when some contact or group exists.
						Intent i = new Intent(getActivity().getApplicationContext(), Settings_dialog.class);
						i.putExtra("type", 3);
						getActivity().startActivity(i);
					}

					bd.close();	
				}
			}
		});
		
		amarelo.setOnLongClickListener(new View.OnLongClickListener() {					
			public boolean onLongClick(View v) {
				// Yellow and red long presses place calls, so they check CALL_PHONE instead of SMS
				// permission.
				if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
				{

					ActivityCompat.requestPermissions(getActivity(),
							new String[]{ Manifest.permission.CALL_PHONE},
							2);

					return false;
				}
				
				bd = new DatabaseManager(getActivity().getApplicationContext());
				
				Preferences prefs = bd.getPreferences();
				DataContext.imokController.callPrioritario(prefs, getActivity().getApplicationContext());
				
				bd.close();

				return true;
			}
		});
		
		DataContext.vermelho.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				// As with green, the request happens when SMS permission is missing.
				if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(),
								Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED )
				{
			    	// List of Permissions
				    String[ ] params = {
				    		Manifest.permission.ACCESS_FINE_LOCATION,
				    		Manifest.permission.ACCESS_COARSE_LOCATION,
				    		Manifest.permission.SEND_SMS
				    };

				    ActivityCompat.requestPermissions(getActivity(), 
				    		params, 110);
				    
				    return;
				}

				enableGpsDialog();

				NotificationHelper notification = new NotificationHelper(getActivity().getApplicationContext());
				// callingTime makes the red button a toggle: the first press sends and may start
				// the alarm, and the next press while the alarm runs only cancels it. Both paths
				// first pass the SMS permission check and enableGpsDialog above.
				if (!DataContext.callingTime) {
					
					bd = new DatabaseManager(getActivity().getApplicationContext());
				
					ArrayList<Anjo> contatos = (ArrayList<Anjo>) bd.getAllAnjos();
					ArrayList<Group> grupos = bd.getAllGroups();
					
					if (contatos.size() <= 0 && grupos.size() <= 0) {
						Toast.makeText(getActivity().getApplicationContext(), getActivity().getApplicationContext().getResources().getString(R.string.sem_contatos),
								Toast.LENGTH_SHORT).show();
					} else {
						Preferences prefs = bd.getPreferences();
						DataContext.imokController.sendBadMsg(getActivity().getApplicationContext(), prefs, contatos);
						// A positive repeat interval also starts the periodic alarm; in that
						// branch the red press counter is not incremented.
						if (prefs.getTempoRepeticao() > 0) {
														
							// registerAlarmManager sets callingTime to true, so the next red press
							// takes the else branch and stops the alarm.
							registerAlarmManager();
							v.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_vermelhoclick_novo));
							
							notification.createNotification("iOkay App", getResources().getString(R.string.alert_on_notification), true, 1);
						} else {							
							Toast.makeText(getActivity().getApplicationContext(), getActivity().getApplicationContext().getResources().getString(R.string.enviado),
									Toast.LENGTH_SHORT).show();
							
							prefs.setNumVermelho(prefs.getNumVermelho() + 1);
							bd.updatePrefs(prefs);
						} if (prefs.getMinimizeApplicationOnEmergency() == 1) {
							Intent startMain = new Intent(Intent.ACTION_MAIN);
							startMain.addCategory(Intent.CATEGORY_HOME);
							startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(startMain);
						}
					}
					
					bd.close();

				} else {					
					// Stopping sends nothing; callingTime is cleared inside
					// unregisterAlarmManager.
					unregisterAlarmManager();
					
					v.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_vermelho_novo));
			  
					notification.createNotification("iOkay App", getResources().getString(R.string.alert_off_notification), false, 1);
				}


			}
		});
		
		DataContext.vermelho.setOnLongClickListener(new View.OnLongClickListener() {					
			public boolean onLongClick(View v) {
				if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

					ActivityCompat.requestPermissions(getActivity(),
							new String[]{ Manifest.permission.CALL_PHONE},
							2);

					return false;
				}

				bd = new DatabaseManager(getActivity().getApplicationContext());

				DataContext.imokController.callPolicia(bd.getPreferences(), getActivity().getApplicationContext());

				bd.close();

				return true;
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume reports a screen view to the analytics tracker under this name.
		mTracker.setScreenName("Image~" + "Tela Alertas");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		bd = new DatabaseManager(this.getActivity().getApplicationContext());
		
		// A missing controller is rebuilt from the stored user; an existing one has its location
		// listener renewed, because onDestroy may have removed it.
		if (DataContext.imokController == null) {	
			DataContext.imokController = new ImokController(bd.getUser(), this.getActivity().getApplicationContext());
		} else {
			DataContext.imokController.renewLocationListner();
		}
		
		DataContext.imokController.getCurrentLocation(false);
		
		bd.close();
		
		// exitedApp is cleared before the check, so the stop-alarm prompt appears once for each
		// time the flag is set.
		if (DataContext.exitedApp) {
			DataContext.exitedApp = false;
			checkButtonShowAlert();
        }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// While the alarm is active, both the alarm and the location listener stay in place, so
		// periodic messages continue after the screen is destroyed; otherwise any leftover alarm
		// is cancelled and location updates stop.
		if (DataContext.callingTime == false) {
			unregisterAlarmManager();
			DataContext.imokController.removeLocationListner();
		}
	}

	/**
	 * Reads the repeat interval from preferences, schedules SendPeriodicalyMessageService to start
	 * repeatedly with RTC_WAKEUP so the device wakes for it, then marks the alarm active in
	 * DataContext.
	 */
	public void registerAlarmManager()
	{		
		bd = new DatabaseManager(getActivity().getApplicationContext());
		Preferences prefs = bd.getPreferences();
		
		Intent serviceIntent = new Intent(getActivity(), SendPeriodicalyMessageService.class);
		// Request code 0 and an Intent for the same service let unregisterAlarmManager rebuild a
		// matching PendingIntent later, because AlarmManager.cancel matches by Intent equality
		// rather than by object identity.
		pintent  = PendingIntent.getService(getActivity(), 0, serviceIntent, 0);
		alarm = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
		// The interval preference is in seconds and AlarmManager takes milliseconds, so 30 becomes
		// 30000; the red press has just sent, so the first trigger is one interval later. The product
		// is int arithmetic, so values above about 2147483 seconds overflow before widening to long.
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + prefs.getTempoRepeticao() * 1000, prefs.getTempoRepeticao() * 1000, pintent); 

		DataContext.callingTime = true;
		
		bd.close();
	}

	/**
	 * Cancels the repeating alarm by recreating the same PendingIntent, cancels that PendingIntent
	 * too, and clears callingTime even when the catch block runs.
	 */
	public void unregisterAlarmManager()
	{
		try {
			Intent serviceIntent = new Intent(getActivity(), SendPeriodicalyMessageService.class);
			pintent  = PendingIntent.getService(getActivity(), 0, serviceIntent, 0);
			alarm = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
	
			if (alarm != null && pintent != null) {
				alarm.cancel(pintent);
				if (pintent != null) pintent.cancel();
				alarm = null;
				pintent = null;
			}

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Log.e("com.imok", e.getMessage());
		}
		
		DataContext.callingTime = false;
	}
	
	/**
	 * Prompts only while the alarm is active: Yes stops it, resets the red button and posts the
	 * off notification, the same steps as the red button's stop path; No dismisses the dialog and
	 * leaves the alarm running.
	 */
	private void checkButtonShowAlert() {
		if (DataContext.callingTime == true) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.myDialog));
			alertDialog.setTitle(R.string.alert);
			
			alertDialog.setMessage(R.string.alert_text);
			alertDialog.setPositiveButton(getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					unregisterAlarmManager();
					
					DataContext.vermelho.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_vermelho_novo));
			  
					NotificationHelper notification = new NotificationHelper(getActivity().getApplicationContext());
					notification.createNotification("iOkay App", getResources().getString(R.string.alert_off_notification), false, 1);
				}
				
			});
			
			alertDialog.setNegativeButton(getString(R.string.alert_no),  new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			
			alertDialog.show();
		}
	}

	/**
	 * Shows a dialog pointing to the system location settings when either the GPS or the network
	 * provider is off; it stays hidden only when both are enabled.
	 */
	public void enableGpsDialog() {
		LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		
		if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(),
				Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(getActivity(),
                    new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
		} else {
			boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		    boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		    
		    if (gps_enabled == false || network_enabled == false) {

				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
				Resources res = getActivity().getApplicationContext().getResources();
				builder.setTitle(res.getString(R.string.localiza));
				builder.setMessage(res.getString(R.string.localiza_pf));
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// This action string is the value of
						// Settings.ACTION_LOCATION_SOURCE_SETTINGS.
						Intent mapIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
						startActivity(mapIntent);
					}
				});

				Dialog dialog = builder.create();
				// Taps outside do not close the dialog; only OK or the back key do.
				dialog.setCanceledOnTouchOutside(false);

				dialog.show();
			}
		}
	}

}
