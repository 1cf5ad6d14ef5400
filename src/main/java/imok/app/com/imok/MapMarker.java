/*
 * Holds a map marker and a circle around the same point. They start in the safe style, and
 * enableDanger switches both to the danger style. setPosition moves the marker and circle
 * together, and the two getters hand their options to whoever draws the map.
 */
package imok.app.com.imok;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapMarker {
	/**
	 * ARGB colors with alpha 0x44, so both the fill and the outline are mostly transparent.
	 */
	private final int circleColor = 0x44BED734;
	private final int badColor = 0x44EC5D50;
	private MarkerOptions options;
	private CircleOptions circle;

	public MapMarker() {
		options = new MarkerOptions();	
		circle = new CircleOptions();
		BitmapDescriptor mark = BitmapDescriptorFactory.fromResource(R.drawable.safe_marker);

		options.anchor(0.5f, 0.5f).icon(mark).draggable(false);
		// The default circle radius is 100 meters; setRadius replaces it, and enableDanger sets it
		// back to 100.
		circle.radius(100).fillColor(circleColor).strokeColor(circleColor);
	}

	public void setPosition(LatLng pos) {
		options.position(pos);
		circle.center(pos);		
	}

	public void enableDanger() {
		BitmapDescriptor mark = BitmapDescriptorFactory.fromResource(R.drawable.dangerplace);

		options.anchor(0.5f, 0.5f).icon(mark).draggable(false);
		circle.radius(100).fillColor(badColor).strokeColor(badColor);
	}

	/**
	 * The id is kept as the marker title, e.g. 42 becomes "42".
	 */
	public void setId(long id) {
		String idString = Long.toString(id);
		options.title(idString);
		
	}

	public MarkerOptions getMarkerOptions() {
		return options;
	}

	public CircleOptions getCircleOptions() {
		return circle;
	}

	public void setRadius(int radius) {
		circle.radius(radius);
	}
}
