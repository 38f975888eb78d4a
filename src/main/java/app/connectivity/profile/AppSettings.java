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

  /** The client (dialer) id the activation server assigned; "" until one is assigned. */
  public String getClientID() {
    return prefs.getString("client_id", "");
  }

  public static void setClientID(Context context, String clientId) {
    getInstance(context).prefs.edit().putString("client_id", clientId).commit();
  }

  /** The client id, or null while none has been assigned. */
  public String getValidClientId() {
    String id = getClientID();
    return id.length() > 0 ? id : null;
  }

  /** Activation state 3 is the suspended account. */
  public boolean isSuspended() {
    return getAppActivatedState() == 3;
  }

  /** The activation state the app had before it was suspended. */
  public int getPreSuspensionState() {
    return prefs.getInt("pre_suspension_state", 0);
  }

  public boolean isAccountSettingsEnabled() {
    return prefs.getBoolean("account_settings_enabled", false);
  }

  public void enableAccountSettings(boolean enable) {
    prefs.edit().putBoolean("account_settings_enabled", enable).commit();
  }

  /** Whether the user was already warned at this percentage of the mobile data cap. */
  public boolean getWarned(int percent) {
    return prefs.getBoolean("usage_warned_" + percent, false);
  }

  public void setWarned(int percent, boolean warned) {
    prefs.edit().putBoolean("usage_warned_" + percent, warned).commit();
  }

  /** True when the usage database was last maintained a day ago or more, or never. */
  public boolean isDbMaintenanceRequired() {
    long last = prefs.getLong("last_db_maintenance", 0);
    return System.currentTimeMillis() - last >= 24L * 60 * 60 * 1000;
  }

  public void setLastDbMaintenanceTs() {
    prefs.edit().putLong("last_db_maintenance", System.currentTimeMillis()).commit();
  }

  /** The advertising-id record that could not be sent yet, or null. */
  public String getPendingAdIdRecord() {
    return prefs.getString("pending_aid_record", null);
  }

  public void savePendingAidRecord(String record) {
    prefs.edit().putString("pending_aid_record", record).commit();
  }

  public void clearAidRecord() {
    prefs.edit().remove("pending_aid_record").commit();
  }

  /** When the last ACA migration was tried (ms since the epoch), 0 for none pending. */
  public long getACAMigrationAttemptTS() {
    return prefs.getLong("aca_migration_attempt", 0);
  }

  public void saveACAMigrationAttemptTS(long timestamp) {
    prefs.edit().putLong("aca_migration_attempt", timestamp).commit();
  }

  public long getACAReissueAttemptTS() {
    return prefs.getLong("aca_reissue_attempt", 0);
  }

  public int getAcaReissueRetryCount() {
    return prefs.getInt("aca_reissue_retries", 0);
  }

  /** Counts one more failed ACA reissue request. */
  public void setAcaReissueRetryCount() {
    prefs.edit().putInt("aca_reissue_retries", getAcaReissueRetryCount() + 1).commit();
  }

  /** Forgets the access points (BSSIDs) seen since the last ACA reissue. */
  public void clearUniqueBssidList() {
    prefs.edit().remove("unique_bssid_list").commit();
  }

  /** The version (versionCode) of the installed client app; 0 when unknown. */
  public int getClientBaseVersion() {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    } catch (android.content.pm.PackageManager.NameNotFoundException e) {
      return 0;
    }
  }

  /** Whether FHIS logins run in debug mode (off unless turned on in the settings file). */
  public boolean isFhisDebugModeON() {
    return prefs.getBoolean("fhis_debug_mode", false);
  }

  /** 2 activated, 3 suspended, 0 not activated. */
  public void setActivatedState(int state) {
    prefs.edit().putInt(KEY_ACTIVATED_STATE, state).commit();
  }

  public void setPreSuspensionState(int state) {
    prefs.edit().putInt("pre_suspension_state", state).commit();
  }

  /** The key the app gave the SDK when it initialized it. */
  public String getSDKKey() {
    return prefs.getString("sdk_key", "");
  }

  public void setSDKKey(String key) {
    prefs.edit().putString("sdk_key", key).commit();
  }

  /** The device status the activation server reported. */
  public void setDeviceStatus(int status) {
    prefs.edit().putInt("device_status", status).commit();
  }
}
