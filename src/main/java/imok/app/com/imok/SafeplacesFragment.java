/*
 * Shows a Google map of stored places, lets the user add "safe" places by tapping the map and lets
 * the user delete any place by tapping its marker. onCreateView inflates the layout and, once the
 * map is ready, wires the add button and calls initMap, which centers the camera on the last known
 * fix, installs the map listeners and draws every stored place from DatabaseManager. Adding takes
 * two steps: the add button sets readyToAdd, then the next map tap opens a range picker whose OK
 * saves the place and clears the flag. The `first` flag, set when no safe place is stored, makes
 * the add button show a battery warning before it arms. The alarm methods schedule
 * SafePlaceService and toggle DataContext.locating.
 */
package imok.app.com.imok;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import imok.app.com.imok.services.SafePlaceService;

import java.util.ArrayList;

public class SafeplacesFragment extends Fragment {
    /**
     * Assigned only inside the onMapReady callback, so initMap, populateMap and the dialogs that
     * draw markers depend on that callback having run.
     */
    private GoogleMap map;
    private LocationManager locationManager;
    private DatabaseManager bd;
    /**
     * The button label also shows the adding state: "adding" while armed, "new place" after a save
     * or a cancel.
     */
    private TextView add;
    /**
     * Armed by the add button or the battery dialog's OK, and cleared only by the range dialog's
     * OK; map taps do nothing while it is false.
     */
    private boolean readyToAdd;
    /**
     * Set by populateMap when no safe place exists and cleared after the first place is saved.
     */
    private boolean first;
    /**
     * Kept so unregisterAlarmManager can cancel the same PendingIntent this fragment scheduled.
     */
    PendingIntent pintent;
    AlarmManager alarm;
    private Tracker mTracker;
    /**
     * Kept across onCreateView calls so a view inflated earlier can be reused.
     */
    View rootView;
    // Secs * Mils
    private final int REPEAT_TIME = (60 * 5) * 1000;

