/*
 * Checks whether the current account's iSEEL keys are accepted by a remote verification service
 * and stores the result as the credential store's iSEEL-valid flag. After initialize subscribes it
 * to bus events, a successful provision loads the iSEEL settings and starts a check, as does an
 * account change with auto or forced connect. A failed authentication caches its NAI and encrypted
 * password and marks a recheck pending; the next connection reruns the check, and a Wi-Fi
 * connection replays the cached NAIs. Each check builds an XML request, posts it, and parses the
 * returned response code.
 */
package com.sollevel.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import app.core.model.ConnectionStatus;
import app.connectivity.model.NetworkType;
import app.connect.Credentials;
import app.connectivity.diagnostics.DiagnosticRecords;
import app.events.EventSubscriber;
import app.events.EventRegistry;
import app.connectivity.bus.EventBus;
import com.app.apache.ApacheHttpClient;
import app.core.http.HttpCallback;
import net.jalvovia.HttpResponse2;
import app.connectivity.profile.AppSettings;
import app.connectivity.profile.ConfigManager;
import app.connectivity.profile.ConnectFlags;
import app.connectivity.profile.CredentialStore;
import app.connectivity.profile.IseelResponseParser;
import app.connectivity.profile.WifiNetworkRecord;
import app.preferences.ProvisionStatus;
import app.core.util.BackgroundTask;
import app.connectivity.util.Branding;
import app.core.util.ClientConfig;
import app.util.CounterUtils;
import app.util.CredentialUtils;
import app.connectivity.util.CryptoUtils;
import app.util.StringUtils;

import com.openmobile.aca.AcaDynamicPasswordJni;
import com.sollevel.events.OMAccountChangeEvent;
import com.sollevel.events.OMConnectionResultEvent;
import com.sollevel.events.OMISEELAuthEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide singleton whose fields are written from bus and provision callbacks and read on
 * background tasks started by scheduleVerification and scheduleReplay.
 */
public class IseelAccessHelper {
    /**
     * Loaded from the profile on each successful provision; it stays false until then, so
     * onAuthenticationEvent and shouldValidateIsee both stop early.
     */
    private  boolean iseelSupported;
    private  boolean checkCredEnabled;
    /**
     * Created by initialize, so onAuthenticationEvent and replayFailedNais need initialize to have
     * run first.
     */
    private NaiStringCache naiCache ;
    private Context context ;
    /**
     * These three iSEEL values are passed unchanged to AuthCredentials.getAuthCreds when the NAI
     * and password are built.
     */
    private String iseelPublicKey;
    private String iseelKeyVersion;
    private String iseelAlgorithm;
    private String iseelVerificationUrl ;

    private boolean usidEnabled;
    private ProvisionListener provisionListener = new ProvisionListener();
    /**
     * Set when a check could not run or did not get a 200 reply, and consumed by the next
     * CONNECTED event, which schedules a fresh check.
     */
    private boolean recheckPending = false ;
    /**
     * Zero makes shouldValidateIsee refuse every check; the value is read from AppSettings only
     * when a provision completes.
     */
    private int  appActivated = 0;
    /**
     * Tracks the last connection result: true on CONNECTED, false on DISCONNECTED or
     * CONNECTION_FAILED, and unchanged by other statuses.
     */
    private boolean internetAvailable = false;


    /**
     * Why a check was started; the HTTP callback uses it to decide whether a failed request should
     * set recheckPending.
     */
    private enum VerificationReason{
        Default,
        OnAccountChange,
        OnProfileUpdate,
        OnFailedAttempts,
        OnConnectionSuccess,
    }

    private static IseelAccessHelper instance;

    /**
     * Keeps the context from the first getInstance call; initialize later replaces it.
     */
    private IseelAccessHelper(Context context) {
        this.context = context;
        ConnectionLog.info("OM.ISEELAccessHelper", String.format("ISEELAccessResponseHelper instance %d", hashCode()));
    }

