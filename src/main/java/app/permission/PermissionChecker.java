package app.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Answers whether the app holds the runtime permissions the SDK needs (location, for Wi-Fi scan
 * results and positions).
 */
public class PermissionChecker {
    private static PermissionChecker instance;
    private final Context context;

    private PermissionChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PermissionChecker getInstance(Context context) {
        if (instance == null)
            instance = new PermissionChecker(context);
        return instance;
    }

    /** Fine or coarse location is granted. */
    public boolean hasLocationPermission() {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
