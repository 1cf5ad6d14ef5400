/*
 * Builds a list of useful phone numbers as a fragment and logs an analytics screen view on each
 * resume. The network country code picks the source: for Brazil the names and numbers come from a
 * JSON array in a raw resource, read whole by readRawJsonFile, and otherwise three entries come
 * from string resources. addNumbers inflates one expandable row per entry into the container. Each
 * row's call button goes through call, which dials directly only when the call permission is
 * already granted.
 */
package imok.app.com.imok;

import android.Manifest;
import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsefulPhones extends Fragment
{
    /**
     * The row container that addNumbers sets, not the fragment's root view.
     */
    private LinearLayout view;
    private Tracker mTracker;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


		View view = inflater.inflate(R.layout.usefulphones, container, false);
        // Assumes the hosting application is an AnalyticsApplication; onResume sends through this
        // tracker.
        mTracker = ((AnalyticsApplication) getActivity().getApplication()).getDefaultTracker();

        String[] numbers, names;
        final TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		// Country of the registered mobile network as an ISO code; without a network it can be
		// empty, which falls to the string-resource branch.
		String countryCode = tm.getNetworkCountryIso();

        if(countryCode.equalsIgnoreCase("br")) {
        	// Both start as null, so if reading or parsing fails before the arrays are made,
        	// addNumbers gets null and adds no rows.
        	names = numbers = null;	
        	try {
	            String readJsonFile = readRawJsonFile(getContext());
	            // Each element must be an object with string fields name and tel; a missing field
	            // throws and ends the loop, leaving the later slots null.
	            JSONArray ja = new JSONArray(readJsonFile);
	            names = new String[ja.length()];
	            numbers = new String[ja.length()];
	            for (int i = 0; i < ja.length(); i++) {
	                JSONObject jo = ja.getJSONObject(i);
	                names[i] = jo.getString("name");
	                numbers[i] = jo.getString("tel");
	            }
        	} catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            names = new String[] {
                    getActivity().getString(R.string.teluteis_cops),
                    getActivity().getString(R.string.teluteis_fire),
                    getActivity().getString(R.string.teluteis_samu)
            };

            numbers = new String[] {
                    getActivity().getString(R.string.teluteis_cops_n),
                    getActivity().getString(R.string.teluteis_fire_n),
                    getActivity().getString(R.string.teluteis_samu_n)
            };
        }
        addNumbers(names, numbers, view, inflater);
        return view;
    }

    /**
     * Fills the container in array order; numbers must be at least as long as names, because row i
     * reads numbers[i].
     */
    private void addNumbers(String[] names, final String[] numbers, View view, LayoutInflater inflater){
    	this.view = (LinearLayout)view.findViewById(R.id.container);
		if(names == null) return;
		for (int i = 0; i < names.length; i++) {
			// Inflated with no parent, so the row XML's root layout params are not applied and
			// addView supplies default ones.
			final LinearLayout inflate = (LinearLayout)inflater.inflate(R.layout.listphones,null);

			//Changelayout motion
			LayoutTransition layoutTransition = new LayoutTransition();
            // disableTransitionType exists only from API 16, so older devices get no row
            // transition at all; on newer ones hiding a child is not animated while showing one
            // still is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                layoutTransition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
                layoutTransition.disableTransitionType(LayoutTransition.DISAPPEARING);
                inflate.setLayoutTransition(layoutTransition);
            }

			LinearLayout layoutclick = (LinearLayout) inflate.findViewById(R.id.click);
			TextView name = (TextView) inflate.findViewById(R.id.nome);
			Button callbutton = (Button) inflate.findViewById(R.id.call);
			
			name.setText(names[i]);
			((TextView) inflate.findViewById(R.id.number)).setText(numbers[i]);
			// Final copy of the loop index, so each listener dials its own row's number.
			final int botao = i;
			
			callbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					call(numbers[botao]);
				}
			});
			layoutclick.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the row swaps which of the two parts, hide or hide2, is shown; hide
					// counts as closed while it is GONE.
					if(inflate.findViewById(R.id.hide).getVisibility() == View.GONE)
					{
						inflate.findViewById(R.id.hide).setVisibility(View.VISIBLE);
						inflate.findViewById(R.id.hide2).setVisibility(View.GONE);
					}
					else
					{
						inflate.findViewById(R.id.hide).setVisibility(View.GONE);
						inflate.findViewById(R.id.hide2).setVisibility(View.VISIBLE);
					}
						
				}
			});

			this.view.addView(inflate);
		}
    }

    /**
     * Without the CALL_PHONE permission it only asks for it, with request code 2, and places no
     * call for this tap. NEW_TASK is set because the call starts from the application context
     * rather than an activity.
     */
    public void call(String number) {
		  int permissionCheck = ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(),
		          Manifest.permission.CALL_PHONE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + number));
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().getApplicationContext().startActivity(callIntent);
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 2);
        }

	}

    @Override
    public void onResume() {
        super.onResume();

        mTracker.setScreenName("Image~Tela uteis");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    
    private String readRawJsonFile(Context context) {
		
		// Decodes the raw resource as UTF-8 in 1024-char chunks into one string; if reading fails
		// partway, the text read so far is returned and the JSON parse in onCreateView reports the
		// error.
		InputStream inputStream = context.getResources().openRawResource(R.raw.uteis_brasil);
	    Writer writer = new StringWriter();
	    char[] buffer = new char[1024];
	    try {
	        Reader reader = new BufferedReader(
	                new InputStreamReader(inputStream, "UTF-8"));
	        int n;
	        while ((n = reader.read(buffer)) != -1) {
	            writer.write(buffer, 0, n);
	        }
	        inputStream.close();
	    } catch(Exception e) 
	    {
	    	e.printStackTrace();
	    }

	    return writer.toString();
	}
    
}
