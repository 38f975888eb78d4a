/*
 * Checks, after each client-initiated Wi-Fi connection, whether the user may stay online, and acts
 * on the server's answer. A single shared instance subscribes to connectivity events. On ONLINE it
 * checks activation and credentials, then sends the profile id and NAI to the configured
 * authorization URL. The HTTP callback routes by status code: a 200 body is parsed as XML and
 * either records Authorized, starts a profile switch through ProvisionManager, or marks Rejected,
 * raises the AlertManager alert and disconnects. During a switch the instance registers on its
 * inherited eventBus for provision events and unregisters through resetAuthorization when
 * provisioning completes, cannot start, or Wi-Fi drops.
 */
package app.preferences;

import android.content.Context;

import com.pridevo.unifi.R;
import app.activation.ActivationType;
import app.alert.AlertManager;
import app.connectivity.bus.EventBus;
import app.connect.ConnectionManager;
import app.wifi.connection.WifiNetwork;
import app.connectivity.profile.AppSettings;
import app.connectivity.profile.AuthorizationResponseParser;
import app.connectivity.profile.ConfigManager;
import app.events.EventSubscriber;
import com.app.apache.ApacheHttpClient;
import app.core.http.HttpCallback;
import net.jalvovia.HttpResponse2;
import app.core.network.NetworkFetcher;
import app.core.util.ClientConfig;
import app.util.CredentialUtils;
import app.util.Logger2;
import app.util.StringUtils;

