// Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps), which needs
// Google Play services on the device: same package, names and signatures as the parts this app
// uses. It draws nothing; it keeps the markers, polylines, overlays and camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move: to a point and zoom, or to fit bounds with padding in pixels. */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
