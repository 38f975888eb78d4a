package app.core.util;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.PowerManager;

/** Power state of the device and of this app. */
public final class PowerUtils {
    private PowerUtils() { }

    /** The screen is on and the device is ready for the user. */
    public static boolean isInteractive(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }

    /** The device is in Doze (idle) mode. */
    public static boolean isDozing(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isDeviceIdleMode();
    }

    /** Battery saver is on. */
    public static boolean isPowerSavingModeEnabled(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isPowerSaveMode();
    }

    /** The system holds this app in App Standby (inactive). */
    public static boolean isStandByMode(Context context) {
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        return usm != null && usm.isAppInactive(context.getPackageName());
    }
}
