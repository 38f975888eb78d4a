package app.connectivity.profile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.Set;

/**
 * Settings the SDK keeps on the device between runs, in its own SharedPreferences file.
 */
public class AppSettings {

  private static final String PREFS = "om_app_settings";
  private static final String KEY_SUFFIX = "cert_suffix";
  private static final String KEY_EXCLUSIVES = "exclusives";
  private static final String KEY_ACTIVATED_STATE = "app_activated_state";
  private static final String KEY_PREFERENCE_PROFILE = "active_preference_profile_id";

  private static AppSettings instance;
  private final Context context;
  private final SharedPreferences prefs;

  private AppSettings(Context context) {
    this.context = context.getApplicationContext();
    prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  public static synchronized AppSettings getInstance(Context context) {
    if (instance == null || instance.context != context.getApplicationContext()) {
      instance = new AppSettings(context);
    }
    return instance;
  }

  /** The next number of a counter kept for unique names: 1, 2, 3, ... across runs. */
  public synchronized long getSuffix() {
    long next = prefs.getLong(KEY_SUFFIX, 0) + 1;
    prefs.edit().putLong(KEY_SUFFIX, next).commit();
    return next;
  }

  /** True when the SSID is in the stored exclusives set, ignoring case. */
  public boolean foundInExclusivesPrefEx(String ssid) {
    Set<String> exclusives = prefs.getStringSet(KEY_EXCLUSIVES, Collections.<String>emptySet());
    for (String entry : exclusives) {
      if (entry.equalsIgnoreCase(ssid)) {
        return true;
      }
    }
    return false;
  }

  /** 0 until the app has been activated by a provision. */
  public int getAppActivatedState() {
    return prefs.getInt(KEY_ACTIVATED_STATE, 0);
  }

  public String getActivePreferenceProfileIdID() {
    return prefs.getString(KEY_PREFERENCE_PROFILE, null);
  }

  public void setActivePreferenceProfileIdID(String id) {
    prefs.edit().putString(KEY_PREFERENCE_PROFILE, id).commit();
  }

  /** The stored number of the last connection log transaction (0 at first). */
  public int getConnectionLogCounter() {
    return prefs.getInt("connection_log_counter", 0);
  }

  /** Stores the number of the connection log transaction just started. */
  public void addConnectionLogCounter(int counter) {
    prefs.edit().putInt("connection_log_counter", counter).commit();
  }

  public int getNetworkLogCounter() {
    return prefs.getInt("network_log_counter", 0);
  }

  public void addNetworkLogCounter(int counter) {
    prefs.edit().putInt("network_log_counter", counter).commit();
  }

  public int getActivationLogCounter() {
    return prefs.getInt("activation_log_counter", 0);
  }

  public void addActivationLogCounter(int counter) {
    prefs.edit().putInt("activation_log_counter", counter).commit();
  }

  /** Elapsed-realtime moment at which the Wi-Fi session limit ends; 0 when none is set. */
  public long getSessionLimitTimeout() {
    return prefs.getLong("session_limit_timeout", 0);
  }

  public void setSessionLimitTimeout(long timeout) {
    prefs.edit().putLong("session_limit_timeout", timeout).commit();
  }
}
