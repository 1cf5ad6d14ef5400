/*
 * Shows one stored message: it loads the message by the id passed in the Intent, fills in the
 * sender, text and send date, and places it on a map with a colored marker. The `message` field is
 * loaded first in `onCreate` and is then read by `initMap` and by the route button. `mMap` is
 * filled in later, through the asynchronous map callback. The route button looks up the device's
 * position through `DataContext.imokController`, retrying several times, and opens a directions
 * link from there to the message. The map is hidden when the message has no coordinates or is a
 * request-situation message.
 */
package imok.app.com.imok;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;

public class MessageDetail extends FragmentActivity {

    /**
     * Null until the map callback in `setUpMapIfNeeded` delivers the map.
     */
    private GoogleMap mMap;
    /**
     * Kept so that a later `initMap` call can remove the old marker before adding a new one.
     */
    private Marker mMarker;
    private Button button;
    private Button close;
    private Message message;
    private TextView txtFrom;
    private TextView txtMessage;
    private TextView txtSendDate;
    private TextView txtTitle;
    Context ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_detail);

        this.txtFrom = (TextView) findViewById(R.id.txt_from);
        this.txtMessage = (TextView) findViewById(R.id.txt_menssage);
        this.txtSendDate = (TextView) findViewById(R.id.txt_send_date);
        this.txtTitle = (TextView) findViewById(R.id.title_message);
        this.button = (Button) findViewById(R.id.traceroute);
        this.close = (Button) findViewById(R.id.close);

        // Falls back to id 1 when the Intent carries no "message_id" extra.
        int id = getIntent().getIntExtra("message_id", 1);
        DatabaseManager bd = new DatabaseManager(getApplicationContext());
        message = bd.getMessage(id);
        // The database is only needed for this single read; everything afterwards uses the
        // `message` field.
        bd.close();

        // An empty display name shows just the number; otherwise the text reads "name - number".
        String from = (message.getFromName().isEmpty() ? message.getFrom() : message.getFromName() + " - " + message.getFrom());

        this.txtFrom.setText(from);
        this.txtMessage.setText(this.message.getText());

        // Day-first order with a 24-hour clock, always including seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        this.txtSendDate.setText(sdf.format(message.getDate()));

        // The title row shows only for request-situation messages, the same case in which
        // `initMap` hides the map.
        this.txtTitle.setVisibility(message.isRequestSituation() ? View.VISIBLE : View.GONE);


        // Must run after `message` is loaded, because `initMap` reads it to decide whether to show
        // or hide the map.
        setUpMapIfNeeded();

        ctx = getApplicationContext();

        this.close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        this.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up to ten tries with the current fix. On the tenth (tries == 9), history switches on
                // and tries goes back to 0 for a second round. If that round also ends without a fix,
                // the last known location is tried, first with false, then with true.
                int tries = 0;
                boolean history = false;
                double[] loc = null;
                // Tracing the counter: each failed pass raises `tries` through `tries++ < 10`.
                // When `tries` is 9 in the first round, it resets to 0, so the second round makes
                // its current-location calls with history on. If the last-location lookups at the
                // second round's ninth pass still fail, one more current-location call runs with
                // `tries` at 10, and then the loop ends.
                do {
                    loc = DataContext.imokController.getCurrentLocation(history);//pegar a localização atual
                    //se não tiver a ultima localização
                    if ((loc == null || loc[0] == 0 || loc[1] == 0) && history == false && tries == 9) {
                        history = true;
                        tries = 0;
                    }
                    //tentar trazer ela do android system
                    if ((loc == null || loc[0] == 0 || loc[1] == 0) && history == true && tries == 9) {
                        loc = DataContext.imokController.getLastLocation(false);
                        if (loc == null || loc[0] == 0 || loc[1] == 0) {
                            loc = DataContext.imokController.getLastLocation(true);
                        }
                    }
                } while ((loc == null || loc[0] == 0 || loc[1] == 0) && tries++ < 10);
                // The route opens only with a non-zero fix; anything else shows the
                // incorrect-location toast.
                if (loc != null && loc[0] != 0 && loc[1] != 0) {


                // saddr is the device's position and daddr is the message's position. ACTION_VIEW
                // lets whichever app handles the link open the route.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?saddr=" + loc[0] + "," + loc[1] + "&daddr=" + message.getLatitude() + "," + message.getLongitude()));
                startActivity(intent);
                }
                else
                    Toast.makeText(ctx.getApplicationContext(), ctx.getResources().getString(R.string.localizacao_atual_incorreta), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    /**
     * On the first call `mMap` is null, so the map is requested asynchronously and `initMap` runs
     * in the callback once it arrives. Later calls reuse the stored map directly.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap map) {
                            mMap = map;
                            initMap();
                        }
                    });
        } else {
            initMap();
        }
    }

    public void initMap() {
        // The map fragment is hidden when there is no message, when either coordinate is exactly
        // 0, or when the message is a request situation. In every other case the map is set up
        // around the message.
        if (this.message == null || this.message.getLatitude() == 0 || this.message.getLongitude() == 0 || this.message.isRequestSituation()) {
            FragmentTransaction tra = getSupportFragmentManager().beginTransaction();
            tra.hide(getSupportFragmentManager().findFragmentById(R.id.map));
            tra.commit();
        } else {
            this.mMap.setTrafficEnabled(false);
            mMap.setBuildingsEnabled(true);
            LatLng messagePosition = new LatLng(message.getLatitude(), message.getLongitude());
            // Zoom level 15 centers closely on the message position, with an animated move rather
            // than a jump.
            this.mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(messagePosition, 15));

            MarkerOptions markerOptions = new MarkerOptions().position(
                    new LatLng(message.getLatitude(), message.getLongitude()))
                    .draggable(true)
                    .alpha(0.9f)
                    .visible(true);

            // Removing the previous marker keeps repeated `initMap` calls from stacking markers on
            // the map.
            if (this.mMarker != null) {
                this.mMarker.remove();
            }

            // Alert level 3 gets a red marker; every other level gets a green one.
            if (message.getAlertLevel() == 3) {
                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
            } else {
                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
            }

            this.mMarker = this.mMap.addMarker(markerOptions);

            this.mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    marker.showInfoWindow();
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));

                    // Returning true consumes the click, so only the info window and the camera
                    // move above take effect, not the map's default marker handling.
                    return true;
                }
            });
        }
    }
}
