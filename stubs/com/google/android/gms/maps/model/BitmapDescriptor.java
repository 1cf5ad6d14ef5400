// Stand-in for Google Maps' BitmapDescriptor (a renderer, not served): names a marker's image.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final String description;

    BitmapDescriptor(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
