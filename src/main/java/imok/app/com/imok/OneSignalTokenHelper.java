/*
 * Waits for OneSignal to report its ids, then registers the OneSignal user id with the backend as
 * this device's push token. A background task reads the local user first and skips registration
 * while the user's name is "empty". The request sends the OS marker "A", the user's phone number
 * and the token. A 200 or 204 reply stores false under the GCM send flag and saves the token in
 * default shared preferences; a failure stores true under that flag.
 */
package imok.app.com.imok;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.onesignal.OneSignal;

import imok.app.com.imok.rest.RestService;
import imok.app.com.imok.rest.endpoints.UserEndpoint;
import imok.app.com.imok.rest.models.DeviceModel;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OneSignalTokenHelper {

    private Context context;

    public OneSignalTokenHelper(Context context) {
        this.context = context;
    }

    public void checkOneSignalTokenAndSync() {

        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                Log.d("debug", "User:" + userId);

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

                // The OneSignal `userId`, not the `registrationId`, is what gets sent as the
                // token.
                sendRegistrationToServer(userId);
            }
        });
    }


    private void sendRegistrationToServer(String token) {

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The database read runs off the main thread. The Retrofit call itself uses a callback, so
        // it completes later and separately from this task.
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {

                DatabaseManager bd = new DatabaseManager(context);
                User data = bd.getUser();
                bd.close();

                // No request is made while the stored user name is "empty".
                if (!data.getName().equals("empty")) {

                    final String token = params[0];

                    RestService service = RestService.create();
                    DeviceModel model = new DeviceModel();

                    model.setOperationalSystem("A");
                    model.setPhoneNumber(data.getPhoneNumber());
                    model.setUniqueValue(token);

                    service.getRestAdapter().create(UserEndpoint.Device.class).doRegister(model, new Callback<Void>() {
                        @Override
                        public void success(Void aVoid, Response response) {
                            // Other success statuses leave both preferences unchanged.
                            if (response.getStatus() == 200 || response.getStatus() == 204) {
                                sharedPreferences.edit().putBoolean("imok.app.com.imok.GCM_SEND_TOKEN_TO_SERVER", false).apply();
                                sharedPreferences.edit().putString("OneSignalToken", token).apply();
                                Log.d("AA", "ok");
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            sharedPreferences.edit().putBoolean("imok.app.com.imok.GCM_SEND_TOKEN_TO_SERVER", true).apply();
                            Log.d("AA", "badass");
                        }
                    });

                }


                return null;
            }
        }.execute(token);
    }


}
