// Stand-in for Google Maps' CircleOptions (a renderer, not served): a circle's radius (metres);
// nothing is drawn, so its place and colours are not kept.
package com.google.android.gms.maps.model;

public final class CircleOptions {

    private double radius;

    public CircleOptions center(LatLng center) {
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public double getRadius() {
        return radius;
    }
}
