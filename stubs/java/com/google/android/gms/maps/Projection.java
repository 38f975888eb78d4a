// Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps), which needs
// Google Play services on the device: same package, names and signatures as the parts this app
// uses. It draws nothing; it keeps the markers, polylines, overlays and camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final VisibleRegion visibleRegion;

    Projection(VisibleRegion visibleRegion) {
        this.visibleRegion = visibleRegion;
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
