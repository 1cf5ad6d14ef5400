// Stand-in for Google Maps' CameraUpdate (a renderer, not served): nothing is drawn, so a camera
// move carries nothing.
package com.google.android.gms.maps;

public final class CameraUpdate {
}
