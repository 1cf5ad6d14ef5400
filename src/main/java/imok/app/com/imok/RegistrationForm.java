/*
 * Runs the registration screen: the user gives a name, a country calling code and a phone number,
 * asks for a verification code, then confirms it. onCreate wires views and listeners, and when a
 * stored user exists it skips the form and goes to the server path. sendCode turns the input into
 * a full number in the phone field and passes it to NumberValidator. confirm checks the form and
 * the code, saves the user and preferences through DatabaseManager, then takes the same server
 * path as onCreate. The sigla label, looked up from the CountryCodes array, is also the country
 * check: "?" means the code is unknown.
 */
package imok.app.com.imok;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import imok.app.com.imok.rest.RestService;
import imok.app.com.imok.rest.endpoints.UserEndpoint;
import imok.app.com.imok.rest.models.UserModel;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegistrationForm extends Activity{
	private NumberValidator validator;
	private EditText input_country;
	private EditText input_nome;
	private EditText input_phone;
	private EditText input_code;
	/**
	 * Holds the number built by sendCode: "+", the calling code, then the digits. confirm saves
	 * this value, not the current input, so the stored number is the one the code was sent for.
	 */
	private String phone;
	private String nome;
	private String code;
	private TextView sigla;
	private TextView codigo_txt;
	private TextView codigoi_txt;
	private TextView indetificacao;
	private TextView phone_txt;
	private TextView nome_txt;
	private TextView confirm;
	private TextView bemvindo;
	private TextView envio;
	private TextView politica;
	private TextView termos;
	/**
	 * Set only after a correct code in confirm; startMainScreen reads it to add the "first" extra.
	 */
	private boolean tutorial;
		private DatabaseManager bd;
		Context ctx = this;
		/**
		 * Registered in onResume and unregistered in onPause, so it only hears broadcasts while
		 * the activity is in the foreground.
		 */
		private BroadcastReceiver mRegistrationBroadcastReceiver;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_user_register);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			// The preference read defaults to true when the key is absent. Only an explicit false
			// stored there opens MainScreen; any other value shows the error toast.
			mRegistrationBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					SharedPreferences sharedPreferences =
							PreferenceManager.getDefaultSharedPreferences(context);
					boolean sentToken = sharedPreferences
							.getBoolean("imok.app.com.imok.GCM_SEND_TOKEN_TO_SERVER", true);
					if(!sentToken) {
						startMainScreen();
					}else {
						Toast.makeText(RegistrationForm.this, "Erro ao registrar", Toast.LENGTH_SHORT).show();
					}
				}
			};

			input_nome = (EditText) findViewById(R.id.input_name);
			input_phone = (EditText) findViewById(R.id.input_phone);
			input_code = (EditText) findViewById(R.id.input_code);
			envio = (TextView) findViewById(R.id.btn_register_send_code);
			confirm = (TextView) findViewById(R.id.btn_contact_save);
			input_country = (EditText) findViewById(R.id.country);
			sigla = (TextView) findViewById(R.id.sigla);
			politica = (TextView) findViewById(R.id.btn_politica);
			termos = (TextView) findViewById(R.id.btn_termos);

			input_phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

			validator = new NumberValidator(this.getApplicationContext());

			// Prefills the calling code from the SIM country; if the SIM country matches no
			// CountryCodes entry this is "", which maps the label to "?".
			input_country.setText(this.getCountryZipCode());
			sigla.setText(getCountryIdFromCode(input_country.getText().toString()));

			bd = new DatabaseManager(getApplicationContext());
			User usr = bd.getUser();
			bd.close();

			// Cleared on every start; confirm sets it to true after it creates a user.
			DataContext.showHelpActivity = false;

			tutorial = false;

			// A stored name other than "empty" skips the form entirely, because
			// verifyRegistrationServer ends by finishing this activity.
			if(!usr.getName().equals("empty")) {
				verifyRegistrationServer(usr);
			}

			envio.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					sendCode(v);
				}
			});

			confirm.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					confirm(v);
				}
			});

			politica.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(),PoliticaPrivacidade.class);
					startActivity(intent);
				}
			});

			termos.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(),TermosDeUso.class);
					startActivity(intent);
				}
			});

			// Recomputes the label on every keystroke, so the "?" checks in validate and sendCode
			// always see the current code.
			input_country.addTextChangedListener(new TextWatcher()
			{
				@Override public void onTextChanged(CharSequence s, int start,int before, int count)
				{
					sigla.setText(getCountryIdFromCode(s.toString()));
				}

				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				@Override public void afterTextChanged(Editable s) { }
			});

			input_country.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					sigla.setText(getCountryIdFromCode(input_country.getText().toString()));
				}
			});
		}
		/**
		 * Clears old errors, then runs every check instead of stopping at the first, so all
		 * failing fields are marked at once. An empty NumberValidator message means the number is
		 * valid. Example: code "55" with "(11) 9876-543" strips to "119876543", which has 9
		 * digits, so the size error is set.
		 */
		public boolean validate(String nome, String number){
			boolean valid = true;
			input_nome.setError(null);
			input_phone.setError(null);
			input_country.setError(null);

			// Strips the "-", " ", "(" and ")" that PhoneNumberFormattingTextWatcher inserts, so "99
			// 1234-5678" is checked as "9912345678".
			if (number.contains("-")){
				number = number.replace("-","");
			}
			if (number.contains(" ")){
				number = number.replace(" ","");
			}
			number = number.replace("(","").replace(")","");

			String res = validator.validatePhoneNumber(this, number);

			if (input_country.getText().toString().equals("55") && number.length() < 10){
				input_phone.setError(getString(R.string.phone_number_invalid_size));
				valid = false;
			}

			// When both the size rule and NumberValidator fail, the validator's message replaces
			// the size message on the phone field.
			if (!res.isEmpty()){
				input_phone.setError(res);
				valid = false;
			}

			if(sigla.getText().toString().equals("?")){
				input_country.setError(getString(R.string.country_required));
				valid = false;
			}

			if (nome == null || nome.isEmpty()){
				input_nome.setError(getString(R.string.name_required));
				valid = false;
			}

			return valid;
		}
		/**
		 * Unlike validate, this skips the 10-digit rule for "55". The full "+code" form is stored
		 * in phone even when validation fails.
		 */
		public void sendCode(View v){
			nome = input_nome.getText().toString();
			phone = input_phone.getText().toString();

			input_nome.setError(null);
			input_phone.setError(null);
			input_country.setError(null);

			if (phone.contains("-")){
				phone = phone.replace("-","");
			}
			if (phone.contains(" ")){
				phone = phone.replace(" ","");
			}
			phone = phone.replace("(","").replace(")","");

			String res = validator.validatePhoneNumber(this, phone);
			phone = "+" + input_country.getText().toString() + phone;
			boolean invalid = false;

			if (!res.isEmpty()){
				input_phone.setError(res);
				invalid = true;
			}

			if (sigla.getText().toString().equals("?")){
				input_country.setError(getString(R.string.country_required));
				invalid = true;
			}

			if (nome == null || nome.isEmpty()){
				input_nome.setError(getString(R.string.name_required));
				invalid = true;
			}

			if(nome != null && !nome.isEmpty() && res.isEmpty() && !invalid){
				// One leading trunk zero after the country code is dropped, e.g. "55" and
				// "011987654321" give "+5511987654321".
				String prefix = "+" + input_country.getText().toString();
				if(phone.startsWith(prefix + "0")){
					phone = prefix + phone.substring(prefix.length() + 1);
				}
				// The toast follows the call directly; nothing here checks whether the code was
				// actually sent.
				validator.sendCode(phone, nome, getApplicationContext().getResources().getString(R.string.bemvindo));
				Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.cogido_enviado), Toast.LENGTH_LONG).show();
			}
		}
		/**
		 * The field values are read only to validate them. The user is saved with the phone left
		 * by the last sendCode call, and the name is read again from its field.
		 */
		public void confirm(View v){
			code = input_code.getText().toString().trim();
			String nomeV = input_nome.getText().toString();
			String phoneV = input_phone.getText().toString();
			
			if(!validate(nomeV,phoneV)) return;

			if(validator.verify(code)){
				Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.cogido_correto), Toast.LENGTH_LONG).show();
				bd = new DatabaseManager(getApplicationContext());
				nome = input_nome.getText().toString();

				User user = new User();
				user.setName(nome);
				user.setPhoneNumber(phone);
				bd.createUser(user);

				DataContext.showHelpActivity = true;

				// The Preferences row is built from the user's name, with keep-location set to 1.
				// It is stored before the database is closed.
				Preferences pref = new Preferences(user.getName(), getApplicationContext());
				pref.setKeepLocation(1);
				bd.createPrefs(pref);
				bd.close();

				// Must be set before verifyRegistrationServer, because startMainScreen inside it
				// reads this flag.
				tutorial = true;

				verifyRegistrationServer(user);
			}
			else
				Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.cogido_incorreto), Toast.LENGTH_LONG).show();
		}

	/**
	 * startMainScreen finishes this activity, so the two steps before it only start work and do
	 * not wait for it.
	 */
	private void verifyRegistrationServer(User user) {
		sendUserToServer(user);
		startGcmRegistrationService();
		startMainScreen();
	}

	private void sendUserToServer(User user) {
		// doRegister is given a Retrofit callback, so doInBackground returns as soon as the
		// request is issued. onPostExecute then runs the token sync a second time, whatever the
		// server answers.
		new AsyncTask<User, Void, Void>() {
			@Override
			protected Void doInBackground(User... params) {

				User user = params[0];
				UserModel userM = new UserModel();
				userM.setName(user.getName());
				userM.setPhoneNumber(user.getPhoneNumber());

				UserEndpoint.Register userClient = RestService.create().getRestAdapter().create(UserEndpoint.Register.class);

				userClient.doRegister(userM, new Callback<Void>() {
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(RegistrationForm.this);

					@Override
					public void success(Void aVoid, Response response) {
						// Only statuses 200 and 204 set the registered flag to true; other success
						// statuses leave it unchanged, while failure writes false.
						if (response.getStatus() == 200 || response.getStatus() == 204) {
							sharedPreferences.edit().putBoolean("imok.app.com.imok.GCM_USER_REGISTRETED", true).apply();
							Log.d("AA", "Registration OK");
						}
					}

					@Override
					public void failure(RetrofitError error) {
						sharedPreferences.edit().putBoolean("imok.app.com.imok.GCM_USER_REGISTRETED", false).apply();
						Log.d("AA", "Registration NOT OK");
					}
				});
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				startGcmRegistrationService();
			}
		}.execute(user);
	}

	@Override
		protected void onResume() {
			super.onResume();
			LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("imok.app.com.imok.registrationComplete"));
		}

		@Override
		protected void onPause() {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
			super.onPause();
		}

		private void startGcmRegistrationService() {
			OneSignalTokenHelper oneSignalTokenHelper = new OneSignalTokenHelper(getApplicationContext());
			oneSignalTokenHelper.checkOneSignalTokenAndSync();
		}

		/**
		 * finish() removes the form from the back stack, so Back from MainScreen does not return
		 * here.
		 */
		private void startMainScreen() {
			Intent intent = new Intent(getApplicationContext(), MainScreen.class);

			if(tutorial){
				intent.putExtra("first", true);
			}
			startActivity(intent);
			finish();
		}

		/**
		 * Compares the upper-cased SIM ISO country with the second comma-separated field of each
		 * CountryCodes entry and returns the first field of the first match. It returns "" when
		 * nothing matches.
		 */
		public String getCountryZipCode(){
			TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

			String CountryID = manager.getSimCountryIso().toUpperCase();

			String[] rl = this.getResources().getStringArray(R.array.CountryCodes);
			for (int i = 0; i < rl.length; i++) {
				String[] g = rl[i].split(",");
				if (g[1].trim().equals(CountryID.trim())) {
					return g[0];
				}
			}
			return "";
		}

		public String getCountryId(){

			TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

			String CountryID = manager.getSimCountryIso().toUpperCase();

			return CountryID;
		}

		/**
		 * Reverse of getCountryZipCode: compares trimmed calling codes and returns the upper-cased
		 * second field. It returns "?" when nothing matches, which includes the "" that an unknown
		 * SIM country gives.
		 */
		public String getCountryIdFromCode(String code){
			String[] rl = this.getResources().getStringArray(R.array.CountryCodes);
			for (int i = 0; i < rl.length; i++) {
				String[] g = rl[i].split(",");
				if (g[0].trim().equals(code.trim())) {
					return g[1].toUpperCase();
				}
			}
			return "?";
		}
}
