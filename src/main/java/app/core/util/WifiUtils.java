package app.core.util;

/** Wi-Fi value conversions. */
public final class WifiUtils {
    private WifiUtils() {
    }

    /** Signal strength in percent: -100 dBm or weaker is 0, -50 dBm or stronger is 100, linear between. */
    public static int convertWifiDbmToPercentage(int dbm) {
        if (dbm <= -100) return 0;
        if (dbm >= -50) return 100;
        return 2 * (dbm + 100);
    }
}
