// Stand-in for Google Maps' BitmapDescriptorFactory (a renderer, not served): marker images by hue
// or by drawable resource.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    // Hues in degrees on the colour wheel.
    public static final float HUE_RED = 0f;
    public static final float HUE_GREEN = 120f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor("defaultMarker hue " + hue);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor("resource 0x" + Integer.toHexString(resourceId));
    }
}
