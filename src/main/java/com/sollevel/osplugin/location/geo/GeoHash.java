/*
 * Converts between coordinates and geohash strings by repeated halving. Each bit, longitude first
 * and then alternating with latitude, says whether the value lies in the upper or lower half of
 * the current range, and every five bits make one character. Encoding narrows the ranges while
 * emitting characters, and decoding replays each character's bits to recover the final ranges.
 */
package com.sollevel.osplugin.location.geo;

/**
 * Geohash encoding and decoding (base-32, alternating longitude/latitude bits).
 */
public final class GeoHash
{
    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    private GeoHash()
    {
    }

    /** The geohash of the point with the given number of characters. */
    public static String getGeoHashString(double lat, double lon, int precision)
    {
        double[] latRange = {-90.0, 90.0};
        double[] lonRange = {-180.0, 180.0};
        StringBuilder hash = new StringBuilder(precision);
        boolean evenBit = true;
        int bit = 0;
        int ch = 0;
        // A precision of 0 yields an empty string.
        while (hash.length() < precision)
        {
            double[] range = evenBit ? lonRange : latRange;
            double value = evenBit ? lon : lat;
            double mid = (range[0] + range[1]) / 2;
            // A value exactly on the midpoint goes to the upper half, so longitude 0 gives a first
            // bit of 1.
            if (value >= mid)
            {
                ch = (ch << 1) | 1;
                range[0] = mid;
            }
            else
            {
                ch = ch << 1;
                range[1] = mid;
            }
            evenBit = !evenBit;
            if (++bit == 5)
            {
                hash.append(BASE32.charAt(ch));
                bit = 0;
                ch = 0;
            }
        }
        return hash.toString();
    }

    /**
     * The cell of a geohash as {minLat, maxLat, minLon, maxLon}; null for an empty or invalid
     * hash.
     */
    public static double[] decodeBounds(String geoHash)
    {
        if (geoHash == null || geoHash.isEmpty())
            return null;
        double[] latRange = {-90.0, 90.0};
        double[] lonRange = {-180.0, 180.0};
        boolean evenBit = true;
        for (char c : geoHash.toLowerCase().toCharArray())
        {
            int idx = BASE32.indexOf(c);
            if (idx < 0)
                return null;
            // Bits are read most significant first, matching the encoder's left shifts. For
            // example, '0' clears all five, leaving lon -180..-135 and lat -90..-45.
            for (int n = 4; n >= 0; n--)
            {
                double[] range = evenBit ? lonRange : latRange;
                double mid = (range[0] + range[1]) / 2;
                if (((idx >> n) & 1) == 1)
                    range[0] = mid;
                else
                    range[1] = mid;
                evenBit = !evenBit;
            }
        }
        return new double[] {latRange[0], latRange[1], lonRange[0], lonRange[1]};
    }
}