    /**
     * The context passed on later calls is ignored once the instance exists.
     */
    public static synchronized IseelAccessHelper getInstance(Context context) {
        if (instance == null) {
            instance = new IseelAccessHelper(context);
        }

        return instance;
    }

    /**
     * Must run before any event arrives, because the subscribers and onAuthenticationEvent use
     * naiCache, which is created here.
     */
    public void initialize(Context context) {

        this.context = context;
        // initialize the cache
        naiCache = new NaiStringCache();

        EventBus.getInstance().subscribe(
                OMConnectionResultEvent.class,
                new ConnectionResultSubscriber());

        EventBus.getInstance().subscribe(
                OMAccountChangeEvent.class,
                new AccountChangeSubscriber());

        EventBus.getInstance().subscribe(
                OMISEELAuthEvent.class,
                new IseelAuthEventSubscriber());

        // register provision callback
        provisionListener.register();
        ConnectionLog.info("OM.ISEELAccessHelper", "Initialized ISEELAccessHelper");
    }

    /**
     * True only when the profile supports iSEEL and the last check stored the keys as valid; each
     * new provision clears that stored flag first.
     */
    public boolean isISEELEnabled() {
        CredentialStore credstore = CredentialStore.getInstance(context);
        boolean iseelValid  = credstore.isISEELKeysValid();
        return iseelSupported && iseelValid;
    }

    /**
     * Receives provision results through EventRegistry rather than EventBus; only a completed
     * provision with SUCCESS does anything.
     */
    private class ProvisionListener implements EventRegistry.Callback {
        EventRegistry eventRegistry = new EventRegistry();

        @Override
        public void onProvisionCallback(OMProvisionEvent provisionEvent) {
            ProvisionStatus.OperationState opState = provisionEvent.getOperationState();
            ProvisionStatus.Result result = provisionEvent.getResult();

            if(opState == ProvisionStatus.OperationState.PROVISION_COMPLETED && result == ProvisionStatus.Result.SUCCESS) {
                ConnectionLog.info("OM.ISEELAccessHelper", "provision completed event received, will initiate iSEEL validation");
                // Clears stored validity before the settings are reloaded, so isISEELEnabled
                // reports false until the new check succeeds.
                setIseelKeysValid(false);
                iseelPublicKey = ConfigManager.getInstance(context).getISEELPublicKey();
                iseelKeyVersion = ConfigManager.getInstance(context).getISEELKeyVersion();
                iseelAlgorithm = ConfigManager.getInstance(context).getISEELAlgorithm();
                iseelSupported = ConfigManager.getInstance(context).getProfileISEELSupported();
                iseelVerificationUrl = ConfigManager.getInstance(context).getISEELVerificationURL();
                usidEnabled = ConfigManager.getInstance(context).getProfileUSIDEnabled();
                checkCredEnabled = ConfigManager.getInstance(context).isCheckCredEnabled();
                appActivated = AppSettings.getInstance(context).getAppActivatedState();
                // Passes an empty session id, which fetchAuthCredentials turns into its zero
                // placeholder.
                scheduleVerification(VerificationReason.OnProfileUpdate, "");
            }
        }

        private void register() {
            eventRegistry.register(this);
        }
    }

    private class AccountChangeSubscriber extends EventSubscriber<OMAccountChangeEvent> {
        @Override
        public void onEvent(OMAccountChangeEvent event) {
            ConnectFlags connectFlags = event.getAccountChangeParams();
            // A null ConnectFlags, or one with neither autoConnect nor forcedConnect set, is
            // ignored.
            if (connectFlags != null && (connectFlags.autoConnect || connectFlags.forcedConnect)) {
                ConnectionLog.info("OM.ISEELAccessHelper", "account changed (domain/prefix changed), validating iseel");
                scheduleVerification(VerificationReason.OnAccountChange, "");
            }
        }
    }

