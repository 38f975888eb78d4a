/*
 * Builds and caches the session id sent with connection attempts, made from the app's client id
 * and an encoded dialer counter kept in default shared preferences. buildSessionId refreshes the
 * clientId and encodedCounter fields first, then the append helpers pick a format from the
 * credentials; createSessionId advances the counter before building. A local broadcast receiver
 * rebuilds the id with the last credentials when a client id arrives, which is why both generate
 * methods record those credentials.
 */
package app.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.connectivity.profile.AppSettings;
import app.connectivity.profile.ConfigManager;
import app.connectivity.profile.CredentialStore;
import app.connectivity.profile.WifiNetworkRecord;
import app.util.CounterUtils;
import app.util.StringUtils;
import com.sollevel.auth.AuthCredentials;
import com.sollevel.jsonlog.connection.ConnectionLog;

class SessionIdManager {

    private static final String SIL_TAG = "OM.SessionIdMgr";
    /**
     * Static, so it guards registration across every instance in the process;
     * registerClientIdReceiver registers at most once until unregisterClientIdReceiver clears it.
     */
    private static boolean registered = false;
    private BroadcastReceiver clientIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                ConnectionLog.info(SIL_TAG, "no action specified in the intent");
            } else {
                ConnectionLog.info(SIL_TAG, "Received intent " + action);
                // On the client-id-received action, registers with the connection manager and then
                // rebuilds the session id so it picks up the new client id.
                if (action.equals("com.iPass.OpenMobile.ClientIDReceived")) {
                    ConnectionManager.getInstance(appContext).registerDS();
                    updateClientId();
                }
            }
        }
    };

    private String sessionId;
    private String clientId;
    private String encodedCounter;
    private AuthCredentials lastCreds;

    /**
     * Static and reassigned by each constructor, so all instances and the receiver use the most
     * recently passed context.
     */
    private static Context appContext;

    SessionIdManager(Context appCtx) {
        appContext = appCtx;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // No credentials are known yet, so every append helper declines and the initial id takes
        // the "0U" form.
        sessionId = buildSessionId(appContext, prefs, null);
        registerClientIdReceiver();
    }

    /**
     * Advances the counter where createSessionId allows it, and keeps the credentials so a later
     * client id update rebuilds in the same format.
     */
    synchronized String generateSessionId(AuthCredentials creds) {
        sessionId = createSessionId(creds);
        lastCreds = creds;
        ConnectionLog.info(SIL_TAG, "SessionId: ", sessionId);
        return sessionId;
    }

    /**
     * Set by the most recent buildSessionId run, so it matches the session id from that build.
     */
    String getEncodedCounter() {
        return encodedCounter;
    }

    String getClientId() {
        return clientId;
    }

    void registerClientIdReceiver() {
        if (registered == false) {
            ConnectionLog.info(SIL_TAG, "registering for client id intent");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.iPass.OpenMobile.ClientIDReceived");
            LocalBroadcastManager.getInstance(appContext).registerReceiver
                    (clientIdReceiver, intentFilter);
            registered = true;
        }
    }

    void unregisterClientIdReceiver() {
        if (registered == true) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(
                    clientIdReceiver);
        }
        // The flag is cleared even when nothing was registered, so a later
        // registerClientIdReceiver call registers again.
        registered = false;
    }

    /**
     * Rebuilds without advancing the counter; lastCreds stays null until a generate method has
     * run, which yields the "0U" form.
     */
    public synchronized void updateClientId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        sessionId = buildSessionId(appContext, prefs, lastCreds);
        ConnectionLog.info(SIL_TAG, "Updated client id...");
    }

    /*
     * Session id formats, checked in this order:
     *  - dynamic password mode: session identifier prefix (or "0D") + client id + counter
     *  - ISEEL auth: ISEEL key version + ISEEL algorithm + client id + counter
     *  - network USID disabled: "0Q" + client id + counter
     *  - otherwise: "0U" + client id + counter
     */
    private String createSessionId(AuthCredentials creds) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        int appState = AppSettings.getInstance(appContext).getAppActivatedState();

        // The dialer counter advances only in activation states 2 and 3.
        if (appState == 2 || appState == 3) {
            incrementDialerCounter(prefs);
        }
        return buildSessionId(appContext, prefs, creds);

    }

    String getSessionId() {
        return sessionId;
    }

    /**
     * Reads clientId and encodedCounter as already set by buildSessionId; the ISEEL key version
     * and then the algorithm lead the id.
     */
    private boolean appendIseelSession(Context appCtx, final AuthCredentials creds,
                                       StringBuilder sessionIdBuilder) {
        if (creds != null && creds.canDoISEELAuth(appCtx)) {
            sessionIdBuilder.append(ConfigManager.getInstance(appCtx).getISEELKeyVersion() +
                    ConfigManager.getInstance(appCtx).getISEELAlgorithm() +
                    clientId +
                    encodedCounter);
            return true;
        }
        return false;
    }

    private boolean appendWithoutNetworkUsid(final AuthCredentials creds,
                                             StringBuilder sessionIdBuilder) {
        // Applies only when credentials are present and network USID is turned off.
        if (creds != null && !creds.getNetworkUSIDEnabled()) {
            sessionIdBuilder.append("0Q" +
                    clientId +
                    encodedCounter);
            return true;
        }
        return false;
    }

    private void incrementDialerCounter(SharedPreferences prefs) {
        long counter = prefs.getLong
                ("dialerCounter", 0);
        SharedPreferences.Editor editor = prefs
                .edit();
        editor.putLong("dialerCounter", counter + 1);
        // commit writes synchronously, so the encodeDialerCounter read in the following
        // buildSessionId sees the new value; a missing key reads as 0, so the first increment
        // stores 1.
        editor.commit(); // store it
    }

    private boolean appendDynPwdSession(final AuthCredentials creds,
                                        StringBuilder sessionIdBuilder) {
        // Takes precedence over every other format; a non-empty session identifier prefix from the
        // credential store replaces the "0D" default.
        if (creds != null && creds.getNwPasswordMode() == WifiNetworkRecord.PasswordMode.DynPwd) {
            if (!StringUtils.isNullOrEmpty(CredentialStore.getInstance(appContext)
                    .getSessionIdentifierPrefix())) {
                sessionIdBuilder.append(CredentialStore.getInstance(appContext)
                        .getSessionIdentifierPrefix() + clientId + encodedCounter);
            } else {
                sessionIdBuilder.append("0D" +
                        clientId +
                        encodedCounter);
            }
            return true;
        }
        return false;
    }

    private String buildSessionId(Context appCtx, SharedPreferences prefs,
                                  final AuthCredentials creds) {
        // Both fields must be refreshed before the append helpers run, since each helper reads
        // them rather than taking them as arguments.
        clientId = AppSettings.getInstance(appCtx).getClientID();

        encodedCounter = encodeDialerCounter(prefs);

        /**
         * Session ID = "0U” + CLIENT_ID + encoded_dialer_counter
         */
        String sessionId = "0U" + clientId + encodedCounter;

        StringBuilder sessionIdBuilder = new StringBuilder();
        // The first helper that returns true decides; for example, DynPwd credentials with no
        // stored prefix, client id C and encoded counter E give "0DCE" even when ISEEL auth is
        // also possible.
        if (appendDynPwdSession(creds, sessionIdBuilder)) {
            sessionId = sessionIdBuilder.toString();
        } else if (appendIseelSession(appCtx, creds, sessionIdBuilder)) {
            sessionId = sessionIdBuilder.toString();
        } else if (appendWithoutNetworkUsid(creds, sessionIdBuilder)) {
            sessionId = sessionIdBuilder.toString();
        }
        return sessionId;
    }

    /**
     * Like generateSessionId but leaves the counter unchanged; appCtx supplies the client id and
     * ISEEL config while preferences still come from the static appContext.
     */
    synchronized String generateSessionIdFor(Context appCtx, AuthCredentials creds) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        sessionId = buildSessionId(appCtx, prefs, creds);
        lastCreds = creds;
        return sessionId;
    }

    private String encodeDialerCounter(SharedPreferences prefs) {
        long cntr = prefs.getLong("dialerCounter", 0);

        // A missing counter reads as 0; the count is passed with 3 to
        // CounterUtils.getEncodedCounter.
        return CounterUtils.getEncodedCounter(cntr, 3);
    }
}