import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMProvisionEvent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AuthorizationManager extends ProvisionListener {

    private static final String LOG_TAG = "OM.AuthorizationManager";
    /**
     * Copied from the most recent provision event and cleared back to NONE by resetAuthorization.
     */
    private ProvisionStatus.Result result = ProvisionStatus.Result.NONE;
    private ProvisionStatus.OperationState operationState = ProvisionStatus.OperationState.NONE;
    private Context context;
    /**
     * Created lazily by either getInstance overload and shared by every caller afterwards.
     */
    private static AuthorizationManager instance = null;

    /**
     * Stays Pending until the first parsed response; resetAuthorization does not touch it, so it
     * keeps the last outcome across connections.
     */
    private AuthorizationState authorizationResult = AuthorizationState.Pending;
    /**
     * Static and replaced by every call to the two-argument getInstance, even with null; when it
     * is null, a rejection disconnects without an alert.
     */
    private static AlertManager listener;

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static AuthorizationManager getInstance(Context context) {
        if (instance == null)
            instance = new AuthorizationManager(context);

        return instance;
    }

    /**
     * Creates the instance like the other overload, but always overwrites the shared AlertManager,
     * so the last caller's handler wins.
     */
    public static AuthorizationManager getInstance(Context context, AlertManager _listener) {
        if (instance == null)
            instance = new AuthorizationManager(context);
        listener = _listener;
        return instance;
    }

    private AuthorizationManager(Context context) {

        Logger2.i(LOG_TAG, String.format("Authorizationmanager instance %d", hashCode()));
        this.context = context;

        // The subscription is made once, in the constructor, so a single instance means one
        // connectivity listener for the process.
        EventBus.getInstance().subscribe(OMConnectivityEvent.class, new ConnectionEventListener());
    }

    /**
     * Drops null events so onConnectionEvent can assume a non-null event.
     */
    private class ConnectionEventListener extends EventSubscriber<OMConnectivityEvent> {
        @Override
        public void onEvent(OMConnectivityEvent event) {
            if (event != null) {
                onConnectionEvent(event);
            }
        }
    }

    public enum AuthorizationState {
        Pending, Rejected, Authorized, AuthorizedSwitchProfile,
    }

    public AuthorizationState getAuthorizationResult() {
        return authorizationResult;
    }

    /**
     * Returns silently when the prerequisites fail or no profile id is configured. Otherwise it
     * only sends the request, and the result is handled later in AuthHttpClient's callback.
     */
    protected void doAuthorization() {
        if (!checkPrerequisites()) {
            Logger2.e(LOG_TAG, "prerequisites not met. Will check user authorization on next connection.");
            return;
        }
        String nai = getNai();
        String profileID = ConfigManager.getInstance(context).getProfileID();
        if (profileID == null) {
            Logger2.e(LOG_TAG, "profile id is null");
            return;
        }
        try {
            String httpCommand = getAuthorizationUrl(profileID, nai);

            // A new client is built for each attempt, so each request has its own callback object
            // and status code.
            AuthHttpClient authClient = new AuthHttpClient(ClientConfig.RateSelector);
            // Turn off logging
            authClient.getHttpClient().setLogResponseData(false);
            authClient.getHttpClient().setLogUrl(false);
            // Request type 0 and a null account are passed through unchanged; nothing here waits
            // for the reply.
            authClient.sendHttpRequest(httpCommand, 0, null);

        } catch (UnsupportedEncodingException e) {
            Logger2.e(LOG_TAG, "error formatting URL parameters");
            e.printStackTrace();
        }
    }

    /**
     * Bridges ApacheHttpClient to this manager by registering itself as the client's callback.
     */
    private class AuthHttpClient implements HttpCallback {
        ApacheHttpClient httpClient = null;

        public AuthHttpClient(String rateSelector) {
            httpClient = new ApacheHttpClient(this, rateSelector);

        }

        public ApacheHttpClient getHttpClient() {
            return httpClient;
        }

        @Override
        public void httpInterfaceCallback(HttpResponse2 response) {
            // Locks only this per-request object; the status code is read from the client rather
            // than from the response argument.
            synchronized (this) {
                int statusCode = httpClient.getStatusCode();

                // For example, 200 parses the body, while 401, 404 and any unlisted code reset the
                // provision state; 403 leaves all state as it is.
                switch (statusCode) {
                case 200:
                    Logger2.i(LOG_TAG, "processing authorization resposne stream");
                    String responseString = httpClient.getResponseData();
                    parseAuthorizationResponse(responseString);

                    break;
                case 401:
                    Logger2.i(LOG_TAG, "not authorized");
                    resetAuthorization();
                    break;
                case 403:
                    break;
                case 404:
                    Logger2.i(LOG_TAG, "not found");
                    resetAuthorization();
                    break;
                default:
                    Logger2.e(LOG_TAG, "http error code " + statusCode);
                    resetAuthorization();
                }
            }
        }

        /**
         * Send a http request to the server
         * 
         * @param request
         *            http request that needs to be sent to the server
         * @param reqType
         *            type of HTTP request
         * @param account
         *            NAI to be used in case the http request
         */
        public void sendHttpRequest(String request, int reqType, String account) {
            httpClient.sendHttpRequest(request, reqType, account);
        }

    }

    /** Parses the XML authorization response and handles the result. */
    private void parseAuthorizationResponse(String responseStream) {
        // The body is converted to bytes with the platform default charset. Any failure, including
        // a null body, logs and returns before dispatch, so authorizationResult is left unchanged.
        AuthorizationResponseParser parser = new AuthorizationResponseParser();
        InputStream in = null;
        try {
            in = new ByteArrayInputStream(responseStream.getBytes());
            parser.readXML(in);
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.e(LOG_TAG, "Error parsing authorizationResponse");
            return;
        } finally {
            // Runs on the early return too, so the stream is closed on every path.
            closeStream(in);
        }

        Logger2.i(LOG_TAG, parser.toString());
        dispatchAuthorizationResponse(parser);
    }

    /** Handles the authorization response. Initiate profile switch if required. */
    private void dispatchAuthorizationResponse(AuthorizationResponseParser parser) {
        if (parser.isAuthorized()) {
            handleAuthorized(parser);
        } else {
            handleAuthorizationRejected(parser);
        }
    }

    /**
     * Sets Authorized first, then decides on the action. A null or empty action keeps Authorized
     * with no reset. The action "switch", matched case-insensitively (so "SWITCH" also counts),
     * upgrades the state to AuthorizedSwitchProfile and starts a switch. Any other action resets.
     */
    private void handleAuthorized(AuthorizationResponseParser parser) {
        Logger2.i(LOG_TAG, "authorization success, checking for profile switch");
        setAuthorizationResult(AuthorizationState.Authorized);
        String action = parser.getAction();
        if (StringUtils.isNullOrEmpty(action)) {
            Logger2.i(LOG_TAG, "profile switch not required");
        } else if (action.equalsIgnoreCase("switch")) {
            setAuthorizationResult(AuthorizationState.AuthorizedSwitchProfile);
            String profileId = parser.getProfileId();
            String pin = parser.getPin();
            handleProfileSwitch(profileId, pin);
        } else {
            Logger2.i(LOG_TAG, "profile switch not required - authorization complete");
            resetAuthorization();
        }
    }

    /**
     * The alert and the disconnect happen only while ConnectionManager reports
     * isConnectedToiPassNetwork; otherwise the Rejected state is only recorded.
     */
    private void handleAuthorizationRejected(AuthorizationResponseParser parser) {
        Logger2.i(LOG_TAG, "authorization rejected with action ", parser.getAction());

        setAuthorizationResult(AuthorizationState.Rejected);

        if (ConnectionManager.getInstance(context).isConnectedToiPassNetwork()) {
            AlertManager al = listener;
            if (null != al)
                al.handleDeactivated();
            disconnectNetwork();
        }
    }

    /**
     * The pin is logged only as empty or not empty.
     */
    private void handleProfileSwitch(String profileId, String pin) {
        Logger2.i(LOG_TAG, String.format("profile switch: new ProfileId=%s, Pin=%s", profileId,
                StringUtils.isNullOrEmpty(pin) ? "empty" : "not empty"));
        // Registration comes before switchProfile so that provision events raised by doProvision
        // reach onProvisionCallback.
        registerProvisionListener();
        switchProfile(profileId, pin);
    }

    /**
     * Disconnects only when NetworkFetcher reports an active network, and passes Rejected as the
     * reason with no follow-up switch action.
     */
    private void disconnectNetwork() {
        ConnectionManager cm = ConnectionManager.getInstance(context);
        WifiNetwork network = NetworkFetcher.getInstance(context).getActiveNetwork();
        if (null != network) {
            Logger2.i(LOG_TAG, "disconnecting from network " + network.ssid);
            cm.disconnect(ConnectionManager.SwitchAction.NONE, true, AuthorizationState.Rejected);
        } else {
            Logger2.e(LOG_TAG, "network is null, will not call disconnect");
        }
    }

    private void setAuthorizationResult(AuthorizationState result) {
        this.authorizationResult = result;
    }

    private String getNai() {
        return CredentialUtils.getFormattedNai(context);
    }

    /**
     * eventBus is the EventRegistry inherited from ProvisionListener; registering this instance
     * routes provision events to onProvisionCallback below.
     */
    private void registerProvisionListener() {
        eventBus.register(this);
        Logger2.i(LOG_TAG, "registered ProvisionManager notifications");
    }

    /**
     * An activated state of 0 is treated as not activated, and any other value passes.
     */
    private boolean checkPrerequisites() {
        // check if app is activated
        if (AppSettings.getInstance(context).getAppActivatedState() == 0) {
            Logger2.e(LOG_TAG, "application not activated");
            return false;
        }
        // check if credentials are set
        if (!CredentialUtils.areCredentialsSet(context)) {
            Logger2.e(LOG_TAG, "account information missing");
            return false;
        }

        return true;
    }

    /**
     * The profile id and NAI are URL-encoded but the target class is not, and the query is
     * appended to the configured base URL as is. Example: profileId "ab c" and nai "u@d" give
     * "?profileid=ab+c&username=u%40d&targetplatform=Android&targetclass=" followed by the
     * target_class string.
     */
    protected String getAuthorizationUrl(String profileId, String nai) throws UnsupportedEncodingException {
        String parameters = String.format("?profileid=%s&username=%s&targetplatform=Android&targetclass=%s",
                URLEncoder.encode(profileId, "UTF-8"), 
                URLEncoder.encode(nai, "UTF-8"),
                context.getString(R.string.target_class));
        String authUrl = ConfigManager.getInstance(context).getAuthorizationUrl();
        return authUrl + parameters;
    }

    /**
     * Ends any pending profile switch by unregistering from provision events and clearing the
     * stored event fields; authorizationResult is kept.
     */
    private void resetAuthorization() {
        unregisterProvisionListener();
        result = ProvisionStatus.Result.NONE;
        operationState = ProvisionStatus.OperationState.NONE;
    }

    private void unregisterProvisionListener() {
        eventBus.unregister();
        Logger2.i(LOG_TAG, "unregistered ProvisionManager notifications");
    }

    /**
     * Only Wi-Fi events matter. ONLINE starts authorization, and DISCONNECTED resets the switch
     * state so that no stale provision listener survives the connection. All other states are
     * ignored.
     */
    public void onConnectionEvent(OMConnectivityEvent event) {
        switch (event.getConnectionState()) {
        case ONLINE:
            String networkType = event.getNetworkType();
            if (!networkType.equals("wifi"))
                break;
            // Is this a user initiated connection
            ConnectionManager cm = ConnectionManager.getInstance(context);
            // Connections the client did not start itself are not checked.
            if (cm.isClientInitiatedConnection()) {
                doAuthorization();
            } else {
                Logger2.d(LOG_TAG, "Inherited connection - skipped user authorization check");
            }
            break;
        case DISCONNECTED:
            networkType = event.getNetworkType();
            if (networkType.equals("wifi")) {
                resetAuthorization();
            }
            break;
        }
    }

    @Override
    public void onProvisionCallback(OMProvisionEvent event) {
        operationState = event.getOperationState();
        result = event.getResult();
        if (operationState == ProvisionStatus.OperationState.PROVISION_COMPLETED) {
            switch (result) {
            case SUCCESS:
                Logger2.i(LOG_TAG, "profile replaced successfully");
                break;
            case SERVER_ERROR:
                Logger2.i(LOG_TAG, "server error");
                break;
            case NO_INTERNET_CONNECTION:
                Logger2.i(LOG_TAG, "no internet connection");
                break;
            case INVALID_PROFILEID:
            case INVALID_PROFILE_MODE:
            case INVALID_PIN:
                Logger2.e(LOG_TAG, "error - invalid profileid/pin");
                break;
            default:
                Logger2.e(LOG_TAG, "unknown error - ", result);
            }

            resetAuthorization();
        } else if (operationState == ProvisionStatus.OperationState.DOWNLOADED_RESOURCES) {
            Logger2.i(LOG_TAG, "downloading profile");
        }
        super.onProvisionCallback(event);
    }

    /**
     * The profile ids are compared case-insensitively, so "ABC" against "abc" counts as the same
     * profile and only resets. IN_PROGRESS keeps the listener for the completion event. BUSY and
     * NOT_POSSIBLE reset at once. Any other status is only logged.
     */
    protected void switchProfile(String profileId, String pin) {
        ConfigManager configManager = ConfigManager.getInstance(context);
        String configuredProfileId = configManager.getProfileID();
        if (configuredProfileId.compareToIgnoreCase(profileId) == 0) {
            Logger2.i(LOG_TAG, "not switching profile - current profile and configured profile are same");
            resetAuthorization();
            return;
        }
        try {
            ProvisionManager provisionManager = ProvisionManager.getInstance(context);
            ProvisionManager.ProvisionStatus status = provisionManager.doProvision(profileId, pin, null,
                    configManager.isTestProfile(), null, false, ActivationType.NONE);
            if (status == ProvisionManager.ProvisionStatus.STATUS_PROVISION_IN_PROGRESS) {
                Logger2.i(LOG_TAG, "provisioning in progress");
            } else if (status == ProvisionManager.ProvisionStatus.STATUS_BUSY) {
                Logger2.i(LOG_TAG, "a provisioning is already in progress");
                resetAuthorization();
            } else if (status == ProvisionManager.ProvisionStatus.STATUS_NOT_POSSIBLE) {
                Logger2.e(LOG_TAG, "provisioning failed - " + status);
                resetAuthorization();
            } else {
                Logger2.i(LOG_TAG, "provisioning status - " + status);
            }
        } catch (Exception e) {
            Logger2.e(LOG_TAG, "error downloading profile, will try on next connection");
            e.printStackTrace();
        }
    }

    /**
     * Accepts null, and logs an IOException instead of rethrowing it, so the caller's finally
     * block cannot throw.
     */
    private void closeStream(InputStream stream) {
        try {
            if (stream != null)
                stream.close();
        } catch (IOException e) {
            Logger2.e(LOG_TAG, "IOException: ", e.getMessage());
        }
    }
}
