/*
 * Callback that receives a new position as a LatLng.
 */
package com.pridevo.unifi.listener;

import com.google.android.gms.maps.model.LatLng;

public interface LocationListener2 {

    void onLocationChanged(LatLng latLng);
}
