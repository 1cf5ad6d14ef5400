package imok.app.com.imok.rest;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends one text message through the SMS gateway's REST API. The account, token and sender number
 * are settings of this app; the gateway's address is read when the message is sent, from the
 * system property imok.sms.gateway, so a run can point it at another host.
 */
public class TwiiloHelper extends AsyncTask<Void, Void, Integer> {

    private static final String ACCOUNT = "YOUR_SMS_GATEWAY_ACCOUNT";
    private static final String TOKEN = "YOUR_SMS_GATEWAY_TOKEN";
    private static final String FROM_NUMBER = "YOUR_SMS_GATEWAY_NUMBER";
    private static final String DEFAULT_GATEWAY = "https://api.twilio.com";

    private String phone;
    private String msg;

    public TwiiloHelper(String phone, String msg) {
        this.phone = phone;
        this.msg = msg;
    }

    /**
     * Returns the gateway's HTTP status, or -1 when the request could not be made.
     */
    @Override
    protected Integer doInBackground(Void... params) {
        String base = System.getProperty("imok.sms.gateway", DEFAULT_GATEWAY);
        HttpURLConnection connection = null;
        try {
            URL url = new URL(base + "/2010-04-01/Accounts/" + ACCOUNT + "/Messages.json");
            String body = "To=" + URLEncoder.encode(phone, "UTF-8")
                    + "&From=" + URLEncoder.encode(FROM_NUMBER, "UTF-8")
                    + "&Body=" + URLEncoder.encode(msg, "UTF-8");
            String auth = Base64.encodeToString((ACCOUNT + ":" + TOKEN).getBytes("UTF-8"), Base64.NO_WRAP);

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Basic " + auth);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();

            int code = connection.getResponseCode();
            Log.d("SMS", "Gateway answered " + code);
            return code;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
