/*
 * Builds and grows map rectangles: computeBounds turns a center and a distance into corner points,
 * and expandBounds scales an existing box about its middle.
 */
package com.pridevo.unifi.utils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

public class MapBoundsUtils {

  public static LatLngBounds computeBounds(LatLng center, double radius) {
    // Headings -135 and 45 degrees run along the diagonals, so each corner lies radius meters from
    // center and the half-side is about radius divided by root two.
    LatLng southwest = SphericalUtil.computeOffset(center, radius, -135.0);
    LatLng northeast = SphericalUtil.computeOffset(center, radius, 45.0);

    return new LatLngBounds(southwest, northeast);
  }

  public static LatLngBounds expandBounds(LatLngBounds bounds, double expandFactor) {
    double latDiff = Math.abs(bounds.northeast.latitude - bounds.southwest.latitude);
    double lngDiff = Math.abs(bounds.northeast.longitude - bounds.southwest.longitude);

    // Each side moves out by half the added span; factor 1.5 on a 2 degree span adds 0.5 per side
    // for 3 degrees. A factor below 1 shrinks the box.
    double latExtraOffset = (expandFactor * latDiff - latDiff) / 2.0;
    double lngExtraOffset = (expandFactor * lngDiff - lngDiff) / 2.0;

    return new LatLngBounds(
      new LatLng(bounds.southwest.latitude - latExtraOffset, bounds.southwest.longitude - lngExtraOffset),
      new LatLng(bounds.northeast.latitude + latExtraOffset, bounds.northeast.longitude + lngExtraOffset));
  }
}
