package app.connectivity.profile;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's account credentials and related switches, kept in the SDK's own SharedPreferences
 * file.
 */
public class CredentialStore {

  private static final String PREFS = "om_credentials";
  private static final String KEY_PREFIX = "prefix";
  private static final String KEY_USERNAME = "username";
  private static final String KEY_DOMAIN = "domain";
  private static final String KEY_PASSWORD = "password";
  private static final String KEY_ALLOW_EDIT_CACHE = "allow_edit_cache";
  private static final String KEY_AUTOCONNECT = "autoconnect";
  private static final String KEY_ACA_SECRET = "aca_secret";
  private static final String KEY_ACA_TOKEN = "aca_user_auth_token";
  private static final String KEY_ISEEL_KEYS_VALID = "iseel_keys_valid";

  private static CredentialStore instance;
  private final Context context;
  private final SharedPreferences prefs;

  private CredentialStore(Context context) {
    this.context = context.getApplicationContext();
    prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  public static synchronized CredentialStore getInstance(Context context) {
    if (instance == null || instance.context != context.getApplicationContext()) {
      instance = new CredentialStore(context);
    }
    return instance;
  }

  public String getPrefix() {
    return prefs.getString(KEY_PREFIX, "");
  }

  public String getUserName() {
    return prefs.getString(KEY_USERNAME, "");
  }

  public String getDomain() {
    return prefs.getString(KEY_DOMAIN, "");
  }

  public String getPassword() {
    return prefs.getString(KEY_PASSWORD, "");
  }

  public void clearPassword() {
    prefs.edit().remove(KEY_PASSWORD).commit();
  }

  /** Whether the password is kept between sessions: the profile's AllowEditCache as stored. */
  public boolean getRememberpwd() {
    return prefs.getBoolean(KEY_ALLOW_EDIT_CACHE, true);
  }

  /** Credentials assigned by the ACA service come with the ACA secret. */
  public boolean isAutoAssignedCredentials() {
    return canDoDynamicPasswordAuth();
  }

  public void setPassword(String password) {
    prefs.edit().putString(KEY_PASSWORD, password).commit();
  }

  /** Stores the account; allowEditCache says whether the user may later edit the stored values. */
  public void setCredentials(String prefix, String user, String domain, boolean allowEditCache) {
    prefs.edit()
        .putString(KEY_PREFIX, prefix)
        .putString(KEY_USERNAME, user)
        .putString(KEY_DOMAIN, domain)
        .putBoolean(KEY_ALLOW_EDIT_CACHE, allowEditCache)
        .commit();
  }

  /** The user's auto-connect choice; on until the user or a provision turns it off. */
  public boolean isAutoconnect() {
    return prefs.getBoolean(KEY_AUTOCONNECT, true);
  }

  public void setAutoconnect(boolean autoConnect) {
    prefs.edit().putBoolean(KEY_AUTOCONNECT, autoConnect).commit();
  }

  /** Stores what the ACA service assigned: credential type, e-mail, secret and auth token. */
  public void setDynamicCredData(String credType, String email, String secret, String authToken) {
    prefs.edit()
        .putString("cred_type", credType)
        .putString("aca_email", email)
        .putString(KEY_ACA_SECRET, secret)
        .putString(KEY_ACA_TOKEN, authToken)
        .commit();
  }

  /** The secret the ACA service assigned to this device, "" when none. */
  public String getAcaSecret() {
    return prefs.getString(KEY_ACA_SECRET, "");
  }

  public String getAcaUserAuthToken() {
    return prefs.getString(KEY_ACA_TOKEN, "");
  }

  /**
   * The prefix of session ids: the one the ACA service assigned, else the account's prefix, or its
   * user name when it has none.
   */
  public String getSessionIdentifierPrefix() {
    String assigned = prefs.getString("session_id_prefix", "");
    if (assigned.length() > 0) {
      return assigned;
    }
    String prefix = getPrefix();
    return prefix.length() > 0 ? prefix : getUserName();
  }

  public void setSessionIdentifierPrefix(String prefix) {
    prefs.edit().putString("session_id_prefix", prefix).commit();
  }

  /** The stored credential type ("ACAMigrated", "AutoAssigned"; anything else: entered by the user). */
  public app.core.model.CredentialType getCredType() {
    String type = prefs.getString("cred_type", "");
    if ("ACAMigrated".equalsIgnoreCase(type)) {
      return app.core.model.CredentialType.ACA_MIGRATED;
    }
    if ("AutoAssigned".equalsIgnoreCase(type)) {
      return app.core.model.CredentialType.AUTO_ASSIGNED;
    }
    return app.core.model.CredentialType.MANUAL_ASSIGNED;
  }

  /** The e-mail address the ACA credentials were activated with, "" when none. */
  public String getActivationEmail() {
    return prefs.getString("aca_email", "");
  }

  /** The last credential check's result (e.g. REJECTED, UNRESOLVED), "" before any. */
  public String getAuthCheckResult() {
    return prefs.getString("auth_check_result", "");
  }

  public void setAuthCheckResult(String result) {
    prefs.edit().putString("auth_check_result", result).commit();
  }

  /**
   * The credentials as the user entered them, before any login proved them: the stored account
   * is the one the user last entered.
   */
  public String getUnverifiedUserName() {
    return getUserName();
  }

  public String getUnverifiedPassword() {
    return getPassword();
  }

  public String getUnverifieddomain() {
    return getDomain();
  }

  public String getUnverifiedPrefix() {
    return getPrefix();
  }

  /** Whether the stored iSEEL encryption keys were accepted by the verification service. */
  public boolean isISEELKeysValid() {
    return prefs.getBoolean(KEY_ISEEL_KEYS_VALID, false);
  }

  public void setISEELKeysValid(boolean valid) {
    prefs.edit().putBoolean(KEY_ISEEL_KEYS_VALID, valid).commit();
  }

  /** Dynamic (ACA) passwords need the ACA secret assigned to this device. */
  public boolean canDoDynamicPasswordAuth() {
    return getAcaSecret().length() > 0;
  }

  // read by UsageHelper (mobile data cap) and SqmRecordWriter (client id timestamp)
  /** Whether the user wants mobile-data usage alerts. */
  public boolean isMdsUsageWarningEnabled() {
    return prefs.getBoolean("mds_usage_warning", false);
  }

  /** The mobile data cap of a billing period, in bytes (0: none). */
  public long getMdsUsageLimitBytes() {
    return prefs.getLong("mds_usage_limit_bytes", 0);
  }

  /** The day of the month a mobile billing period starts. */
  public int getMdsUsageStartDate() {
    return prefs.getInt("mds_usage_start_date", 1);
  }

  /** When the client id was assigned, as stored with it (empty when unknown). */
  public String getClientIDTimestamp() {
    return prefs.getString("client_id_timestamp", "");
  }
}