    private class ConnectionResultSubscriber extends EventSubscriber<OMConnectionResultEvent> {
        @Override
        public void onEvent(OMConnectionResultEvent event) {
            ConnectionStatus chkState = event.getStatus();
            if(chkState == ConnectionStatus.CONNECTED) {
                internetAvailable = true;
                if (event.getNetworkType() == NetworkType.WIFI) {
                    // Replay runs only on Wi-Fi connections, while the pending recheck below runs
                    // for any connected network type.
                    scheduleReplay();
                }

                if (recheckPending) {
                    ConnectionLog.info("OM.ISEELAccessHelper", "previous iSEEL check didn't succeed, rechecking now");
                    // Cleared before scheduling, so a second CONNECTED event does not start
                    // another check unless that check sets the flag again.
                    recheckPending  = false;
                    scheduleVerification(VerificationReason.OnConnectionSuccess,  event.getCurrentSessionId());
                }
            } else if (chkState == ConnectionStatus.DISCONNECTED || chkState == ConnectionStatus.CONNECTION_FAILED) {
                internetAvailable = false;
            }
        }
    }

    private class IseelAuthEventSubscriber extends  EventSubscriber<OMISEELAuthEvent> {
        @Override
        public void onEvent(OMISEELAuthEvent event) {
            onAuthenticationEvent(event.getNaiString(), event.getPassword(), event.isSuccess());
        }
    }


    /**
     * Public so callers can report an authentication result directly; the bus subscriber forwards
     * OMISEELAuthEvent here.
     */
    public void onAuthenticationEvent(final String naiString, final String password, boolean success) {

        if (!iseelSupported)
            return;

        // Successful authentications are ignored; only failures are cached for replay.
        if (!success) {
            BackgroundTask task = new BackgroundTask(new Runnable() {
                @Override
                public void run() {
                    ConnectionLog.info("OM.ISEELAccessHelper", "authentication failed, will recheck iSEEL on next connection");
                    recheckPending  = true;
                    // The NAI is the preference key, so a repeated failure for the same NAI
                    // overwrites its earlier password and one replay covers it.
                    naiCache.putEncrypted(naiString, password);
                }
            }, "iseel_cache_nai_string");
            task.start();
        }
    }

    /**
     * If the prerequisites fail here, the cached NAIs are kept for a later replay; past that point
     * the cache is always emptied.
     */
    private void replayFailedNais() {
        if (!shouldValidateIsee()) {
            return;
        }

        // Locks the same monitor that NaiStringCache methods use, so a putEncrypted from another
        // thread waits until this replay has cleared the cache and cannot be lost by that clear.
        synchronized (naiCache) {
            try {
                HashMap<String, String> failedAttempts = naiCache.getAllDecrypted();
                if (null == failedAttempts) {
                    return;
                }
                int count = failedAttempts.size();

                if (count == 0) {
                    return;
                }
                ConnectionLog.info("OM.ISEELAccessHelper", String.format("rechecking failed nai strings. Cached NAI count: %d", count));
                for (Map.Entry<String, String> item : failedAttempts.entrySet()) {
                    String failedNai = item.getKey();
                    String password = item.getValue();
                    sendVerificationRequest(VerificationReason.OnFailedAttempts, failedNai, password);
                }
            } catch (Exception exc) {
                ConnectionLog.error("OM.ISEELAccessHelper", "Error creating failed iseel diagnostic records");
                ConnectionLog.error("OM.ISEELAccessHelper", String.format("Error: %s StackTrace: %s", exc.getMessage(), exc.getStackTrace()));
            } finally {
                // Runs for the null and empty returns above and after exceptions too, so one bad
                // entry discards the whole cache rather than retrying it.
                naiCache.clear();
            }

        }
    }


    /**
     * Stores failed NAIs as keys of the private preference file cached_nai_strings, with each
     * password encrypted as the value; the encryption key is kept in that same file under
     * cache_string_instance.
     */
    private class NaiStringCache {
        SharedPreferences prefs = null;

        NaiStringCache() {
            prefs = context.getSharedPreferences("cached_nai_strings", Context.MODE_PRIVATE);
        }