    public SafeplacesFragment() {

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // A cached rootView may still be attached to an earlier container; it is detached first so
        // the view never has two parents.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        // On InflateException, rootView keeps the earlier view and the lookups below run against
        // it.
        try {
            rootView = inflater.inflate(
                    R.layout.fragment_safeplaces,
                    container,
                    false);
        } catch (InflateException e) {
            /* map is already there, just return view as it is */
            map.clear();
        }
        // Requires the app's Application class to be AnalyticsApplication, or this cast throws
        // ClassCastException.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();

        add = (TextView) rootView.findViewById(R.id.textView10);
        mTracker = application.getDefaultTracker();
        // Both flags are reset on every view creation; `first` is recomputed by populateMap once
        // the map is ready.
        readyToAdd = false;
        first = false;

        SupportMapFragment fmp = (SupportMapFragment) this.getChildFragmentManager().findFragmentById(R.id.map);
        // The add listener is attached only when the map is ready, so taps on the button before
        // that do nothing.
        fmp.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The permission request is made only when none of fine location, coarse
                        // location or SEND_SMS is granted; if any one of them is granted the add
                        // flow continues. The result goes to the host activity with request code
                        // 110.
                        if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat
                                .checkSelfPermission(getActivity().getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                            String[] permissions = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.SEND_SMS};
                            ActivityCompat.requestPermissions(getActivity(), permissions, 110);
                        } else {
                            enableGpsDialog();
                            bd = new DatabaseManager(getActivity().getApplicationContext());
                            // Only rows with issafe == 1 count here; the dangerous places seeded
                            // into the same table do not.
                            ArrayList<SafePlace> places = (ArrayList<SafePlace>) bd.getAllplaces();
                            bd.close();
                            boolean hasSafePlace = false;
                            for (int i = 0; i < places.size(); i++) {
                                if (places.get(i).getIssafe() == 1) {
                                    hasSafePlace = true;
                                }
                            }
                            SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences("assinatura", Context.MODE_PRIVATE);
                            boolean payed = sp.getBoolean("payed", false);
                            // With at least one safe place stored and "payed" unset in the
                            // "assinatura" prefs, the button opens the billing popup when the host
                            // is MainScreen and arms nothing. For example, one saved safe place
                            // plus no purchase gives the popup, while no saved safe place always
                            // reaches the arming branch.
                            if (hasSafePlace && !payed) {
                                FragmentActivity a = getActivity();
                                if (a instanceof MainScreen) {
                                    ((MainScreen) a).showBillingPopup(view);
                                }
                            } else {
                                // When no safe place exists yet, arming waits for the battery
                                // dialog's OK; otherwise it arms at once. The toast is shown in
                                // both cases.
                                if (first) {
                                    showBatteryDialog();
                                } else {
                                    readyToAdd = true;
                                    add.setText(R.string.adding);
                                }

                                Toast.makeText(getActivity().getApplicationContext(), getActivity().getApplicationContext().getResources().getString(R.string.safe_places_alert), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                // Assigned before initMap because initMap and populateMap dereference the field.
                map = mMap;
                initMap();
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w("SF", "Destroy HA");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends a screen-view hit on every resume, not only on first display.
        mTracker.setScreenName("Image~" + "Tela Safe Places");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        Log.w("SF", "RESUMED");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.w("SF", "Destroy View");
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * When neither location permission is granted, this requests them and returns without
     * listeners or markers, so the map stays empty until initMap runs again. Otherwise an empty
     * Criteria with enabledOnly true picks any enabled provider; a null provider or a null last
     * fix skips only the camera move, and listeners and markers are still installed.
     */
    public void initMap() {
        if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.SEND_SMS};
            ActivityCompat.requestPermissions(getActivity(), permissions, 110);
        } else {
            // Get LocationManager object from System Service LOCATION_SERVICE
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // Create a criteria object to retrieve provider
            Criteria criteria = new Criteria();
            // Get the name of the best provider
            String provider = locationManager.getBestProvider(criteria, true);
            // Get Current Location
            Location myLocation = null;
            if (provider != null) {
                myLocation = locationManager.getLastKnownLocation(provider);
            }
            if (myLocation != null) {
                double latitude = myLocation.getLatitude();
                double longitude = myLocation.getLongitude();
                // Create a LatLng object for the current location
                LatLng latLng = new LatLng(latitude, longitude);
                // The my-location layer is enabled only when a last known fix exists.
                map.setMyLocationEnabled(true);
                // Show the current location in Google Map
                map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                // Zoom in the Google Map
                map.animateCamera(CameraUpdateFactory.zoomTo(15));
            }
            setMapListeners(map);
            populateMap();
        }
    }

    /**
     * Map taps open the range picker only while armed; every marker tap, safe or dangerous, opens
     * the delete dialog.
     */
    public void setMapListeners(GoogleMap map) {
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (readyToAdd) {
                    showRangeDialog(latLng);
                }
            }
        });

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                showDeleteDialog(marker);
                // Returning true consumes the tap, so the map's default marker behaviour does not
                // run after the dialog opens.
                return true;
            }
        });
    }

    /**
     * Each row becomes one marker and one circle: safe rows use their stored range, and other rows
     * are drawn with enableDanger and a fixed radius of 300. Coordinates are stored as strings and
     * parsed with Double.valueOf, so a non-numeric value throws NumberFormatException. The id set
     * on each MapMarker matters because showDeleteDialog parses the marker title as a row id.
     */
    public void populateMap() {
        bd = new DatabaseManager(getActivity().getApplicationContext());
        ArrayList<SafePlace> sf = (ArrayList<SafePlace>) bd.getAllplaces();
        int safe = 0;
        for (int i = 0; i < sf.size(); i++) {
            SafePlace place = sf.get(i);
            if (place.getIssafe() == 1) {
                LatLng pos = new LatLng(Double.valueOf(place.getLatitude()), Double.valueOf(place.getLongitude()));
                MapMarker m = new MapMarker();
                m.setPosition(pos);
                m.setRadius(place.getRange());
                safe++;
                m.setId(place.getId());
                Log.w("SF", "Adding:" + place.getId());
                map.addMarker(m.getMarkerOptions());
                map.addCircle(m.getCircleOptions());
            } else {
                LatLng pos = new LatLng(Double.valueOf(place.getLatitude()), Double.valueOf(place.getLongitude()));
                MapMarker m = new MapMarker();
                m.setPosition(pos);
                m.setId(place.getId());
                m.enableDanger();
                m.setRadius(300);
                map.addMarker(m.getMarkerOptions());
                map.addCircle(m.getCircleOptions());
            }
        }

        if (safe == 0) {
            first = true;
        }
        // An empty table is seeded with the dangerous places and drawn by a recursive call, which
        // opens its own DatabaseManager; once seeding adds rows, the second pass skips this
        // branch.
        if (sf.size() == 0) {
            bd.insertAllDangerousPlaces(getContext());
            populateMap();
        }
        bd.close();
    }

    /**
     * DataContext.locating gates scheduling, so repeated calls add no second alarm while it is
     * set. RTC_WAKEUP with the current time as the trigger fires the service immediately, then
     * every REPEAT_TIME (300000 ms), waking the device if needed.
     */
    public void registerAlarmManager() {
        if (!DataContext.locating) {
            Intent intent = new Intent(getActivity(), SafePlaceService.class);
            pintent = PendingIntent.getService(getActivity(), 0, intent, 0);
            DataContext.locating = true;
            // Start the service every 5 minutes
            alarm = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), REPEAT_TIME, pintent);
        }
    }

    /**
     * Cancels only an alarm and PendingIntent created by this instance; DataContext.locating is
     * cleared in every case, even when there was nothing to cancel.
     */
    public void unregisterAlarmManager() {
        try {
            if (alarm != null && pintent != null) {
                alarm.cancel(pintent);
                pintent.cancel();
                alarm = null;
                pintent = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.e("com.imok", e.getMessage());
        }
        DataContext.locating = false;
    }

    /**
     * OK arms adding exactly as the add button does; Cancel leaves readyToAdd false and the label
     * unchanged.
     */
    public void showBatteryDialog() {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.myDialog));
        builder.setMessage(R.string.battery_alert)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        readyToAdd = true;
                        add.setText(R.string.adding);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialog.cancel();

                    }
                });
        // Create the AlertDialog object and show it
        builder.create().show();
    }

    /**
     * The picker works on indices 0..11 and displays vals; OK maps the index back through vals, so
     * index 5 gives "100" and a range of 100.
     */
    public int showRangeDialog(LatLng latLng) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.myDialog));
        builder.setTitle(R.string.range);

        final NumberPicker picker = new NumberPicker(getActivity());
        final String[] vals = {"10", "20", "30", "40", "50", "100", "200", "300", "400", "500", "1000", "2000"};
        picker.setMaxValue(vals.length - 1);
        picker.setMinValue(0);
        picker.setDisplayedValues(vals);

        builder.setView(picker);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // readyToAdd is cleared here and only here, so one tap adds one place.
                int range = Integer.parseInt(vals[picker.getValue()]);
                readyToAdd = false;
                bd = new DatabaseManager(getActivity().getApplicationContext());
                SafePlace place = new SafePlace();
                place.setRange(range);
                place.setLatitude(String.valueOf(latLng.latitude));
                place.setLongitude(String.valueOf(latLng.longitude));
                place.setIssafe(1);
                // The new row id is used as the marker id, which lets this place be deleted
                // without redrawing the map.
                long id = bd.createSafeplace(place);
                bd.closeDB();
                MapMarker m = new MapMarker();
                m.setPosition(latLng);
                m.setRadius(range);
                m.setId(id);
                map.addMarker(m.getMarkerOptions());
                map.addCircle(m.getCircleOptions());
                add.setText(R.string.new_place);
                if (first) {
                    first = false;
                }
                // Marks locating as on without scheduling an alarm here.
                DataContext.locating = true;
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.cancel();
                // Resets the label only; readyToAdd stays true, so the next map tap opens the
                // picker again.
                add.setText(R.string.new_place);
            }
        });
        // Create the AlertDialog object and show it
        builder.create().show();
        // The value returned is always 0; the chosen range is handled inside the OK callback.
        return 0;
    }

    /**
     * OK deletes the row whose id is parsed from the marker title, clears locating when no rows
     * remain, then clears the map and redraws from the database. Deleting the last row leaves the
     * table empty, so populateMap seeds the dangerous places again.
     */
    public void showDeleteDialog(final Marker marker) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.myDialog));
        builder.setTitle(R.string.delete);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                bd = new DatabaseManager(getActivity().getApplicationContext());
                Log.w("SF", "Delete:" + marker.getTitle());
                bd.deleteSafeplace(Long.parseLong(marker.getTitle()));
                ArrayList<SafePlace> tmp = (ArrayList<SafePlace>) bd.getAllplaces();
                if (tmp.size() <= 0) {
                    DataContext.locating = false;
                }
                bd.closeDB();
                map.clear();
                populateMap();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.cancel();
            }
        });
        // Create the AlertDialog object and show it
        builder.create().show();
    }

    /**
     * Returns the list built by DangerousPlaces using this fragment's context.
     */
    private ArrayList<SafePlace> getDangerousPlaces() {
        ArrayList<SafePlace> ret = null;
        DangerousPlaces d = new DangerousPlaces(getContext());
        ret = d.getDangerousPlaces();
        return ret;
    }

    /**
     * With READ_PHONE_STATE granted, shows a dialog whose OK opens the system location settings
     * whenever the GPS or the network provider is off. Without that permission it requests
     * ACCESS_FINE_LOCATION with request code 1 and shows no dialog.
     */
    public void enableGpsDialog() {
        LocationManager manager = (LocationManager) getActivity().getSystemService( Context.LOCATION_SERVICE );
        int hasIdPermission = ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        if (hasIdPermission == PackageManager.PERMISSION_GRANTED) {
            // Both providers must be enabled; either one being off is enough to show the dialog.
            if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) || !manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                Resources res = getActivity().getApplicationContext().getResources();
                builder.setTitle(res.getString(R.string.localiza));
                builder.setMessage(res.getString(R.string.localiza_pf));
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent pp = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(pp);
                    }
                });
                Dialog alert = builder.create();
                alert.setCanceledOnTouchOutside(false);
                alert.show();
            }
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }


    }

    /**
     * Adds nothing to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
}
