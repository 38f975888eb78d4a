// Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps), which needs
// Google Play services on the device: same package, names and signatures as the parts this app
// uses. It draws nothing; it keeps the markers, polylines, overlays and camera.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