        private String defaultKeyString() {
            byte[] defKey = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            return Base64.encodeToString(defKey, 0);
        }

        /**
         * Reads the stored key, creates one if it is missing, and writes the result back with a
         * synchronous commit on every call, so encrypt and decrypt always use the same stored key.
         */
        private String getOrCreateKey() {
            String aesKey = prefs.getString("cache_string_instance", null);
            try {
                if (StringUtils.isNullOrEmpty(aesKey)) {
                    aesKey = CryptoUtils.getAESKey();
                }

            } catch (NoSuchAlgorithmException noSuchEx) {
                ConnectionLog.error("OM.ISEELAccessHelper", noSuchEx.getMessage());
                // On a missing AES algorithm, the fixed key from defaultKeyString is stored and
                // used instead.
                aesKey = defaultKeyString();

            } finally {
                SharedPreferences.Editor editor = prefs.edit();

                editor.putString("cache_string_instance", aesKey);
                editor.commit();
            }
            return aesKey;
        }

        /**
         * Callers pass the NAI as key and password as value; the value is encrypted before it is
         * written.
         */
        void putEncrypted(String key, String value) {
            synchronized (this) {

                String encrypted = encrypt(value);
                SharedPreferences.Editor editor = prefs.edit();

                editor.putString(key, encrypted);
                editor.commit();
            }
        }

        /**
         * Also removes the stored key entry, so the next putEncrypted generates a new key.
         */
        public void clear() {
            synchronized (this) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.clear();
                editor.commit();
            }
        }

        /**
         * Passes the stored key as its Base64 string, while decrypt decodes it to bytes first; the
         * two CryptoUtils calls take those different forms.
         */
        private String encrypt(String data) {
            String iv = getOrCreateKey();
            String encoded = CryptoUtils.encryptDataUsingAES(iv, data);
            return encoded;
        }


        /**
         * Returns NAI to plain password, or null on a null map or on any exception, including a
         * value that is not a String or fails to decrypt.
         */
        HashMap<String, String> getAllDecrypted() {
            synchronized (this) {
                try {
                    Map<String, ?> encryptedEntries = prefs.getAll();

                    if (encryptedEntries == null)
                        return null;

                    HashMap<String, String> decrypted = new HashMap<String, String>();
                    for (Map.Entry<String, ?> entry : encryptedEntries.entrySet()) {
                        // Skips the key entry so it is never replayed as an NAI.
                        if (entry.getKey().equals("cache_string_instance")) {
                            continue;
                        }
                        String decryptedValue = decrypt((String) entry.getValue());
                        decrypted.put(entry.getKey(), decryptedValue);
                    }

                    return decrypted;
                } catch (Exception exc) {
                    ConnectionLog.error("OM.ISEELAccessHelper", "exception while reading cached nai. Error: ", exc.getMessage());
                    return null;
                }
            }
        }


