// Stand-in for Google Maps' OnMapReadyCallback (a renderer, not served): told when the map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
