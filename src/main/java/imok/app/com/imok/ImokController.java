/*
 * Keeps the latest GPS and network fixes from two location listeners in shared two-element arrays,
 * and uses them to send alert messages to a list of contacts plus the members of every enabled
 * group in the local database. Each send method builds its text, adds group members to the list,
 * may search for a position through getLatLongMsg, and ends in sendMessages. sendMessages posts to
 * a REST endpoint when online and falls back to SMS. The position arrays stay at zero until the
 * listeners are started, either by the constructor or by renewLocationListner. It also places
 * phone calls to a priority contact or an emergency number.
 */
package imok.app.com.imok;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import imok.app.com.imok.rest.RestService;
import imok.app.com.imok.rest.endpoints.MessagesEndpoint;
import imok.app.com.imok.rest.models.SendModel;
import imok.app.com.imok.rest.models.UserModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ImokController {

	/**
	 * Null until startLocationListner runs with permission, and again after removeLocationListner;
	 * getLastLocation creates it again when it finds it null.
	 */
	private LocationManager lm;
	private SmsManager sms;
	/**
	 * Upper bound on polls of one provider in the search loops; the count restarts once when
	 * switching from GPS to network.
	 */
	private static final int MAXTRIES = 10;
	private User user;
	private LocationListener locationListnerGPS;
	private LocationListener locationListnerNetwork;
	/**
	 * Index 0 holds latitude and index 1 longitude; both stay 0 until the matching listener gets a
	 * fix, and the search loops read 0 as no fix.
	 */
	double[] locationGPS = new double[2];
	double[] locationNETWORK = new double[2];
	Context ctx = null;

	public ImokController(User user, Context ctx) {
		this.user = user;
		this.sms = SmsManager.getDefault();
		this.ctx = ctx;
		startLocationListner();
	}

	/**
	 * Removing first stops the old listener pair from staying registered and writing alongside the
	 * new pair.
	 */
	public void renewLocationListner() {
		removeLocationListner();
		startLocationListner();
	}

	public void removeLocationListner() {
		if (locationListnerGPS != null)
			lm.removeUpdates(locationListnerGPS);

		if (locationListnerNetwork != null)
			lm.removeUpdates(locationListnerNetwork);

		// Clearing lm makes the next getLastLocation call register listeners again.
		locationListnerGPS = null;
		locationListnerNetwork = null;
		lm = null;
	}

	public void startLocationListner() {
		// Without fine location permission nothing is registered, so both position arrays keep
		// their current values.
		if (ActivityCompat.checkSelfPermission(ctx,
				android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		locationListnerGPS = new LocationListnerGPSImok();
		locationListnerNetwork = new LocationListnerNETWORKImok();
		lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

		// Each enabled provider reports at most once per 1000 ms and only after at least 1 m of
		// movement; a disabled provider gets no listener and its array stays at zero.
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListnerGPS);

		if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000,
					1, locationListnerNetwork);
	}

	public void sendOkMsg(Preferences preferences, ArrayList<Anjo> anjos,
			boolean putLocation) {
		String mensagem = preferences.getOkMsg();
		double[] lastPostion = null;
		// The caller's list is extended in place and duplicates are not removed; if the group JSON
		// fails to parse, nothing is added and only the given contacts are messaged.
		try {
			anjos.addAll(getAnjosFromActiveGroups());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (putLocation) {
			// lastPostion is the live GPS array, so the search loop's first check sees the newest
			// fix. Its current values are also the lat/lng sent if no position is found.
			lastPostion = getCurrentLocation(false);
			getLatLongMsg(lastPostion, anjos, mensagem, lastPostion[0], lastPostion[1], 1);
		} else {
			// Without a position the REST payload carries 0,0 with alert level 1.
			sendMessages(anjos, mensagem, 0, 0, false, 1);
		}
	}

	public void sendBadMsg(Context context, Preferences preferences,
			ArrayList<Anjo> anjos) {
		String mensagem = preferences.getBadMsg();
		// The bad message always searches for a position and is sent with alert level 3.
		double[] lastPostion = getCurrentLocation(false);
		double lat = lastPostion[0];
		double lng = lastPostion[1];
		try {
			anjos.addAll(getAnjosFromActiveGroups());
		} catch (Exception e) {
			e.printStackTrace();
		}
		getLatLongMsg(lastPostion, anjos, mensagem,lat ,lng ,3);
	}

	// Polls GPS, then network, then the last known positions before sending
	private void getLatLongMsg(double[] currentLatLng, ArrayList<Anjo> anjos,
			String msg, double lat, double lng, int alert_level) {
		int ntentativas = 0;
		boolean usarNetwork = false;

		// Without location permission the loop is skipped and the message goes out without a
		// position.
		if (ActivityCompat.checkSelfPermission(ctx,
				android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ntentativas = MAXTRIES;
		}

		while (ntentativas < MAXTRIES) {
			// Both coordinates must be non-zero here, so a fix with an exactly zero latitude or
			// longitude counts as missing.
			if (currentLatLng[0] != 0 && currentLatLng[1] != 0) {
				String latLngRede = "https://maps.google.com/maps?q="
						+ currentLatLng[0] + "," + currentLatLng[1];
				msg = msg + " " +latLngRede;
				// Setting the counter to MAXTRIES ends the loop, so only one link is appended.
				ntentativas = MAXTRIES;
				lat = currentLatLng[0];
				lng = currentLatLng[1];
			} else {
				// There is no wait between polls; each pass simply rereads the array that the
				// listener writes into.
				currentLatLng = getCurrentLocation(usarNetwork);
				ntentativas++;

				if (ntentativas == MAXTRIES && usarNetwork == false) {
					ntentativas = 0;
					usarNetwork = true;
				}
				else if (ntentativas == MAXTRIES && usarNetwork == true) {
					// A stored fix with either coordinate non-zero drops the counter to 9, so the
					// loop runs once more and the top branch can append it.
					currentLatLng = getLastLocation(false);
					if (currentLatLng[0] != 0 || currentLatLng[1] != 0) {
						ntentativas--;
					} else {
						currentLatLng = getLastLocation(true);

						if (currentLatLng[0] != 0
								|| currentLatLng[1] != 0) {
							ntentativas--;
						} else {
							// With no stored fix from either provider the counter stays at
							// MAXTRIES and the loop ends; the text then carries a location error
							// note with the user's name instead of a link.
							msg = msg				
									+ " [Location Error] - iOKAY App (" + user.getName()
									+ ")";
						}
					}
				}
			}
		}

		 // lat/lng are the found position or, failing that, the values passed in.
		 sendMessages(anjos, msg, lat, lng, false, alert_level);
	}

	/**
	 * Runs the same search as getLatLongMsg but only returns the array. Without permission it
	 * returns the argument unchanged.
	 */
	public double[] getLatLong(double[] currentLatLng) {
		int ntentativas = 0;
		boolean usarNetwork = false;

		// Without location permission the loop is skipped and the given coordinates are returned.
		if (ActivityCompat.checkSelfPermission(ctx,
				android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ntentativas = MAXTRIES;
		}

		while (ntentativas < MAXTRIES) {
			if (currentLatLng[0] != 0 && currentLatLng[1] != 0) {
				ntentativas = MAXTRIES;
			} else {
				currentLatLng = getCurrentLocation(usarNetwork);
				ntentativas++;

				if (ntentativas == MAXTRIES && usarNetwork == false) {
					ntentativas = 0;
					usarNetwork = true;
				}
				else if (ntentativas == MAXTRIES && usarNetwork == true) {
					currentLatLng = getLastLocation(false);
					if (currentLatLng[0] != 0 || currentLatLng[1] != 0) {
						ntentativas--;
					} else {
						currentLatLng = getLastLocation(true);

						if (currentLatLng[0] != 0
								|| currentLatLng[1] != 0) {
							ntentativas--;
						} else {
							// The counter is still MAXTRIES, so continue leaves the loop and the
							// zero array from the network lookup is returned.
							continue;
						}
					}
				}
			}
		}

		return currentLatLng;
	}

	public void callPrioritario(Preferences preferences, Context context) {
		// A null number does nothing. The literal "empty" means no main contact is set and shows a
		// toast instead of dialing.
		String numeroPrioritario = preferences.getPrioritario();
		if (numeroPrioritario == null)
			return;
		else if (numeroPrioritario.equals("empty")) {
			Toast.makeText(context,
					context.getResources().getString(R.string.main_contact),
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			makeCall(context, numeroPrioritario);
		}
	}

	public void callPolicia(Preferences preferences, Context context) {
		String policeNumber = preferences.getEmergencyNumber();
		// The number is not checked here; makeCall dials whatever string the preferences return.
		makeCall(context, policeNumber);
	}

	private void makeCall(Context context, String phoneNumber) {
		// Without CALL_PHONE permission the call is dropped without any message to the user.
		if (ActivityCompat.checkSelfPermission(context,
				android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setData(Uri.parse("tel:" + phoneNumber));
		// NEW_TASK lets startActivity work when the context is not an Activity, such as an
		// application context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Returns the listener-owned arrays themselves, so a later fix changes what the caller holds.
	 */
	public double[] getCurrentLocation(boolean byNetWork) {
		if (byNetWork)
			return locationNETWORK;

		return locationGPS;
	}

	//Retorna a última posição salva
	private double[] getLastLocation(String provider) {
		// Returns null without permission; the search loops in this class check permission before
		// calling.
		if (ActivityCompat.checkSelfPermission(ctx,
				android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		// When listeners were removed they are registered again so that later fixes arrive; the
		// stored position is read either way.
		if (lm == null) {
			locationListnerGPS = new LocationListnerGPSImok();
			locationListnerNetwork = new LocationListnerNETWORKImok();
			lm = (LocationManager) ctx
					.getSystemService(Context.LOCATION_SERVICE);

			if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000,
						1, locationListnerGPS);

			if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
						1000, 1, locationListnerNetwork);
		}

		Location l = lm.getLastKnownLocation(provider);
		// Stays 0,0 when the provider has no stored location, which callers treat as failure.
		double[] lastPosition = new double[2];
		if (l != null) {
			lastPosition[0] = l.getLatitude();
			lastPosition[1] = l.getLongitude();
		}

		return lastPosition;
	}

	public double[] getLastLocation(boolean byNetwork) {

		if (byNetwork)
			return getLastLocation(LocationManager.NETWORK_PROVIDER);
		else
			return getLastLocation(LocationManager.GPS_PROVIDER);
	}

	private class LocationListnerGPSImok implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			if (location == null)
				return;

			// Writes in place, so any array handed out earlier by getCurrentLocation sees the new
			// fix.
			locationGPS[0] = location.getLatitude();
			locationGPS[1] = location.getLongitude();	
			
			// Replaces everything after the label's first colon with the accuracy, e.g. "X: 30m"
			// with accuracy 12.34 becomes "X:12.3m". The label text must contain a colon, or
			// substring throws. String.format uses the default locale, so the decimal separator
			// may be a comma.
			if (DataContext.precision != null) {
                float precisao = location.getAccuracy();
                DataContext.precision.setText(DataContext.precision.getText().toString().substring(0,DataContext.precision.getText().toString().indexOf(":")) + ":" + String.format("%.1f", precisao) + "m");
            }
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	private class LocationListnerNETWORKImok implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			if (location == null)
				return;

			locationNETWORK[0] = location.getLatitude();
			locationNETWORK[1] = location.getLongitude();
			
			// Unlike the GPS listener, this one appends the accuracy unformatted, e.g. 12.34 gives
			// "12.34m".
			if (DataContext.precision != null) 
				DataContext.precision.setText(DataContext.precision.getText().toString().substring(0,DataContext.precision.getText().toString().indexOf(":")) + ":" + location.getAccuracy() + "m");
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	}

	/**
	 * Asks contacts for their situation: the request flag is set, alert level 4 is used and no
	 * position is sent.
	 */
	public void solicitar(ArrayList<Anjo> anjos, Context context) {
		String msg = context.getResources().getString(R.string.solicitarmsg);
		try {
			anjos.addAll(getAnjosFromActiveGroups());
		} catch (Exception e) {
			e.printStackTrace();
		}
		sendMessages(anjos, msg, 0, 0, true, 4);
	}

	public void sendBatteryInfo(ArrayList<Anjo> anjos, Context context) {
		String msg = context.getResources().getString(R.string.bateria);
		// The GPS array is read once, so the payload carries 0,0 when there is no fix yet.
		double[] lastPostion = getCurrentLocation(false);
		try {
			anjos.addAll(getAnjosFromActiveGroups());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		sendMessages(anjos, msg, lastPostion[0], lastPostion[1], false, 1);
	}

	public void sendMessages(final ArrayList<Anjo> anjos, 
			String msg, double latitude,
			double longitude, boolean solicitarSituacao, final int alert_level) {
		// Without SEND_SMS permission nothing is sent, not even through the REST path.
		if (ActivityCompat.checkSelfPermission(ctx,
				android.Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
			Toast.makeText(ctx,
					ctx.getResources().getString(R.string.permissions_denied),
					Toast.LENGTH_LONG).show();
			return;
		} else if (verifyIfOnline(ctx)) {
			RestService rs = RestService.create();

			final SendModel sm = new SendModel();
			sm.setFrom(user.getPhoneNumber());
			sm.setLatitude(latitude);
			sm.setLongitude(longitude);
			sm.setRequestSituation(solicitarSituacao);
			sm.setText(msg);
			sm.setAlert_level(alert_level);

			// Every contact, group members included, becomes a recipient in the REST payload.
			for(Anjo a: anjos) {
				UserModel u = new UserModel();
				Log.d("SEND", "Sending to: " + a.getName());
				u.setName(a.getName());
				u.setPhoneNumber(a.getPhoneNumber());
				sm.getTo().add(u);
			}

			MessagesEndpoint.Sender api = rs.getRestAdapter().create(MessagesEndpoint.Sender.class);
			// Only the SMS text gets the signature line with the user's name; the REST body
			// carries the bare message.
			final String smsMsg = msg + "\n iOkay App ("+ user.getName() + ")";
			api.SendMessage(sm, new Callback<List<UserModel>>() {
				@Override
				public void success(List<UserModel> usersSent, Response response) {
					// On success, SMS goes only to the users the server returns, so that list
					// decides who is texted.
					for (UserModel u: usersSent) {

						Log.d("SER", "SUCSESS");
						sms.sendMultipartTextMessage(u.getPhoneNumber(), null, sms.divideMessage(smsMsg), null, null);
					}
				}

				@Override
				public void failure(RetrofitError retrofitError) {


					// On any REST failure every contact in the list is texted.
					for (Anjo a: anjos) {
						Log.d("SER", "Failed Msg");
						sms.sendMultipartTextMessage(a.getPhoneNumber(), null, sms.divideMessage(smsMsg), null, null);
					}
				}
			});
			
		} else {		
			// When offline, SMS goes to every contact straight away, with the same signature line.
			String customSms = msg + "\n iOkay App (" + user.getName()
					+ ")";
			for (Anjo anjo : anjos)
				sms.sendMultipartTextMessage(anjo.getPhoneNumber(), null,
						sms.divideMessage(customSms), null, null);
			
		}
	}
	
	private boolean verifyIfOnline(Context context) {

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		
	    // if no network is available networkInfo will be null, otherwise check if we are connected
	    if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
	        return true;
	    } 
	    return false;
	}

	public void sendWhenHome(ArrayList<Anjo> anjos, Context context) {
		// Sends the arrival text from resources with the current GPS position and alert level 1.
		String msg = context.getResources().getString(R.string.cheguei_msg);
		try {
			anjos.addAll(getAnjosFromActiveGroups());
		} catch (Exception e) {
			e.printStackTrace();
		}
		double[] lastPostion = getCurrentLocation(false);
		sendMessages(anjos, msg, lastPostion[0], lastPostion[1], false, 1);		
		
	}

	public void sendCustomMessage(String msg, ArrayList<Anjo> anjos) {
		try {
			anjos.addAll(getAnjosFromActiveGroups());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Custom messages go out without a position and with alert level 2.
		sendMessages(anjos, msg, 0, 0, false, 2);
	}

	/**
	 * Each enabled group stores its members as a JSON array string of objects with "name" and
	 * "cel" keys; for example, [{"name":"A","cel":"123"}] yields one contact. Disabled groups are
	 * skipped, and bad JSON or a missing key throws JSONException out of this method.
	 */
	private ArrayList<Anjo> getAnjosFromActiveGroups() throws JSONException {
		Anjo a;
		ArrayList<Anjo> anjos = new ArrayList<Anjo>();
		DatabaseManager bd = new DatabaseManager(ctx);
		List<Group> groups = bd.getAllGroups();

		for (Group g: groups) {
			if (g.isEnabled()) {
				JSONArray array = new JSONArray(g.getMembers());
				for (int i = 0; i < array.length(); i++) {
					a = new Anjo();
					JSONObject json = array.getJSONObject(i);
					a.setName(json.getString("name"));
					a.setPhoneNumber(json.getString("cel"));
					anjos.add(a);
				}
			}
		}

		bd.closeDB();
		return anjos;
	}
}