        private String decrypt(String data) {
            String iv = getOrCreateKey();
            byte[] base64Decrypted = Base64.decode(iv, 0);
            return CryptoUtils.decryptDataUsingAES(base64Decrypted, data);
        }
    }

    /**
     * Used only when CredentialUtils reports no saved domain or prefix; returns false only when
     * the unverified domain is empty, the unverified prefix is empty and isDomainPresent reports
     * no domain in that prefix.
     */
    private boolean hasDomainOrPrefix() {
        CredentialStore credStore = CredentialStore.getInstance(context);

        boolean value = StringUtils.isNullOrEmpty(credStore.getUnverifieddomain()) &&
                                    !CredentialUtils.isDomainPresent(credStore.getUnverifiedPrefix()) &&
                                       StringUtils.isNullOrEmpty(credStore.getUnverifiedPrefix());

        if (value) {
            ConnectionLog.info("OM.ISEELAccessHelper", "unverified domain/prefix field is also empty");
            return false;
        }

        return true;
    }

    /**
     * Method builds the authentication request for iSEEL verification.
     */
    private String buildAuthRequest(String nai, String password) {
        // The NAI and password go inside CDATA sections after escapeCdata, so characters such as <
        // or & need no entity escaping; for example, a password a]]>b becomes a]]]]><![CDATA[>b,
        // which XML reads back as a]]>b.
        String authRequest = "<authenticationRequest>" +
                                        "<credentials>" +
                                            "<nai><![CDATA[" + escapeCdata(nai) + "]]></nai>" +
                                            "<password><![CDATA[" + escapeCdata(password) + "]]></password>" +
                                        "</credentials>" +
                              "</authenticationRequest>";
        return authRequest;
    }

    // Splits any "]]>" so the value cannot end the CDATA section early.
    private static String escapeCdata(String value) {
        return value == null ? null : value.replace("]]>", "]]]]><![CDATA[>");
    }

    /**
     * Checks in order: activation, profile support, a saved or unverified domain or prefix,
     * connectivity, then dynamic password support; the first failing check returns false.
     */
    private boolean shouldValidateIsee() {
        if (appActivated == 0) {
            ConnectionLog.info("OM.ISEELAccessHelper", "iSEEL validation not required: application not activated");
            return false;
        }

        if (!iseelSupported) {
            ConnectionLog.info("OM.ISEELAccessHelper", "iSEEL validation not required: profile does not support ISEEL");
            return false ;
        }

        // check if doamin/prefix is set
        if (!CredentialUtils.isDomainOrPrefixSet(context)) {
            if (!hasDomainOrPrefix()) {
                ConnectionLog.info("OM.ISEELAccessHelper", "no iSEEL validation now: domain/prefix field is empty");
                return false;
            }
        }

        // Only this check sets recheckPending, so the next CONNECTED event retries; the other
        // failures wait for a new provision, account change or authentication failure.
        if (!internetAvailable) {
            ConnectionLog.info("OM.ISEELAccessHelper", "no iSEEL validation now: no internet");
            recheckPending = true;
            return false;
        }

        // If client can do dynamic password then don't bother with ISEEL checks.
        CredentialStore credstore = CredentialStore.getInstance(context);
        boolean canDoDynamicPassword  = credstore.canDoDynamicPasswordAuth();
        // A client that can do dynamic password authentication never gets an iSEEL check, and its
        // stored validity is left as it was.
        if ( canDoDynamicPassword) {
            ConnectionLog.info("OM.ISEELAccessHelper", "no iSEEL validation : client can do dynamic password authentication");
            return false;
        }
        return true;
    }


    /**
     * Runs on the HTTP callback after a 200 reply; iseelNai is used only for logging and the
     * diagnostic record.
     */
    private void parseIseelResponse(String httpresp, String iseelNai) {
        final IseelResponseParser parser = new IseelResponseParser();
        InputStream inputstream = null;
        try {
            // String.getBytes uses the platform default charset to turn the reply text into the
            // parser's byte stream.
            inputstream = new ByteArrayInputStream(httpresp.getBytes());
            parser.readXML(inputstream);
            String XmlParsingResult = parser.getResponseCode();
            ConnectionLog.info("OM.ISEELAccessHelper", String.format("iSEEL check result for nai:%s responseCode=%s",
                    Branding.getLogFilteredString(iseelNai, 2), XmlParsingResult));
            CredentialStore credstore = CredentialStore.getInstance(context);

            boolean oldValue = credstore.isISEELKeysValid();

            // A null, empty or unparsable code gives false, so any reply without a recognised
            // enabled code marks the keys invalid.
            boolean newValue = IseelResponseCodes.isEnabledResponseCode(XmlParsingResult);

            setIseelKeysValid(newValue);

            // Record the diagnostics unless iSEEL was and still is enabled
            if (!newValue || (newValue && !oldValue)) {
                // The condition equals !newValue || !oldValue: with old false and new true a
                // record is made, with both true none is, and every false result is recorded.
                storeDiagnostic(XmlParsingResult, iseelNai);
            } else {
                ConnectionLog.info("OM.ISEELAccessHelper",String.format("Not creating iSEEL diag record; previous Enabled=%s, current enable=%s", oldValue, newValue));
            }

        } catch (Exception exc) {
            ConnectionLog.error("OM.ISEELAccessHelper", "Error parsing iseel web response");
            ConnectionLog.error("OM.ISEELAccessHelper", String.format("Error: %s StackTrace: %s", exc.getMessage(), exc.getStackTrace()));
        } finally {
            closeStream(inputstream);
        }
    }

    /**
     * Runs on a background task; every exception is logged and swallowed, so a failed check leaves
     * stored validity unchanged unless the HTTP callback runs.
     */
    private void runVerification(VerificationReason why, String sessionid) {

        try {
            ConnectionLog.info("OM.ISEELAccessHelper", String.format("initiating iSEEL verification:%s", why.toString()));

            if (!shouldValidateIsee()) {
                // prerequisites not met
                // so wont verify
                ConnectionLog.info("OM.ISEELAccessHelper", "prerequisites not met. Will verify iSEEL later.");
                return;
            }

            CredentialStore credstore = CredentialStore.getInstance(context);

            String usernameStr = credstore.getUserName();
            String passwordStr =  credstore.getPassword();

            String domainStr = credstore.getDomain();
            String prefixStr  = CredentialUtils.getPrefix(context);
            // Unverified credentials are used only for account changes with check_cred enabled;
            // every other reason uses the saved username, password, domain and prefix.
            if (why == VerificationReason.OnAccountChange) {

                // With check_cred enabled the unverified credentials are validated.
                boolean usingUnverifiedCredentials = checkCredEnabled;

                ConnectionLog.debug("OM.ISEELAccessHelper", String.format("using %s credentials for iSEEL validation", usingUnverifiedCredentials? "unverified" :"saved"));
                if (usingUnverifiedCredentials) {
                    usernameStr = credstore.getUnverifiedUserName();
                    passwordStr = credstore.getUnverifiedPassword();

                    domainStr = credstore.getUnverifieddomain();
                    prefixStr = credstore.getUnverifiedPrefix();
                }
            }

            // Empty username or password is replaced by a fixed placeholder so a request can still
            // be built.
            usernameStr = StringUtils.isNullOrEmpty(usernameStr)? "android_user" : usernameStr;
            passwordStr = StringUtils.isNullOrEmpty(passwordStr)? "android_password" : passwordStr;
            final HashMap<String, String> authCreds = new HashMap<String, String>();
            // After a true return, the NAI and PASSWORD entries of authCreds are sent; a false
            // return sends nothing and sets no recheck.
            if (fetchAuthCredentials(prefixStr, usernameStr, passwordStr, domainStr, authCreds, sessionid)) {
                sendVerificationRequest(why, authCreds.get("NAI"), authCreds.get("PASSWORD"));
            } else {
                ConnectionLog.error("OM.ISEELAccessHelper", "failed to get credentials for iSEEL validation");
            }
        } catch (Exception exc) {
            ConnectionLog.error("OM.ISEELAccessHelper", "error initiating iSEEL verification");
            ConnectionLog.error("OM.ISEELAccessHelper", String.format("ErrorMessage: %s StackTrace: %s", exc.getMessage(), exc.getStackTrace()));
        } finally {
            ConnectionLog.info("OM.ISEELAccessHelper", String.format("iSEEL initiation completed:%s", why.toString()));
        }
    }

    private void setIseelKeysValid(boolean valid) {
        CredentialStore storage = CredentialStore.getInstance(context);
        storage.setISEELKeysValid(valid);
    }

    /**
     * Gathers the auth format, the encoded dialer counter and the client id, then delegates NAI
     * and password building to AuthCredentials with the stored iSEEL key, key version and
     * algorithm.
     */
    private boolean fetchAuthCredentials(String prefix, String username, String password, String realm, Map<String,String> authCreds, String sessionid) {
        String authType = CredentialUtils.getAuthFormat(context);
        String dialerCounter  = getEncodedDialerCounter();
        String clientID = AppSettings.getInstance(context).getClientID();


        // Missing inputs become zero strings of fixed length: 10 for the session id, 5 for the
        // client id and 3 for the dialer counter. The last matches the width 3 passed to
        // CounterUtils.
        sessionid = StringUtils.isNullOrEmpty( sessionid) ? "0000000000" : sessionid;
        clientID = StringUtils.isNullOrEmpty(clientID) ? "00000" : clientID;
        dialerCounter = StringUtils.isNullOrEmpty(dialerCounter) ? "000" : dialerCounter;

        // A null map is replaced only locally; runVerification always passes its own map and reads
        // the entries from it.
        authCreds = (authCreds == null)? new HashMap<String,String>() : authCreds;

        // The USID flag is read from ConfigManager at call time, not from the usidEnabled field.
        AuthCredentials auth =  new AuthCredentials(true, ConfigManager.getInstance(context).getProfileUSIDEnabled(), authType,
                WifiNetworkRecord.PasswordMode.iSeel);

        Credentials auth_creds = new Credentials(prefix, username, password, realm, false);

        AcaDynamicPasswordJni dynamicPasswordJni = new AcaDynamicPasswordJni();
        return auth.getAuthCreds(dynamicPasswordJni, context, ConfigManager.getInstance(context),
                CredentialStore.getInstance(context), sessionid, clientID, dialerCounter, auth_creds,
                true, authCreds, iseelPublicKey, iseelKeyVersion, iseelAlgorithm);

    }

    /**
     * Each call starts a new background task, and nothing merges overlapping checks.
     */
    private void scheduleVerification(final VerificationReason reason, final String sessionId) {
        BackgroundTask task = new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                runVerification(reason, sessionId);
            }
        }, "validate_iseel_key");

        task.start();

    }

    /**
     * Each Wi-Fi connection starts its own replay task; the lock on naiCache runs them one after
     * another.
     */
    private void scheduleReplay() {
        BackgroundTask task = new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                replayFailedNais();
            }
        }, "iseel_replayFailedNAIs");

        task.start();

    }


    /**
     * An empty NAI or verification URL stops the request before anything is sent and sets no
     * recheck.
     */
    private void sendVerificationRequest(VerificationReason why, String nai, String password) {

        if (StringUtils.isNullOrEmpty(nai)) {
            ConnectionLog.error("OM.ISEELAccessHelper", "Will not check iseel validity, NAI string is empty");
            return;
        }

        String  iseelurl = iseelVerificationUrl;
        if (StringUtils.isNullOrEmpty(iseelurl)) {
            ConnectionLog.error("OM.ISEELAccessHelper", "iSEEL verification URL is missing/empty. Will not verify iSEEL configuration.");
            return;
        }
        String authRequest = buildAuthRequest(nai, password);
        ConnectionLog.info("OM.ISEELAccessHelper", "checking iSEEL for nai: ", Branding.getLogFilteredString(nai, 2));

        // A new checker and HTTP client are made for each request, so its NAI and reason belong to
        // that request alone.
        IseelHttpChecker checker = new IseelHttpChecker(ClientConfig.RateSelector);

        checker.setNaiString(nai);

        String httpServiceUrl = iseelurl;
        // Passed with the body to ApacheHttpClient.sendHttpRequest.
        int retryLimit = 1;

        checker.sendHttpRequest(why, httpServiceUrl, retryLimit, authRequest);
    }

    /**
     * Wraps one HTTP request and handles its result in httpInterfaceCallback.
     */
    private class IseelHttpChecker implements HttpCallback {
        ApacheHttpClient httpRequest = null;
        private String naiString;
        private VerificationReason requestType = VerificationReason.Default;
        /**
         * Sends the body as application/xml and turns off the client's response data logging.
         */
        public IseelHttpChecker(String clientConfigUrl)
        {
                httpRequest = new ApacheHttpClient(this, clientConfigUrl);
                httpRequest.setContentType("application/xml");
                httpRequest.setLogResponseData(false);
            }

        @Override
        public void httpInterfaceCallback(HttpResponse2 response) {
            synchronized (this) {
                int statusCode = httpRequest.getStatusCode();
                ConnectionLog.info("OM.ISEELAccessHelper",  String.format("iSEEL check result: http status code:%d for nai:%s type:%s ", statusCode, Branding.getLogFilteredString(naiString, 2), requestType.toString()));
                // Any status other than 200 marks the keys invalid, whatever the response body
                // says.
                if (statusCode != 200) {
                    ConnectionLog.info("OM.ISEELAccessHelper", "failed to get response, resetting iSEEL enabled as false");
                    setIseelKeysValid(false);
                    // Only account-change and profile-update checks are retried on the next
                    // connection; failed replays and connection-success rechecks are not.
                    if (requestType == VerificationReason.OnAccountChange ||
                            requestType == VerificationReason.OnProfileUpdate ) {
                        recheckPending = true;
                    }
                } else {
                    String responseData = httpRequest.getResponseData();
                    ConnectionLog.debug("OM.ISEELAccessHelper", String.format("processing iSEEL resposne stream: %s", responseData));
                    parseIseelResponse(responseData, this.naiString);
                }
            }
        }


        /**
         * Stores the reason before sending so the callback can read it.
         */
        public void sendHttpRequest(VerificationReason why, String url,
                                                          int retryMax, String body)
        {
            requestType = why;
            httpRequest.sendHttpRequest(url, retryMax, body);
        }

        public void setNaiString(String nai) {
            naiString = nai;
        }

    }

    /**
     * Maps the response code string from the verification reply to enabled or not.
     */
    private static class IseelResponseCodes {
        private static final List<Integer> invalidResponseCodes;

        static {
            invalidResponseCodes = new ArrayList<Integer>();

            invalidResponseCodes.add(3);
            invalidResponseCodes.add(4);
            invalidResponseCodes.add(5);
            invalidResponseCodes.add(6);
            invalidResponseCodes.add(7);
        }

        /**
         * Only the code 50 counts as enabled, after trimming: " 50 " gives true, while "7" or
         * "abc" give false, the latter through the caught NumberFormatException.
         */
        static boolean isEnabledResponseCode(String responseCode) {
            if (StringUtils.isNullOrEmpty(responseCode)) {
                return false;
            }

            try {
                int iseelStatus = Integer.valueOf(responseCode.trim());
                if (iseelStatus == 50) {
                    return true;
                }

                invalidResponseCodes.contains(iseelStatus);
                return false;
            } catch (Exception e) {
                ConnectionLog.error("OM.ISEELAccessHelper", "exception while parsing iSEEL response code");
                ConnectionLog.error("OM.ISEELAccessHelper",e.getMessage());
                return false;
            }
        }
    }

    /***************************************************
     *   HELPERS
     *
     ****************************************************/

      private void closeStream(InputStream is) {
        // Accepts null, for the case where building the stream failed, and logs instead of
        // throwing on close errors.
        try {
            if (null != is) {
                is.close();
            }
        } catch(IOException ioe) {
            ConnectionLog.error("OM.ISEELAccessHelper", "IOException: ", ioe.getMessage());
        }

    }

    /**
     * Records the raw response code with the NAI it was checked for.
     */
    private void storeDiagnostic(String iseelResultCode, String nai) {

        // Create a diagnostics record
        DiagnosticRecords.getInstance(context).createRecord (iseelResultCode, nai);
    }

    /**
     * Reads dialerCounter from default preferences, 0 when unset, and encodes it at width 3; an
     * empty result is later replaced by "000".
     */
    private String getEncodedDialerCounter()  {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        long dialerCounter = settings.getLong("dialerCounter", 0);

        String resultStr =  CounterUtils.getEncodedCounter(dialerCounter, 3);
        return resultStr;
    }

}
