/*
 * Reads a string array resource as latitude, longitude pairs and stores each pair as a SafePlace
 * with issafe set to 0.
 */
package imok.app.com.imok;

import android.content.Context;

import java.util.ArrayList;

public class DangerousPlaces {

	private ArrayList<SafePlace> dangerousPlaces = new ArrayList<SafePlace>();

	public DangerousPlaces(Context ctx) {
		
		String[] latlon = ctx.getResources().getStringArray(
				R.array.dangerous_places_array);
		
		SafePlace p;
		for (int i = 0; i < latlon.length; i++) {
			p = new SafePlace();
			p.setLatitude(latlon[i]);
			// Advances to the pair's longitude; an odd-length array reads past its end here.
			i++;
			p.setLongitude(latlon[i]);
			p.setIssafe(0);
			dangerousPlaces.add(p);
		}
	}

	public ArrayList<SafePlace> getDangerousPlaces() {
		return dangerousPlaces;
	}

}
