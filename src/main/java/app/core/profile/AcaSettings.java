package app.core.profile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * What the ACA migration keeps between runs, in its own SharedPreferences file: the UI state
 * (an AcaMigrationManager.AcaUiState ordinal), the company's e-mail domains, the account the
 * user had before ACA credentials replaced it, the profile of the e-mail request and the client
 * state saved at an ACA deactivation.
 */
public final class AcaSettings {
    private static final String PREFS = "om_aca_settings";

    private AcaSettings() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static int getAcaUIState(Context context) {
        return prefs(context).getInt("ui_state", 0);
    }

    public static void setAcaUIState(Context context, int state) {
        prefs(context).edit().putInt("ui_state", state).commit();
    }

    public static void setAcaDomainList(Context context, ArrayList<String> domains) {
        prefs(context).edit().putString("domains", new JSONArray(domains).toString()).commit();
    }

    public static ArrayList<String> getAcaDomainList(Context context) {
        ArrayList<String> domains = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(prefs(context).getString("domains", "[]"));
            for (int i = 0; i < array.length(); i++)
                domains.add(array.getString(i));
        } catch (JSONException e) {
            // a list that cannot be read counts as none
        }
        return domains;
    }

    public static void saveNonAcaCredentials(Context context, String prefix, String username, String domain,
            String password) {
        prefs(context).edit().putString("non_aca_prefix", prefix).putString("non_aca_username", username)
                .putString("non_aca_domain", domain).putString("non_aca_password", password).commit();
    }

    public static String getNonAcaPrefix(Context context) {
        return prefs(context).getString("non_aca_prefix", "");
    }

    public static String getNonAcaUserName(Context context) {
        return prefs(context).getString("non_aca_username", "");
    }

    public static String getNonAcaDomain(Context context) {
        return prefs(context).getString("non_aca_domain", "");
    }

    /** The saved password, null when none was saved. */
    public static String getNonAcaPwd(Context context) {
        return prefs(context).getString("non_aca_password", null);
    }

    /** Forgets everything saved here. */
    public static void clearPref(Context context) {
        prefs(context).edit().clear().commit();
    }

    public static void setProfileId(Context context, String profileId) {
        prefs(context).edit().putString("profile_id", profileId).commit();
    }

    public static String getProfileId(Context context) {
        return prefs(context).getString("profile_id", "");
    }

    public static void saveClientBaseVersion(Context context, int version) {
        prefs(context).edit().putInt("client_base_version", version).commit();
    }

    public static void setAcaDeactivated(Context context, boolean deactivated) {
        prefs(context).edit().putBoolean("aca_deactivated", deactivated).commit();
    }

    /** Saves the deactivation flag together with the client version it happened at. */
    public static void setAcaDeactivationStateAndVersion(Context context, boolean deactivated, int version) {
        prefs(context).edit().putBoolean("aca_deactivated", deactivated).putInt("client_base_version", version)
                .commit();
    }
}
