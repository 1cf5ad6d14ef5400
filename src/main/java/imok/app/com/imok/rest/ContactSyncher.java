/*
 * Checks on a background thread which saved contacts are registered on the server. doInBackground
 * loads every Anjo from DatabaseManager and sends one HTTP GET per contact to the server base plus
 * "user/exists/" plus its phone number. A reply of "true" or "false" sets its iokay flag to 1 or 0
 * and saves the record. The database is opened at the start and closed after the loop.
 */
package imok.app.com.imok.rest;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import imok.app.com.imok.Anjo;
import imok.app.com.imok.DatabaseManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ContactSyncher extends AsyncTask<Void,Void,Void> {

    private Context ctx;
    private static String path = "user/exists/";
    private DatabaseManager bd;
    public ContactSyncher(Context ctx) {
        this.ctx = ctx;
    }



    @Override
    protected Void doInBackground(Void... values) {
        bd = new DatabaseManager(ctx);
        ArrayList<Anjo> anjos = (ArrayList<Anjo>) bd.getAllAnjos();
        for(Anjo a : anjos) {
            try {
                URL url = new URL(System.getProperty("imok.server", RestService.NEWSERVER) + path + a.getPhoneNumber());
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                String inputLine;
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder stb = new StringBuilder();
                // readLine strips line breaks, so a body of "true" plus a newline still compares
                // equal to "true" below.
                while ((inputLine = reader.readLine()) != null)
                    stb.append(inputLine);

                String res = stb.toString();

                in.close();
                reader.close();

                // Any other reply, including an empty one, leaves the stored flag unchanged.
                if (res.equals("true")) {
                    Log.d("iokay", "isiOKay");
                    a.setIokay(1);
                    bd.updateAnjo(a);
                }
                else if(res.equals("false")) {
                    Log.d("iokay", "notIOkay");
                    a.setIokay(0);
                    bd.updateAnjo(a);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        bd.closeDB();
        return null;
    }
}
