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

  /** Dynamic (ACA) passwords need the ACA secret assigned to this device. */
  public boolean canDoDynamicPasswordAuth() {
    String secret = prefs.getString(KEY_ACA_SECRET, null);
    return secret != null && secret.length() > 0;
  }
}
