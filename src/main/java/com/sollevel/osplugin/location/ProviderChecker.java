package com.sollevel.osplugin.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.sollevel.osplugin.location.geo.GeoHash;

/**
 * Checks the device's location providers.
 */
public class ProviderChecker
{
    private ProviderChecker()
    {
    }

    /** GPS or network location is switched on. */
    public static boolean isAnyProviderEnabled(Context context)
    {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * The location lies within vicinity metres of the centre of the geohash's cell. A hash whose
     * cell is so coarse that its centre may be more than maxCellError metres from a point inside
     * it cannot place anyone, and gives false; so do a missing location or hash.
     */
    public static boolean isWithinVicinity(Location location, String geoHash, double vicinity, double maxCellError)
    {
        double[] cell = GeoHash.decodeBounds(geoHash);
        if (location == null || cell == null)
            return false;
        double centreLat = (cell[0] + cell[1]) / 2;
        double centreLon = (cell[2] + cell[3]) / 2;
        float[] error = new float[1];
        Location.distanceBetween(centreLat, centreLon, cell[1], cell[3], error);
        if (error[0] > maxCellError)
            return false;
        float[] distance = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), centreLat, centreLon, distance);
        return distance[0] <= vicinity;
    }
}
