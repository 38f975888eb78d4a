/*
 * Keeps a registered flag and the device id a registration was made with, in the private
 * ds_registration preferences. The singleton reads and writes the flag through the preferences it
 * fetched once. The static methods fetch the same file again through the application context, so
 * they work without an instance. A registration counts as valid only while the stored id equals
 * the current ANDROID_ID.
 */
package app.core.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/**
 * Whether this device is registered with the DS service, and the device id it registered with.
 * A registration is valid only while that id is still the device's id.
 */
public class DsRegistrationStore {
    private static final String PREFS = "ds_registration";
    private static final String KEY_REGISTERED = "dsRegistered";
    private static final String KEY_DEVICE_ID = "dsDeviceId";

    private static DsRegistrationStore instance;
    private final SharedPreferences prefs;

    private DsRegistrationStore(Context context) {
        prefs = prefs(context);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized DsRegistrationStore getInstance(Context context) {
        if (instance == null) {
            instance = new DsRegistrationStore(context);
        }
        return instance;
    }

    public boolean isDsRegistered() {
        return prefs.getBoolean(KEY_REGISTERED, false);
    }

    public void setDsRegistered(boolean registered) {
        // apply changes the in-memory value at once and writes to disk later, so a read right
        // after already sees the new flag.
        prefs.edit().putBoolean(KEY_REGISTERED, registered).apply();
    }

    public static boolean isValidDeviceId(Context context) {
        String stored = prefs(context).getString(KEY_DEVICE_ID, null);
        String current = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing stored id gives false. Otherwise the stored string must equal ANDROID_ID
        // exactly.
        return stored != null && stored.equals(current);
    }

    public static void setPrefDeviceId(Context context, String deviceId) {
        prefs(context).edit().putString(KEY_DEVICE_ID, deviceId).apply();
    }
}
