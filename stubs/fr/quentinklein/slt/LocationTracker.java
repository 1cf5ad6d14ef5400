// Stand-in for the "simple location tracker" library's LocationTracker (not served): listens to
// LocationManager on the providers the settings enable, reports each fix, and reports a timeout
// when no fix came in time. The caller must hold a location permission.
package fr.quentinklein.slt;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public abstract class LocationTracker {

    private final LocationManager locationManager;
    private final TrackerSettings settings;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean listening;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // A fix already queued by another provider when listening stopped is dropped.
            if (!listening) {
                return;
            }
            handler.removeCallbacks(timeout);
            onLocationFound(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            onTimeout();
        }
    };

    public LocationTracker(Context context, TrackerSettings settings) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.settings = settings;
    }

    public abstract void onLocationFound(Location location);

    public abstract void onTimeout();

    public void startListening() {
        if (listening) {
            return;
        }
        List<String> wanted = new ArrayList<>();
        if (settings.useGPS) {
            wanted.add(LocationManager.GPS_PROVIDER);
        }
        if (settings.useNetwork) {
            wanted.add(LocationManager.NETWORK_PROVIDER);
        }
        if (settings.usePassive) {
            wanted.add(LocationManager.PASSIVE_PROVIDER);
        }
        List<String> present = locationManager.getAllProviders();
        listening = true;
        for (String provider : wanted) {
            if (present.contains(provider)) {
                locationManager.requestLocationUpdates(provider, settings.timeBetweenUpdates, 0,
                        listener, Looper.getMainLooper());
            }
        }
        handler.postDelayed(timeout, settings.timeout);
    }

    public void stopListening() {
        listening = false;
        handler.removeCallbacks(timeout);
        locationManager.removeUpdates(listener);
    }
}
