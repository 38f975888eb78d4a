/*
 * Drives requests to an ACA server and applies the replies. Event-bus subscribers decide when a
 * credential, email, reissue or roam-retry request is needed and post a start event to a small
 * state machine. Its in-progress state builds a JSON body and sends it through a per-request
 * AcaHttpCallback, whose reply handler calls handleServerResponse or handleHttpError and then
 * posts a done event that returns the machine to idle. Result codes update stored credentials, the
 * ACA UI state, attempt timestamps and client activation, and broadcast state-change, response and
 * recording events. requestData is replaced by each body builder and read by later handlers, so it
 * always describes the latest request.
 */
package com.sollevel.aca;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pridevo.unifi.R;
import app.alert.AlertManager;
import app.connect.ConnectionManager;
import app.wifi.connection.WifiNetwork;
import app.connectivity.bus.EventBus;
import com.app.apache.ApacheHttpClient;
import app.core.http.HttpCallback;
import net.jalvovia.HttpResponse2;
import app.core.model.AccessType;
import app.core.model.CredentialType;
import app.connectivity.model.NetworkType;
import app.core.profile.AcaSettings;
import app.connectivity.profile.AccountsParser;
import app.connectivity.profile.AppSettings;
import app.connectivity.profile.ConfigManager;
import app.connectivity.profile.CredentialStore;
import app.preferences.ProvisionManager;
import app.preferences.ProvisionStatus;
import app.core.registry.ListenerRegistry;
import app.events.EventSubscriber;
import app.core.util.AndroidUtils;
import app.connectivity.util.Branding;
import app.core.util.ClientConfig;
import app.core.util.Crypto;
import app.util.StringUtils;
import app.core.util.TimeUtils;

import com.sollevel.events.OMAcaMigrationResponseEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMForceCollectLogsEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMRequestAcaReissueEvent;
import com.sollevel.jsonlog.activation.ActivationLog;
import com.sollevel.statemachine.AbstractState;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Manages the ACA migration process.
// Schedules ACA migration and re-issue requests at most once every 24 hrs and
// broadcasts events when an ACA migration response is received.
public class AcaMigrationManager {

    private static final String LOG_TAG = "OM.AcaMigrationManager";

    /**
     * Receives the UI-facing calls: notifications, intents, suspended-user handling. Until
     * setCallback is called it is null, and every use in this class then logs an error and either
     * skips the call or returns a null Intent.
     */
    private AlertManager callback;

    /**
     * Every result branch in handleServerResponse resets this, except two: AuthorizedRetryLater
     * while below the limit, and ValidEmail_FavoriteProfileNotFound, which leaves it untouched.
     */
    private int migrationRetryCount = 0;                                  // number of AuthorizedRetryLater re-attempts made so far
    /**
     * Static because the inner subscriber, callback and state classes reach it directly. It is
     * assigned once, in the private constructor that getInstance runs on its first call.
     */
    private static Context appContext;
    private static AcaMigrationManager instance;
    /**
     * Every outgoing request passes through this machine. Start events move it from idle to
     * in-progress, where the request is sent. Done events move it back, whether they come from a
     * reply or from the state timeout.
     */
    AcaRequestStateMachine stateMachine;
    private ProvisionEventSubscriber provisionListener;
    private EmailEventSubscriber emailListener;

    private ConnectionEventSubscriber connectionListener;

    private ReissueEventSubscriber reissueListener;

    /**
     * Written only by recordAcaResponse, and only for SendEmail and RsUserRetry request types.
     */
    private AcaResponseType lastAcaResponse = null;

    /**
     * Replaced by buildEmailRequestBody and buildAcaRequestBody each time a request is sent.
     * sendRecordingEvent and the OMAcaStateChangeEvent broadcasts read it, so each reply is
     * recorded against the most recently built request.
     */
    AcaRequestData requestData;

    /**
     * Persisted through AcaSettings as ordinal values. Reordering or inserting constants would
     * change the meaning of values already stored on the device.
     */
    public enum AcaUiState {
        NONE,
        EMAIL_VERIFICATION_START,
        EMAIL_VERIFIED,
        ENTER_ACTIVATION_CODE,
        ACTIVATION_CODE_ENTERED,
        SUCCEEDED,
        DEACTIVATED,
        RS_USER_TRY_AFTER_AUTH_SUCCESS,
    };

    /**
     * Values broadcast to listeners through OMAcaMigrationResponseEvent, by recordAcaResponse and
     * handleRoamServerUser.
     */
    public enum AcaResponseType {
        INIT,
        HTTPINTERFACE_ERRORS,
        INVALID_EMAIL_COMPANY_NOT_FOUND,
        VALID_EMAIL_FAVORITE_PROFILE_NOT_FOUND,
        EMAIL_SENT,
        RS_USER_RETRY_FAILED
    }

    /**
     * One instance is created for each request and is used once. It owns its ApacheHttpClient and
     * registers itself as that client's callback, so the reply for this request arrives in
     * httpInterfaceCallback below.
     */
    private class AcaHttpCallback implements HttpCallback {

        ApacheHttpClient httpRequest = null;
        private final String headerName = "X-OM-ACA-Key";
        private final String headerValue;

        /**
         * Sets the custom key header from a string resource and a JSON content type, and turns off
         * logging of both the posted body and the response body.
         */
        public AcaHttpCallback(String serverUrl, Context context) {
            headerValue = context.getResources().getString(R.string.aca_key_value);
            httpRequest = new ApacheHttpClient(this, serverUrl);
            httpRequest.setHeader(headerName, headerValue);
            httpRequest.setContentType("application/json");
            httpRequest.setLogResponseData(false);
            httpRequest.setLogPostData(false);

        }

        @Override
        public void httpInterfaceCallback(HttpResponse2 response) {
            // The status code is read from this callback's own client. The request type is the id
            // passed to sendHttpRequest, which is the AcaRequestType ordinal, so it can be
            // compared against ordinal() values.
            int statusCode = this.httpRequest.getStatusCode();
            int requestType = response.getRequestId();

            if (statusCode != 200) {
                // Only failed reissue requests touch the retry counter. While the stored count is
                // below 3 it is incremented; from then on each failure clears the unique BSSID
                // list instead. For example, counts 0, 1 and 2 become 1, 2 and 3, and the fourth
                // failure clears the list.
                if (requestType == AcaRequestType.AcaCredReissueRequest.ordinal()) {
                    AppSettings appSetting = AppSettings.getInstance(appContext);

                    if (appSetting.getAcaReissueRetryCount() < 3) {
                        appSetting.setAcaReissueRetryCount();
                    } else {
                        appSetting.clearUniqueBssidList();
                    }
                }
                // Every non-200 status lands here, including the negative codes the HTTP client
                // uses for a timeout or a connection error.
                handleHttpError(statusCode, this.httpRequest.getResponseData(), requestType);                     
            } else {
                ActivationLog.info(LOG_TAG,"processing ACA migration response stream");
                handleServerResponse(this.httpRequest.getResponseData(), requestType);
            }
            // Posted after both success and error handling. This is what takes the machine from
            // in-progress back to idle so that it can accept the next start event.
            sendAcaRequestDoneEvent();
        }

        /**
         * The requestType passed here comes back through HttpResponse2.getRequestId in
         * httpInterfaceCallback, and that is how the reply is routed.
         */
        public void sendHttpRequest(String url, int httpVerb, int requestType, String jsonBuff) {
            ActivationLog.info(LOG_TAG, "aca: sending request to requestUrl=", url);
            this.httpRequest.sendHttpRequest(url, httpVerb, jsonBuff, requestType);
        }
    }

    /**
     * Starts ACA work when the connection state changes.
     */
    private class ConnectionEventSubscriber extends EventSubscriber<OMConnectionProgressEvent> {
        @Override
        public void onEvent(OMConnectionProgressEvent event) {
            if (event != null) {
                // Compared by ordinal because AcaSettings stores the UI state as an int.
                int uiState = AcaSettings.getAcaUIState(appContext);
                boolean uiStateIsInRoamRetry = uiState == AcaUiState.RS_USER_TRY_AFTER_AUTH_SUCCESS.ordinal();

                switch (event.getStatus()) {
                    case CONNECTED:
                        // On CONNECTED, a check that includes reissue runs only when the activated
                        // state equals 2 and the UI is not waiting for a roam-server retry.
                        boolean isAppActivated = (2 == AppSettings.getInstance(appContext).getAppActivatedState());
                        if (isAppActivated && !uiStateIsInRoamRetry) {
                            checkAndStartRequest(true);
                        }
                        break;
                    case LOGIN_SUCCESS:
                        // Handles the roam-retry case. After a successful Wi-Fi login on a GIS
                        // network it posts an AcaCredRequest with a null email. The cast below
                        // depends on the Wi-Fi network-type check in this condition.
                        if (uiStateIsInRoamRetry && event.getNetworkType().equals(NetworkType.WIFI)) {
                            ActivationLog.debug(LOG_TAG,"logged in successfully");
                            WifiNetwork network = (WifiNetwork) event.getNetwork();
                            if (network.getAccessType().equals(AccessType.GIS))
                                sendAcaRequestStartEvent(AcaRequestType.AcaCredRequest, null);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Turns a user-supplied email address into a SendEmail start event whose payload carries that
     * address.
     */
    private class EmailEventSubscriber extends EventSubscriber<OMAcaEmailAddressProvidedEvent> {
        @Override
        public void onEvent(OMAcaEmailAddressProvidedEvent event) {
            String emailAddress = event.getEmailAddress();
            // Send email request
            sendAcaRequestStartEvent(AcaRequestType.SendEmail, emailAddress);
        }
    }

    private class ProvisionEventSubscriber extends EventSubscriber<OMProvisionEvent> {
        @Override
        public void onEvent(OMProvisionEvent event) {
            // Read before the startup check, but used only when provisioning completed
            // successfully.
            boolean isAppActivated = (2 == AppSettings.getInstance(appContext).getAppActivatedState());
            // Provision events flagged as startup are ignored entirely.
            if (event.isStartUp())
                return;

            // On a successful provision, the UI state is reset to NONE before the migration check.
            // A later server reply can then set the UI state again.
            if (isProvisionSuccess(event.getOperationState(), event.getResult())) {
                // Reset ACA UI State.
                AcaSettings.setAcaUIState(appContext, AcaUiState.NONE.ordinal());
                ActivationLog.info(LOG_TAG,"Received provision completed with success..");

                // Passes false, so this path can start a migration but never a reissue. Only the
                // CONNECTED path considers reissue.
                if (isAppActivated) {
                    // Check if ACA migration is required and start request
                    checkAndStartRequest(false);
                }
            }
        }
    }

    /**
     * Handles an explicit reissue request. This path skips needsAcaReissue and hasDayElapsed and
     * posts straight to the state machine, but only when the client is online.
     */
    private class ReissueEventSubscriber extends EventSubscriber<OMRequestAcaReissueEvent> {
        @Override
        public void onEvent(OMRequestAcaReissueEvent event) {
            ActivationLog.info(LOG_TAG, "received aca cred reissue required");

            ConnectionManager cm = ConnectionManager.getInstance(appContext);
            boolean isConnected = cm.isOnline();

            if (isConnected) {
                ActivationLog.info(LOG_TAG, "Client is online sending re-issue request");
                postRequestStartEvent(AcaRequestType.AcaCredReissueRequest);
            } else {
                ActivationLog.info(LOG_TAG, "Client is offline not sending re-issue request");
            }
        }
    }

    /**
     * Carries an AcaRequestPayload. RequestInProgressState.onEnter reads it back through
     * getPayload to decide which request to send.
     */
    class AcaRequestStartEvent extends StateMachineEvent {
        public AcaRequestStartEvent(AcaRequestType requestType, String emailAddress) {
            super("AcaRequestStartEvent");
            payload = new AcaRequestPayload(requestType, emailAddress);
        }
        public AcaRequestStartEvent(AcaRequestType requestType) {
            super("AcaRequestStartEvent");
            payload = new AcaRequestPayload(requestType);
        }
    }

    class AcaRequestDoneEvent extends StateMachineEvent {
        public AcaRequestDoneEvent() {
            super("AcaRequestDoneEvent");
        }
    }

    /**
     * Subclasses State so it can travel as a state-machine payload. The one-argument constructor
     * leaves emailAddress as an empty string, while the two-argument form stores whatever it is
     * given, including the null from the connection subscriber.
     */
    class AcaRequestPayload extends State {
        public AcaRequestPayload(AcaRequestType requestType, String emailAddress) {
            super();
            this.requestType = requestType;
            this.emailAddress = emailAddress;
        }

        public AcaRequestPayload(AcaRequestType requestType) {
            super();
            this.requestType = requestType;
        }

        public String getEmailAddress() {
            return emailAddress;
        }

        public AcaRequestType getRequestType() {
            return requestType;
        }

        private AcaRequestType requestType;
        private String emailAddress = "";
    }

    /**
     * Declares only two transitions: idle to in-progress on a start event, and in-progress to idle
     * on a done event. ExitState is reported as the final state, but no declared transition leads
     * to it.
     */
    private class AcaRequestStateMachine extends StateMachine {
        IdleState idleState;
        ExitState exitState;
        RequestInProgressState inProgressState;

        public AcaRequestStateMachine(Context c, String smName, String smOwnerName) {
            super(c, smName, smOwnerName);
            // The machine is started from its own constructor, so building the manager is enough
            // to have it accepting events.
            super.start();

        }

        @Override
        protected void createStates() {
            idleState = new IdleState(this);
            exitState = new ExitState(this);
            inProgressState = new RequestInProgressState(this);
        }

        @Override
        public AbstractState getFinalState() {
            return exitState;
        }

        @Override
        public AbstractState getInitialState() {
            return idleState;
        }

        @Override
        protected void initializeTransitionTable() {
            this.addTransition(AcaRequestStartEvent.class, idleState, inProgressState);
            this.addTransition(AcaRequestDoneEvent.class, inProgressState, idleState);

            // Bounds how long the machine can stay in progress. When the state's timeout fires,
            // onTimeout posts a done event, which frees the machine even if no HTTP reply ever
            // arrives.
            int requestTimeout = 60;

            this.setStateTimeout(inProgressState, requestTimeout);
        }

        /**
         * Accepts both event types declared in the transition table and rejects every other type
         * by returning false.
         */
        @Override
        protected boolean onEvent(StateMachineEvent event) {
            Class<? extends StateMachineEvent> eventType = event.getClass();

            if (eventType.equals(AcaRequestStartEvent.class)) {
                return acceptStartEvent();
            }
            if (eventType.equals(AcaRequestDoneEvent.class)) {
                return acceptDoneEvent();
            }

            return false;
        }

        // This event is always accepted.
        private boolean acceptDoneEvent() {
            return true;
        }

        private boolean acceptStartEvent() {
            return true;
        }

        @Override
        public String getOwnerName() {
            return null;
        }

        /**
         * Initial state and the resting state between requests. It adds only logging on entry.
         */
        class IdleState extends AbstractState {
            public IdleState(StateMachine s) {
                super("IdleState", s);
            }

            @Override
            public void onEnter() {
                super.onEnter();
                ActivationLog.info(logTag, "IdleState.onEnter()");
            }
        }

        /**
         * Returned by getFinalState. It has no behaviour of its own.
         */
        class ExitState extends AbstractState {
            public ExitState(StateMachine s) {
                super("ExitState", s);
            }
        }

        /**
         * Sends exactly one request on entry, chosen by the payload's request type.
         */
        class RequestInProgressState extends AbstractState {
            public RequestInProgressState(StateMachine s) {
                super("AcaRequestInProgressState", s);
            }

            /**
             * Posts the credential body to the migration URL from ConfigManager. If building or
             * sending throws, the error is only logged. With no reply coming, the state timeout is
             * what returns the machine to idle.
             */
            private void sendCredRequest(AcaRequestType requestType) {
                try {
                    String requestUrl = ConfigManager.getInstance(appContext).getACAMigrationURL();              
                    String jsonBuff = buildAcaRequestBody(requestType);
                    // The client is constructed with ClientConfig.serverUrl, but the request
                    // itself is sent to requestUrl.
                    AcaHttpCallback httpCallback = new AcaHttpCallback(ClientConfig.serverUrl, AcaMigrationManager.appContext);
                    httpCallback.sendHttpRequest(requestUrl, 1, requestType.ordinal(), jsonBuff);
                } catch (UnsupportedEncodingException exp) {
                    ActivationLog.error(logTag, exp.getMessage());
                }catch (Exception exp) {
                    ActivationLog.error(logTag, exp.getMessage());
                }
            }

            /**
             * Runs when a start event moves the machine into this state.
             */
            @Override
            public void onEnter() {
                super.onEnter();
                ActivationLog.info(logTag, "AcaRequestInProgressState.onEnter()");
                State payload = this.getPayload();
                // The instanceof test is already false for null, and it also filters out payloads
                // of any other State type.
                if (payload != null && payload instanceof AcaRequestPayload) {
                    AcaRequestPayload requestPayload = (AcaRequestPayload) payload;
                    // The activation log counter is incremented once for each typed payload,
                    // before the request type is examined.
                    ActivationLog.incrementCounter();
                    switch (requestPayload.getRequestType()) {
                        // AcaCredRequest and RsUserRetry share the same body builder and URL. The
                        // server reply handling tells them apart by the request-type ordinal.
                        case AcaCredRequest:
                        case RsUserRetry:

                            AcaRequestType requestType = requestPayload
                                    .getRequestType();

                            ActivationLog.info(logTag, "aca: Sending ACARequestType = ", requestType);
                            sendCredRequest(requestType);
                            break;
                        // The email address is logged through infoFiltered at level 2 rather than
                        // plain info.
                        case SendEmail:
                            String emailId = requestPayload.getEmailAddress();
                            ActivationLog.infoFiltered(2, logTag, "aca: Sending email request with EmailId: ", emailId);
                            sendEmailRequest(emailId);
                            break;
                        // Reissue uses its own URL and a body that includes the stored activation
                        // email.
                        case AcaCredReissueRequest:
                            ActivationLog.info(logTag, "aca: Sending aca cred reissue request..");
                            sendReissueRequest();
                            break;
                        // No request is sent for other types, so only the state timeout brings the
                        // machine back to idle.
                        default:
                            ActivationLog.info(logTag, "Unkown request type");
                            break;
                    }
                }
            }

            @Override
            public void onExit() {
                super.onExit();
            }

            /**
             * After the base timeout handling, posts the same done event a reply would, so a
             * silent server cannot keep the machine stuck in progress.
             */
            @Override
            public void onTimeout() {
                super.onTimeout();
                sendAcaRequestDoneEvent();
            }


            /**
             * Sends the email request to the migration URL. Unlike its two sibling senders, it
             * catches only UnsupportedEncodingException.
             */
            private void sendEmailRequest(String emailId) {
                try {
                    String jsonBuff = buildEmailRequestBody(emailId);
                    String serverUrl = ConfigManager.getInstance(appContext).getACAMigrationURL();
                    AcaHttpCallback httpCallback = new AcaHttpCallback(ClientConfig.serverUrl, AcaMigrationManager.appContext);
                    httpCallback.sendHttpRequest(serverUrl, 1, AcaRequestType.SendEmail.ordinal(), jsonBuff);       
                } catch (UnsupportedEncodingException exp) {
                    ActivationLog.error(logTag, exp.getMessage());              
                }
            }

            /**
             * Targets getAcaReissueURL rather than the migration URL. The body is built with the
             * reissue type, which adds the stored activation email.
             */
            private void sendReissueRequest() {
                try {
                    String jsonBuff = buildAcaRequestBody(AcaRequestType.AcaCredReissueRequest);
                    String serverUrl = ConfigManager.getInstance(appContext).getAcaReissueURL();

                    AcaHttpCallback httpCallback = new AcaHttpCallback(ClientConfig.serverUrl, AcaMigrationManager.appContext);
                    httpCallback.sendHttpRequest(serverUrl, 1, AcaRequestType.AcaCredReissueRequest.ordinal(), jsonBuff);       
                } catch (Exception exp) {
                    ActivationLog.error(logTag, exp.getMessage());              
                }
            }
         }
    }

    /**
     * Stores the context statically, creates and starts the state machine, then subscribes the
     * four event-bus subscribers. Each subscribe method first removes any subscriber it registered
     * before.
     */
    private AcaMigrationManager(Context c) {
        appContext = c;
        stateMachine = new AcaRequestStateMachine(c, "OM.AcaMigrationStateMachine", "OM.AcaMigrationManager");
        // Subscribe events of interest.
        subscribeConnectionEvents();
        subscribeReissueEvents();
        subscribeEmailEvents();
        subscribeProvisionEvents();

        ListenerRegistry.registerAcaMigrationListener(appContext);
    }

    /**
     * Only the context passed on the first call is used. Later callers receive the existing
     * instance, and their context is ignored.
     */
    public static synchronized AcaMigrationManager getInstance(Context context) {
        if (instance == null)
            instance = new AcaMigrationManager(context);

        return instance;
    }

    /** The app's AlertManager, which shows the ACA notifications and screens. */
    public void setCallback(AlertManager callback) {
        this.callback = callback;
    }

    /**
     * Check if ACA migration is required and initiate a request.
     */
    private synchronized void checkAndStartRequest(boolean checkReissue) {
        // Migration takes priority: it runs when needed and 24 hours have passed since the last
        // migration attempt. Otherwise reissue is considered, but only when checkReissue is true.
        // Failing both, the manual credentials may be restored. For example, if migration is
        // needed but was attempted an hour ago, control falls through the first branch. The
        // restore branch then does nothing, because migration is needed only while ACA is enabled
        // in accounts, and restore requires it to be disabled.
        if (this.needsAcaMigration() && hasDayElapsed(AppSettings.getInstance(appContext).getACAMigrationAttemptTS())) {
            postRequestStartEvent(AcaRequestType.AcaCredRequest);
        } else if (checkReissue && this.needsAcaReissue() && hasDayElapsed(AppSettings.getInstance(appContext).getACAReissueAttemptTS())) {
            postRequestStartEvent(AcaRequestType.AcaCredReissueRequest);
        } else {
            // ACA not required, check whether we need to revert the non-aca profile.
            ConfigManager config = ConfigManager.getInstance(appContext);
            boolean isAcaEnabledInAccounts = config.isACAEnaledInAccounts();
            boolean isAcaMigrated = CredentialStore.getInstance(appContext).getCredType() == CredentialType.ACA_MIGRATED;
            // Restore happens only when the accounts no longer enable ACA while the stored
            // credentials are still of type ACA_MIGRATED.
            boolean needsRestore = !isAcaEnabledInAccounts && isAcaMigrated;

            if (needsRestore) {
                // Revert to the stored non-aca credentials.
                ActivationLog.info(LOG_TAG,"ACA is disabled in accounts, and ACAMigrated credentials are available..");
                restoreNonAcaCredentials(config);
            }
        }
    }

    /**
     * Check if account profiles direct us to perform ACA migration.
     * If ACA migration is needed, also check if ACA already migrated.
     *
     * @return true if ACA migration is needed.
     */
    private boolean needsAcaMigration() {
        // True only when accounts enable ACA and the stored credential type is neither
        // ACA_MIGRATED nor AUTO_ASSIGNED. Either of those two types counts as already migrated.
        boolean isACAEnabledInAccounts = false;

        ConfigManager config = ConfigManager.getInstance(appContext);
        isACAEnabledInAccounts = config.isACAEnaledInAccounts();
        CredentialType credType = CredentialStore.getInstance(appContext).getCredType();
        boolean hasAcaCreds = (credType == CredentialType.ACA_MIGRATED ||
                credType == CredentialType.AUTO_ASSIGNED);
        boolean needsMigration = false;
        if (isACAEnabledInAccounts) {
            if (!hasAcaCreds) {
                ActivationLog.info(LOG_TAG,"ACA is enabled in accounts, but ACA credentials are " +
                        "not available..initiating ACA migration process");
                needsMigration = true;
            } else
                ActivationLog.info(LOG_TAG,"Already migrated to ACA");
        }
        return needsMigration;
    }

    /*
    * Returns true if aca reissue is required
    * */
    private boolean needsAcaReissue() {
        // Applies only to auto-assigned credentials. Missing credential data is checked first; the
        // stored auth-check result is consulted only when nothing is missing.
        boolean needsReissue = false;

        if (CredentialStore.getInstance(appContext).isAutoAssignedCredentials()) {
            if (isAcaCredentialsEmpty()) {
                ActivationLog.info(LOG_TAG,"aca:isACACredEmpty() returned true, need to start reissue request");
                needsReissue = true;
            } else if (isAuthCheckRejected()) {
                ActivationLog.info(LOG_TAG,"aca:CredentailsCheck rejected the creds, need to start reissue request");
                needsReissue = true;
            }
        }

        return needsReissue;
    }

    /**
     * A missing username or domain is enough on its own to require a reissue. The auth token and
     * secret are checked only when both of those are present.
     */
    private boolean isAcaCredentialsEmpty() {
        CredentialStore credStore = CredentialStore.getInstance(appContext);
        boolean needsReissue = false;

        String username = credStore.getUserName();
        String domain = credStore.getDomain();

        if (StringUtils.isNullOrEmpty(username) || StringUtils.isNullOrEmpty(domain)) {
            needsReissue = true;
        } else {
            String acaUserAuthToken = credStore.getAcaUserAuthToken();
            String acaSecret = credStore.getAcaSecret();

            if (StringUtils.isNullOrEmpty(acaUserAuthToken) ||
                    StringUtils.isNullOrEmpty(acaSecret)) {
                ActivationLog.info(LOG_TAG,"isACACredEmpty: dynamic password param/s missing, re-issue required..");
                needsReissue = true;
            }
        }
        return needsReissue;
    }

    /**
     * Requires an exact, case-sensitive match with "REJECTED". A successful reissue resets the
     * stored result to "UNRESOLVED" when credential checks are enabled.
     */
    private boolean isAuthCheckRejected() {
        boolean autheckFailed = false;

        CredentialStore credStore = CredentialStore.getInstance(appContext);
        String authCheckResult = credStore.getAuthCheckResult();

        if (authCheckResult.equals("REJECTED")) {
            autheckFailed = true;
        }

        return autheckFailed;
    }

    /**
     * Posts a start event with no email, so the payload's email stays as an empty string.
     */
    private void postRequestStartEvent(AcaRequestType requestType) {
        AcaRequestStartEvent event = new AcaRequestStartEvent(requestType);
        stateMachine.postEvent(event);
    }

    /**
     * Same as postRequestStartEvent, but asks the state machine to deliver the event after delayMS
     * milliseconds. The AuthorizedRetryLater branch uses it with 180000, which is 3 minutes.
     */
    public void sendStartAcaRequestDelayedEvent(AcaRequestType requestType, int delayMS) {
        AcaRequestStartEvent startEvent = new AcaRequestStartEvent(requestType);
        stateMachine.postEvent(startEvent, delayMS);
    }

    /**
     * Compares wall-clock milliseconds against 86400000, which is 24 × 60 × 60 × 1000. A stored
     * timestamp of 0, saved after most replies, reads as elapsed, so the next check goes ahead at
     * once. A timestamp from one hour ago gives 3600000, which is under the limit, so the result
     * is false. A timestamp in the future makes the difference negative, which also gives false.
     */
    private boolean hasDayElapsed(long lastCheckTs) {
        boolean elapsed = false;

        long currentTS = System.currentTimeMillis();
        ActivationLog.info(LOG_TAG,"Current timestamp:", String.valueOf(currentTS),
                " Last check timestamp:", String.valueOf(lastCheckTs));

        long elapsedTime = currentTS - lastCheckTs;

        // The log line is skipped when lastCheckTs is 0, because a zero timestamp means no pending
        // wait rather than a real earlier attempt.
        if (elapsedTime >= 86400000L) {
            if (lastCheckTs > 0)
                ActivationLog.info(LOG_TAG,"24 hrs have elapsed");

            elapsed = true;
        } else {
            ActivationLog.info(LOG_TAG,"24 hrs have not elapsed");
        }

        return elapsed;
    }

    /**
     * Store the current non-aca credentials for later restoration.
     */
    private void storeNonAcaCredentials() {
        // Snapshots the current prefix, username, domain and password before ACA credentials
        // overwrite them. restoreNonAcaCredentials reads these saved values later.
        ActivationLog.info(LOG_TAG,"Storing non-aca credentials..");
        CredentialStore credStore = CredentialStore.getInstance(appContext);
        AcaSettings.saveNonAcaCredentials(appContext, credStore.getPrefix(), credStore.getUserName(),
                credStore.getDomain(), credStore.getPassword());
    }

    /**
     * Restore the stored non-aca credentials and re-enable account settings.
     */
    private void restoreNonAcaCredentials(ConfigManager config) {
        // Undoes a migration. It clears the dynamic ACA data, re-enables account settings and
        // rebuilds the accounts, then writes back the saved manual credentials. The edit flag
        // comes from the rebuilt accounts, and the password is written as an empty string when
        // none was saved.
        ActivationLog.info(LOG_TAG,"Restoring non-aca creds");
        CredentialStore credStore = CredentialStore.getInstance(appContext);
        credStore.setDynamicCredData("", "", "", "");
        AppSettings.getInstance(appContext).enableAccountSettings(true);
        config.createAccounts();
        AccountsParser accounts = config.getAccounts();
        credStore.setCredentials(AcaSettings.getNonAcaPrefix(appContext), AcaSettings.getNonAcaUserName(appContext),
                AcaSettings.getNonAcaDomain(appContext), accounts.allowEditCache());
        String nonAcaPwd = AcaSettings.getNonAcaPwd(appContext);
        credStore.setPassword(nonAcaPwd != null ? nonAcaPwd : "");
        // Cleared only after every saved value above has been read, because clearing first would
        // lose the credentials being restored.
        AcaSettings.clearPref(appContext);
        EventBus.getInstance().broadcast(new OMAcaStateChangeEvent(OMAcaStateChangeEvent.change_type.reverted_to_manual_assigned,
                requestData, CredentialType.MANUAL_ASSIGNED));
    }


    /**
     * Both the completed operation state and the SUCCESS result are required.
     */
    private boolean isProvisionSuccess(ProvisionStatus.OperationState state, ProvisionStatus.Result result) {
        return (state == ProvisionStatus.OperationState.PROVISION_COMPLETED && result == ProvisionStatus.Result.SUCCESS);
    }

    /**
     * The server's dialer id replaces the stored client id only when it is non-empty, not "-1",
     * and different from the current value.
     */
    private void saveDialerId(String dialerId) {
        AppSettings appSetting = AppSettings.getInstance(appContext);
        String advClientID = appSetting.getClientID();
        if (!StringUtils.isNullOrEmpty(dialerId) && !dialerId.equals("-1") && !dialerId.equals(advClientID)) {
            AppSettings.setClientID(appContext, dialerId);
            ActivationLog.info(LOG_TAG,"DialerId=", dialerId, " saved during aca migration success");
        }
    }

    /**
     * Unsubscribing the previous subscriber first means repeated calls leave exactly one active
     * subscriber of this kind.
     */
    void subscribeProvisionEvents() {
        if (provisionListener != null) {
            EventBus.getInstance().unsubscribe(provisionListener);
        }
        provisionListener = new ProvisionEventSubscriber();
        EventBus.getInstance().subscribe(OMProvisionEvent.class, provisionListener);
    }

    void subscribeConnectionEvents() {
        if (connectionListener != null) {
            EventBus.getInstance().unsubscribe(connectionListener);
        }
        connectionListener = new ConnectionEventSubscriber();
        EventBus.getInstance().subscribe(OMConnectionProgressEvent.class, connectionListener);
    }

    void subscribeReissueEvents(){
        if (reissueListener != null) {
            EventBus.getInstance().unsubscribe(reissueListener);
        }
        reissueListener = new ReissueEventSubscriber();
        EventBus.getInstance().subscribe(OMRequestAcaReissueEvent.class, reissueListener);
    }

    void subscribeEmailEvents(){
        if (emailListener != null) {
            EventBus.getInstance().unsubscribe(emailListener);
        }
        emailListener = new EmailEventSubscriber();
        EventBus.getInstance().subscribe(OMAcaEmailAddressProvidedEvent.class, emailListener);
    }

    /**
     * Public entry point for starting a request that carries an email address. The address may be
     * null, as the roam-retry path passes.
     */
    public void sendAcaRequestStartEvent(AcaRequestType requestType, String emailId) {
        AcaRequestStartEvent requestStartEvent = new AcaRequestStartEvent(requestType, emailId);
        stateMachine.postEvent(requestStartEvent);
    }

    /**
     * Public so that both the HTTP callback and the in-progress state's timeout can return the
     * machine to idle.
     */
    public void sendAcaRequestDoneEvent() {
        AcaRequestDoneEvent requestDoneEvent = new AcaRequestDoneEvent();
        stateMachine.postEvent(requestDoneEvent);
    }


    /**
     * The recording event is sent before the branching, with an HTTP code of "200". If parsing
     * fails, the result is an empty string, which matches no named code and falls into the final
     * else branch. Result codes are compared case-insensitively.
     */
    private void handleServerResponse(String serverResponse, int requestType) {
        try {
            String result_code = parseResultField(serverResponse);
            sendRecordingEvent(String.valueOf(200), "", result_code, serverResponse);
            boolean sendNotifications = false;
            AppSettings appSetting = AppSettings.getInstance(appContext);
            ActivationLog.info(LOG_TAG,"server response result", result_code);

            // Success clears the retry count and the attempt timestamp. It then stores the
            // returned credentials and passes the response's status field to AcaStatusHandler.
            if (result_code.equalsIgnoreCase("Success")) {
                migrationRetryCount = 0;                                              // set back re-try count to zero
                appSetting.saveACAMigrationAttemptTS(0);

                String status = parseStatusField(serverResponse);

                applyProvisionedCredentials(serverResponse, requestType);
                AcaStatusHandler aca = AcaStatusHandler.getInstance(appContext);
                aca.handleStatus(status, true);
                sendNotifications = true;
            }
            else if (result_code.equalsIgnoreCase("emailRequired")) {
                migrationRetryCount = 0;  // set back re-try count to zero
                appSetting.saveACAMigrationAttemptTS(0);
                ArrayList<String> list = parseDomainList(serverResponse);
                AcaSettings.setAcaDomainList(appContext, list);
                // Receives the freshly parsed list. The deactivate call below reads it back from
                // AcaSettings instead.
                onEmailVerificationStart(list);                
                AcaSettings.setAcaUIState(appContext, AcaUiState.EMAIL_VERIFICATION_START.ordinal());
                recordAcaResponse(requestType, AcaResponseType.INIT);
                deactivateClient(makeEmailRequiredIntent(AcaSettings.getAcaDomainList(appContext)), OMAcaStateChangeEvent.change_type.aca_deactivated);
                sendNotifications = true;
            } else if (result_code.equalsIgnoreCase("InvalidEmail_CompanyNotFound")) {
                migrationRetryCount = 0;  // set back re-try count to zero
                appSetting.saveACAMigrationAttemptTS(0);
                recordAcaResponse(requestType, AcaResponseType.INVALID_EMAIL_COMPANY_NOT_FOUND);
                ActivationLog.collectLog("ACA_MIGRATION");
                sendNotifications = true;
            } 
            
            else if (result_code.equalsIgnoreCase("ValidEmail_FavoriteProfileNotFound")) {
                ActivationLog.info(LOG_TAG,"valid email address but favorite profile not found");
                recordAcaResponse(requestType, AcaResponseType.VALID_EMAIL_FAVORITE_PROFILE_NOT_FOUND);
                ActivationLog.collectLog("ACA_MIGRATION");
                sendNotifications = true;
            } else if (result_code.equalsIgnoreCase("EmailSent")) {
                migrationRetryCount = 0;                                            // set back re-try count to zero
                appSetting.saveACAMigrationAttemptTS(0);
                AcaSettings.setAcaUIState(appContext, AcaUiState.EMAIL_VERIFIED.ordinal());
                recordAcaResponse(requestType, AcaResponseType.EMAIL_SENT);
                deactivateClient(makeEmailVerifiedIntent(AcaSettings.getAcaDomainList(appContext)), OMAcaStateChangeEvent.change_type.aca_deactivated);
                sendNotifications = true;
            } else if (result_code.equalsIgnoreCase("Deactivate_UserSuspended")) {
                migrationRetryCount = 0;                                              // set back re-try count to zero
                appSetting.saveACAMigrationAttemptTS(0);
                AcaSettings.setAcaUIState(appContext, AcaUiState.DEACTIVATED.ordinal());
                
                EventBus.getInstance().broadcast(new OMForceCollectLogsEvent(null,"activation",
                    "ACA_DEACTIVATE_USER_SUSPENDED"));                
                // A nonzero activated state leads to deactivation with an intent from the
                // callback. Zero means the client is already deactivated, and only the callback is
                // informed.
                int appActivatedState = appSetting.getAppActivatedState();
                if (appActivatedState != 0)
                    onUserSuspendedActivated();
                else
                    onUserSuspendedDeactivated();
                sendNotifications = true;
            } else if (result_code.equalsIgnoreCase("ServiceNotEnabled") ||
                    result_code.equalsIgnoreCase("ServerError")) {
                // These two codes store the current time as the last attempt, so hasDayElapsed
                // blocks the next migration for 24 hours. No notifications are sent.
                migrationRetryCount = 0;                                              // set back re-try count to zero
                ActivationLog.info(LOG_TAG,"Received ", result_code, ", will retry after 24 hours");
                appSetting.saveACAMigrationAttemptTS(System.currentTimeMillis());
            } else if (result_code.equalsIgnoreCase("AuthorizedRetryLater")) {
                appSetting.saveACAMigrationAttemptTS(System.currentTimeMillis());
                ConnectionManager connManager = ConnectionManager.getInstance(appContext);
                boolean isConnected = connManager.isWifiConnected() || connManager.isMdsConnected();
                if (migrationRetryCount < 3 && isConnected) {
                    sendStartAcaRequestDelayedEvent(AcaRequestType.AcaCredRequest, 180000);
                    migrationRetryCount++;
                    ActivationLog.info(LOG_TAG,"Received ", result_code, "retrying re-attempt #", migrationRetryCount);
                } else {
                    migrationRetryCount = 0;
                    ActivationLog.info(LOG_TAG,"Received ", result_code, "reached maximum number of re-tries, isConnected=", isConnected);
                }
            } else if (result_code.equalsIgnoreCase("NoAction")) {
                migrationRetryCount = 0;
                ActivationLog.info(LOG_TAG,"Received NoAction, nothing to do..");
            } else if (result_code.equalsIgnoreCase("RS_AuthorizationFailed_Retry")) {
                migrationRetryCount = 0;                                             // set back re-try count to zero
                handleRoamServerUser(requestType);
                sendNotifications = true;
            } else {
                migrationRetryCount = 0;
                appSetting.saveACAMigrationAttemptTS(0);
                ActivationLog.info(LOG_TAG,"unknown response code", result_code);
                sendNotifications = true;
            }

            // Only the branches that set the flag above notify the callback. The retry-later,
            // server-error and NoAction codes do not.
            if (sendNotifications)
                dispatchNotifications();
        } catch (Exception e) {
            // Any exception is logged and swallowed. The calling HTTP callback still posts the
            // done event afterwards.
            ActivationLog.error(LOG_TAG,e.getMessage());
        }
    }

    /**
     * Tells the callback to refresh its notifications, or logs an error when no callback is set.
     */
    private void dispatchNotifications() {
        if (callback != null)
            callback.handleNotifications();
        else
            ActivationLog.error(LOG_TAG, "handleNotifications : Callback is null!");
    }

    /**
     * Maps the code into the recorded fields. -3 gives errors "timeout" and -1 gives
     * "connectionerror", each with an empty code. Any other value, such as 404, gives code "404"
     * with an empty errors field.
     */
    private void handleHttpError(int errorCode, String errorMsg, int requestType) {
        String errors;
        String errorCodeStr;

        // -3 marks a request timeout, -1 a connection error
        if (errorCode == -3) {
            errors = "timeout";
            errorCodeStr = "";
        } else if (errorCode != -1) {
            errorCodeStr = String.valueOf(errorCode);
            errors = "";
        } else {
            errors = "connectionerror";
            errorCodeStr = "";
        }

        ActivationLog.error(LOG_TAG,"http error code " + errorCode);
        ActivationLog.info(LOG_TAG,"Response: ", errorMsg);

        // This has an effect only for SendEmail and RsUserRetry requests. For other request types,
        // only the recording event is sent.
        recordAcaResponse(requestType, AcaResponseType.HTTPINTERFACE_ERRORS);
        sendRecordingEvent(errorCodeStr, errors, "", "");
    }

    /**
     * Filters by request-type ordinal, so only email and roam-retry requests update
     * lastAcaResponse and broadcast an OMAcaMigrationResponseEvent.
     */
    private void recordAcaResponse(int requestType, AcaResponseType aresponse) {
        if ((requestType == AcaRequestType.SendEmail.ordinal()) ||
                (requestType == AcaRequestType.RsUserRetry.ordinal())) {
            ActivationLog.info(LOG_TAG,"lastAcaSendEmailResponse=", aresponse);


            lastAcaResponse = aresponse;
            sendAcaMigrationResponse(aresponse);
        }
    }

    /**
     * A reply to an RsUserRetry request is reported as RS_USER_RETRY_FAILED. Any other request
     * moves the UI into the roam-retry state and calls the callback. ConnectionEventSubscriber
     * later uses that state to resend AcaCredRequest after a GIS Wi-Fi login.
     */
    private void handleRoamServerUser(int requestType) {
        ActivationLog.info(LOG_TAG,"handleRoamServerUser");
        if (requestType == AcaRequestType.RsUserRetry.ordinal()) {
            ActivationLog.collectLog("ACA_MIGRATION");
            sendAcaMigrationResponse(AcaResponseType.RS_USER_RETRY_FAILED);
        } else {
            // If the UI is already in the roam-retry state, a repeated reply returns before logs
            // are collected or the callback is called a second time.
            int oldState = AcaSettings.getAcaUIState(appContext);
            if (oldState == AcaUiState.RS_USER_TRY_AFTER_AUTH_SUCCESS.ordinal()) {
                // Ignore this request, since we already handled this message.
                return;
            }
            ActivationLog.collectLog("ACA_MIGRATION");
            AcaSettings.setAcaUIState(appContext, AcaUiState.RS_USER_TRY_AFTER_AUTH_SUCCESS.ordinal());
            if (callback != null)
                callback.handleRoamServerUser();
            else
                ActivationLog.error(LOG_TAG, "getAcaEmaVerifiedScreenIntent : Callback is null!");
        }
    }

    /**
     * Asks the callback for the screen to open next. Deactivation proceeds even when there is no
     * callback and the intent is null.
     */
    private void onUserSuspendedActivated() {
        Intent nextIntent;
        if (callback != null)
            nextIntent = callback.handleUserSuspendedInActivated();
        else {
            ActivationLog.error(LOG_TAG, "handleUserSuspendedInActivated : Callback is null!");
            nextIntent = null;
        }
        deactivateClient(nextIntent, OMAcaStateChangeEvent.change_type.aca_user_suspended_deactivated);
    }

    private void onUserSuspendedDeactivated() {
        if (callback != null)
            callback.handleUserSuspendedInDeactivated();
        else
            ActivationLog.error(LOG_TAG, "handleUserSuspendedInDeactivated : Callback is null!");
    }


    /**
     * Broadcasts aca_success with the current requestData before telling the callback.
     */
    private void onAcaSucceeded() {
        EventBus.getInstance().broadcast(new OMAcaStateChangeEvent(OMAcaStateChangeEvent.change_type.aca_success, requestData, CredentialType.ACA_MIGRATED));
        if (callback != null)
            callback.handleAcaSucceeded();
        else
            ActivationLog.error(LOG_TAG, "handleAcaSucceeded : Callback is null!");
    }

    /**
     * Returns early when the UI is already at EMAIL_VERIFICATION_START. Otherwise it saves the
     * current profile id so that a later email request body uses it.
     */
    private void onEmailVerificationStart(ArrayList<String> list) {
    	if( AcaUiState.EMAIL_VERIFICATION_START.ordinal() ==  AcaSettings.getAcaUIState(appContext) ) {
    		ActivationLog.info(LOG_TAG,"Already set EMAIL_VERIFICATION_START, not launching AcaEmailVerificationStartActivity..");
    		return;
    	}
    	
        // buildEmailRequestBody reads the profile id from AcaSettings rather than ConfigManager,
        // and this line is what fills that setting.
        String profileID = ConfigManager.getInstance(appContext).getProfileID();
        AcaSettings.setProfileId(appContext, profileID);
        ActivationLog.collectLog("ACA_MIGRATION");
    }

    /**
     * Asks the callback to open the email-verified screen with the given domains. Without a
     * callback, only an error is logged.
     */
    private void onEmailVerifiedStart(ArrayList<String> list) {
        if (callback != null)
            callback.launchAcaEmailVerifiedActivity(list);
        else
            ActivationLog.error(LOG_TAG, "launchAcaEmailVerifiedActivity : Callback is null!");

    }

    /**
     * Asks the callback to build the email-required screen intent. A null return means no callback
     * is set.
     */
    private Intent makeEmailRequiredIntent(ArrayList<String> list) {
        if (callback != null)
            return callback.makeAcaEmailRequiredIntent(list);
        else {
            ActivationLog.error(LOG_TAG, "makeAcaEmailRequiredIntent : Callback is null!");
            return  null;
        }
    }

    /**
     * Asks the callback to build the email-verified screen intent. A null return means no callback
     * is set.
     */
    private Intent makeEmailVerifiedIntent(ArrayList<String> list) {
        if (callback != null)
            return callback.makeAcaEmaVerifiedScreenIntent(list);
        else {
            ActivationLog.error(LOG_TAG, "getAcaEmaVerifiedScreenIntent : Callback is null!");
            return null;
        }
    }

    /**
     * When the app is activated (nonzero state), it broadcasts the change, records the base
     * version, and deactivates with nextIntent. When the state is already 0, nextIntent is not
     * used; the email-verified screen is opened with the saved domain list instead.
     */
    private void deactivateClient(Intent nextIntent, OMAcaStateChangeEvent.change_type type) {
        AppSettings appSetting = AppSettings.getInstance(appContext);
        int appActivatedState = appSetting.getAppActivatedState();
        if(appActivatedState != 0) {
            EventBus.getInstance().broadcast(new OMAcaStateChangeEvent(type, requestData, CredentialType.ACA_MIGRATED));
            int clientBaseVersion = appSetting.getClientBaseVersion();

            // The base version and the deactivated flags are saved only when the base version is
            // nonzero.
            if (clientBaseVersion != 0) {
                AcaSettings.saveClientBaseVersion(appContext, clientBaseVersion);
                AcaSettings.setAcaDeactivated(appContext, true);
                ActivationLog.info(LOG_TAG,"Setting aca deactivated true, clientBaseVersion: ", clientBaseVersion);
                AcaSettings.setAcaDeactivationStateAndVersion(appContext, true, clientBaseVersion);
            }
            ProvisionManager provisionerInstance = ProvisionManager.getInstance(appContext);
            // Deactivate client
            provisionerInstance.deactivate(false, true, nextIntent);
        } else {
        	// The same path runs for the emailRequired and EmailSent replies.
        	onEmailVerifiedStart(AcaSettings.getAcaDomainList(appContext));
        	ActivationLog.info(LOG_TAG,"Client is already deactivated");       	
        }

    }

    /**
     * Builds the SendEmail body and replaces requestData. The recorded fields include the user NAI
     * and whether a password exists, but the posted body carries neither of them.
     */
    private String buildEmailRequestBody(String emailAddress)
            throws UnsupportedEncodingException {
        String jsonBuff = "";

        String pubkey = Crypto.getPublicKey();
        String targetClass = appContext.getString(R.string.target_class);
        String targetPlatform = "Android";
        String prodName = appContext.getString(R.string.entity_name);
        String prodVersion = appContext.getString(R.string.ipass_internal_version_number);
        String lang = Locale.getDefault().toString();
        String guid = AndroidUtils.getSecuredDeviceId(appContext);
        String manufacturer = StringUtils.XmlEscape(Build.MANUFACTURER);
        String model = StringUtils.XmlEscape(Build.MODEL);

        ActivationLog.info(LOG_TAG,"manufacturer:", manufacturer, "model:", model);

        ConfigManager cfgmgr = ConfigManager.getInstance(appContext);
        // The profile id comes from AcaSettings, where onEmailVerificationStart saved it.
        String profileID = AcaSettings.getProfileId(appContext);
        String customer = cfgmgr.getCompanyID();
        String userNAI = buildUserNai();
        CredentialStore cs = CredentialStore.getInstance(appContext);
        String password = cs.getPassword(); //null is OK
        boolean passwordpresent = !StringUtils.isNullOrEmpty(password);


        // Replaced here so that the recording and state-change events for this reply describe this
        // email request.
        requestData = new AcaRequestData();
        fillRequestFields(requestData.requestFields, lang, targetPlatform, targetClass, prodName, prodVersion, guid, manufacturer, model, userNAI, passwordpresent, profileID, customer, emailAddress, "", AcaRequestType.SendEmail);

        jsonBuff = buildEmailPostData(lang, targetPlatform, targetClass, prodName, prodVersion,
                                             pubkey, guid, manufacturer, model, emailAddress, profileID);

        return jsonBuff;

    }

    /**
     * Returns an empty string when JSONObject.put throws JSONException.
     */
    private static String buildEmailPostData(String lang, String targetPlatform, String targetClass,
                                                    String prodName, String prodVersion, String pubkey,
                                                    String guid, String manufacturer, String model, String emailAddress, String profileID) {

        String buff = "";
        JSONObject jsonObj = new JSONObject();
        try {
            
            jsonObj.put("targetclass", targetClass);
            jsonObj.put("targetplatform", targetPlatform);
            jsonObj.put("prodname", prodName);
            jsonObj.put("prodversion", prodVersion);
            jsonObj.put("profile", profileID);
            jsonObj.put("lang", lang);
            jsonObj.put("guid", guid);
            jsonObj.put("manufacturer", manufacturer);
            jsonObj.put("model", model);
            jsonObj.put("emailaddress", emailAddress);
            buff = jsonObj.toString();

        } catch (JSONException exp) {
            ActivationLog.error(LOG_TAG, "getEmailIdPostData: ", exp.getMessage());
        }
        return buff;
    }

    /**
     * Builds the credential body for migration, roam-retry or reissue requests, and replaces
     * requestData with the same values. The body contains the stored NAI and password.
     */
    private String buildAcaRequestBody(AcaRequestType requestType)
            throws UnsupportedEncodingException {
        String jsonBuff = "";
        String targetClass = appContext.getString(R.string.target_class);
        String targetPlatform = "Android";
        String prodName = appContext.getString(R.string.entity_name);
        String prodVersion = appContext.getString(R.string.ipass_internal_version_number);
        String lang = Locale.getDefault().toString();
        String guid = AndroidUtils.getSecuredDeviceId(appContext);
        String manufacturer = StringUtils.XmlEscape(Build.MANUFACTURER);
        String model = StringUtils.XmlEscape(Build.MODEL);

        ActivationLog.info(LOG_TAG,"manufacturer:", manufacturer, "model:", model);

        ConfigManager cfgmgr = ConfigManager.getInstance(appContext);
        String profileID = cfgmgr.getProfileID();
        String customer = cfgmgr.getCompanyID();
        String userNAI = buildUserNai();
        CredentialStore cs = CredentialStore.getInstance(appContext);
        String password = cs.getPassword(); //null is OK
        String DialerId = AppSettings.getInstance(appContext).getClientID();
        // Only reissue requests include the stored activation email. Other types pass an empty
        // string, which buildPostData then leaves out.
        String activationEmail = (requestType == AcaRequestType.AcaCredReissueRequest) ? cs.getActivationEmail() : "";

        requestData = new AcaRequestData();
        fillRequestFields(requestData.requestFields, lang, targetPlatform, targetClass, prodName, prodVersion, guid, manufacturer, model, userNAI, !StringUtils.isNullOrEmpty(password), profileID, customer, activationEmail, DialerId, requestType);

        jsonBuff = buildPostData(lang, targetPlatform, targetClass, prodName, prodVersion,
                                    guid, manufacturer, model, userNAI, password, profileID, customer, activationEmail, DialerId);

        return jsonBuff;
    }

    /**
     * Returns an empty string when JSONObject.put throws JSONException.
     */
    private static String buildPostData(String lang, String targetPlatform, String targetClass,
                                        String prodName, String prodVersion, String guid,
                                        String manufacturer, String model, String userNAI, String pwd,
                                        String profileID, String customer, String emailAddress, String DialerId) {

        String buff = "";
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("username", userNAI);
            jsonObj.put("password", pwd);
            jsonObj.put("targetclass", targetClass);
            jsonObj.put("targetplatform", targetPlatform);
            jsonObj.put("prodname", prodName);
            jsonObj.put("prodversion", prodVersion);
            jsonObj.put("lang", lang);
            jsonObj.put("guid", guid);
            jsonObj.put("profile", profileID);
            jsonObj.put("customer", customer);
            jsonObj.put("manufacturer", manufacturer);
            jsonObj.put("model", model);
            // The dialerid and emailaddress keys are added only when their values are non-empty.
            // The other keys are always put.
            if (!StringUtils.isNullOrEmpty(DialerId))
            {
                jsonObj.put("dialerid", DialerId);

            }
            if (!StringUtils.isNullOrEmpty(emailAddress))
            {
                jsonObj.put("emailaddress", emailAddress);

            }
            buff = jsonObj.toString();

        } catch (JSONException exp) {
            ActivationLog.error(LOG_TAG, "getPostData: ", exp.getMessage());
        }
        return buff;
    }

    /**
     * Joins prefix, username and domain as prefix+username@domain, for example "p/" + "u1" + "@" +
     * "d.net". An empty username gives an empty string. An empty domain leaves "p/u1@", and the
     * trailing "@" is then removed to give "p/u1".
     */
    private String buildUserNai() {

        CredentialStore credStore = CredentialStore.getInstance(appContext);
        String prefix = credStore.getPrefix();
        String username = credStore.getUserName();
        String domain = credStore.getDomain();
        String userNai = "";

        if (!StringUtils.isNullOrEmpty(username)) {
            userNai = String.format("%s%s@%s", prefix, username, domain);
        }

        // Drop the trailing '@' when the domain is empty.
        if (userNai.endsWith("@")) {
            StringBuffer buf = new StringBuffer(userNai);
            buf.deleteCharAt(buf.length() - 1);
            userNai = buf.toString();
        }

        // Logs a Branding-processed form of the NAI rather than the raw string.
        ActivationLog.info(LOG_TAG,"userNAI: ", Branding.obfuscateParam(userNai, username, 2, true));
        return userNai;
    }

    /**
     * Returns the top-level "result" string, or an empty string when the reply is not valid JSON
     * or has no such key.
     */
    private String parseResultField(String serverResponse) {
        String responseStr = "";
        try {
            JSONObject jsobj = new JSONObject(serverResponse);
            responseStr = (String) jsobj.get("result");
        } catch (JSONException exp) {
            ActivationLog.error(LOG_TAG, exp.getMessage());
        }
        return responseStr;
    }

    /**
     * Returns the top-level "status" string, or an empty string when the reply is not valid JSON
     * or has no such key.
     */
    private String parseStatusField(String serverResponse) {
        String responseStr = "";
        try {
            JSONObject jsobj = new JSONObject(serverResponse);
            responseStr = (String) jsobj.get("status");
        } catch (JSONException exp) {
            ActivationLog.error(LOG_TAG, exp.getMessage());
        }
        return responseStr;
    }

    /**
     * Reads emaildetails.domainlist into a list. When the structure is missing, the list comes
     * back empty; an error during the loop keeps whatever items were read before it.
     */
    private ArrayList<String> parseDomainList(String serverResponse) {
        ArrayList<String> list = new ArrayList<String>();

        try {
            JSONObject jsobj = new JSONObject(serverResponse);
            JSONObject emaildetails = jsobj.getJSONObject("emaildetails");
            JSONArray jsonArray = emaildetails.getJSONArray("domainlist");

            for (int i = 0; i < jsonArray.length(); i++) {
                String item = jsonArray.getString(i);
                list.add(item);
            }

        } catch (JSONException exp) {
            ActivationLog.error(LOG_TAG, "getDomainList", exp.getMessage());
        }
        return list;
    }

    /**
     * Stores credentials from a successful reply. Every credential field is optional: missing ones
     * stay empty, and the password stays null. Nothing is stored unless credtype is "ACAMigrated"
     * or "AutoAssigned", compared case-insensitively. Synchronized on the manager.
     */
    private synchronized void applyProvisionedCredentials(String serverResponse, int requestType) {
        String dialerId = "";
        try {
            String newPrefix = "";
            String newNai = "";
            String newDomain = "";
            String newPassword = null;
            String credType = "";
            String activationEmail = "";
            String secret = "";
            String authtoken = "";
            String sessionIdentifierPrefix="";

            JSONObject jsobj = new JSONObject(serverResponse);
            // With no "credentials" object, credType stays empty, so only the dialer id is read
            // and the rest of the method stores nothing.
            if (!jsobj.isNull("credentials"))
                {
                JSONObject nesObj = jsobj.getJSONObject("credentials");
                if (!nesObj.isNull("prefix")) {
                    newPrefix = nesObj.getString("prefix");
                } else {
                    ActivationLog.info(LOG_TAG,"handleSuccessResponse: prefix value is null");
                }
                if (!nesObj.isNull("username")) {
                    newNai = nesObj.getString("username");
                } else {
                    ActivationLog.info(LOG_TAG,"handleSuccessResponse: username value is null");
                }
                if (!nesObj.isNull("domain")) {
                    newDomain = nesObj.getString("domain");
                } else {
                    ActivationLog.info(LOG_TAG,"handleSuccessResponse: domain value is null");
                }
                if (!nesObj.isNull("password")) {
                    newPassword = nesObj.getString("password");
                } else {
                    ActivationLog.info(LOG_TAG,"handleSuccessResponse: password value is null");
                }
                if (!nesObj.isNull("credtype")) {
                    credType = nesObj.getString("credtype");
                } else {
                    ActivationLog.info(LOG_TAG,"handleSuccessResponse: credtype value is null");
                }
                if (!nesObj.isNull("activationemail")) {
                    activationEmail = nesObj.getString("activationemail");
                } else {
                    ActivationLog.info(LOG_TAG,"handleSuccessResponse: activationemail value is null");
                }
                if (!nesObj.isNull("secret")) {
                    secret = nesObj.getString("secret");
                } else {
                    ActivationLog.info(LOG_TAG,"handleSuccessResponse: secret value is null");
                }
                if (!nesObj.isNull("authtoken")) {
                    authtoken = nesObj.getString("authtoken");
                } else {
                    ActivationLog.info(LOG_TAG,"handleSuccessResponse: authtoken value is null");
                }
                if (!nesObj.isNull("sessionIdentifierPrefix")) {
                	sessionIdentifierPrefix = nesObj.getString("sessionIdentifierPrefix");
                } else {
                    ActivationLog.info(LOG_TAG,"handleSuccessResponse: sessionIdentifierPrefix value is null");
                }
                
                }

            // dialerId is read from the top level of the reply, not from inside the credentials
            // object.
            if( !jsobj.isNull("dialerId") ) {
                dialerId = jsobj.getString("dialerId");
            } else {
                ActivationLog.info(LOG_TAG,"handleSuccessResponse: dialerId value is null");
            }

            // An empty or unrecognised credtype skips every write below, including the dialer id.
            if (StringUtils.isNullOrEmpty(credType) ||
                    !(credType.equalsIgnoreCase("ACAMigrated") || credType.equalsIgnoreCase("AutoAssigned"))) {
                ActivationLog.warn(LOG_TAG,"Invalid credentials type: ",credType);
            } else {

                // For migration and roam-retry requests, the old credentials are snapshotted and
                // success is announced before the new credentials are written. Reissue requests
                // skip this step.
                if (AcaRequestType.AcaCredRequest.ordinal() == requestType || AcaRequestType.RsUserRetry.ordinal() == requestType) {
                    ActivationLog.info(LOG_TAG,"aca migration request succeeded..");
                    //Store the non-aca credentials here.
                    storeNonAcaCredentials();
                    AcaSettings.setAcaUIState(appContext, AcaUiState.SUCCEEDED.ordinal());
                    onAcaSucceeded();
                }

                ActivationLog.infoFiltered(2, LOG_TAG,"Received aca creds- prefix:", newPrefix, " username:",
                        Branding.addEncDelimiter(newNai),
                        " domain:", newDomain);
                CredentialStore cs = CredentialStore.getInstance(appContext);

                // Written even when the reply left the value empty, so a missing
                // sessionIdentifierPrefix clears the stored one.
                cs.setSessionIdentifierPrefix(sessionIdentifierPrefix); 
                cs.setCredentials(newPrefix, newNai, newDomain, true);
                // A missing password keeps the currently stored one rather than blanking it.
                if (newPassword != null) {
                    cs.setPassword(newPassword);
                }
                boolean isReissueRequest = false;

                if (AcaRequestType.AcaCredReissueRequest.ordinal() == requestType)
                    isReissueRequest = true;

                // A reissue keeps the stored credential type in place of the server's value. For
                // example, a stored ACA_MIGRATED with a reply of "AutoAssigned" is saved as
                // "ACAMigrated". If the stored type is neither of the two, the server's value is
                // kept.
                if (isReissueRequest) {
                    CredentialType cType = cs.getCredType();

                    if (cType == CredentialType.ACA_MIGRATED)
                        credType = "ACAMigrated";
                    else if (cType == CredentialType.AUTO_ASSIGNED)
                        credType = "AutoAssigned";
                }

                // credType is passed in this string form to setDynamicCredData.
                // restoreNonAcaCredentials passes empty strings here instead.
                cs.setDynamicCredData(credType, activationEmail, secret, authtoken);

                // Account settings are disabled and the accounts rebuilt after the new credentials
                // are in place.
                AppSettings.getInstance(appContext).enableAccountSettings(false);
                ConfigManager.getInstance(appContext).createAccounts();
                ActivationLog.info(LOG_TAG,"Migrated to or received AutoAssigned credentials.");

                saveDialerId(dialerId);

                if (isReissueRequest) {
                    ActivationLog.info(LOG_TAG,"aca cred reissue request succeeded..");
                    EventBus.getInstance().broadcast(new OMAcaStateChangeEvent(OMAcaStateChangeEvent.change_type.aca_reissue_success, requestData, CredentialType.ACA_MIGRATED));

                    ConfigManager configManager = ConfigManager.getInstance(appContext);

                    // Resetting the result to "UNRESOLVED" means isAuthCheckRejected reports false
                    // until a new check rejects the credentials.
                    if (configManager.isCheckCredEnabled())
                        cs.setAuthCheckResult("UNRESOLVED");
                }
            }
        } catch (Exception e) {
            ActivationLog.error(LOG_TAG,e.getMessage());
        }
    }

    /**
     * Broadcasts the response type and logs its enum name.
     */
    private void sendAcaMigrationResponse(AcaResponseType migrationType) {
        // Send out an event indicating final processing state of email verification.
        OMAcaMigrationResponseEvent acaSendEmailEvent = new OMAcaMigrationResponseEvent(migrationType);
        EventBus.getInstance().broadcast(acaSendEmailEvent);
        ActivationLog.debug(LOG_TAG, "sendAcaSendEmailResponseEvent:", acaSendEmailEvent.getAcaMigrationResponse().name());
    }

    /**
     * Builds the NAI from the reply's credentials for the recording event only, using the same
     * joining and trailing-"@" rule as buildUserNai. Returns an empty string when "credentials" is
     * null, and nothing is logged in that case.
     */
    private String parseCredentialsJson(String serverResponse) {
        String cred = "";
        String newPrefix = "";
        String newNai = "";
        String newDomain = "";

        try {
            JSONObject jsobj = new JSONObject(serverResponse);
            if (!jsobj.isNull("credentials")) {
                JSONObject nesObj = jsobj.getJSONObject("credentials");
                if (!nesObj.isNull("prefix")) {
                    newPrefix = nesObj.getString("prefix");
                } else {
                    ActivationLog.info(LOG_TAG,"handleSuccessResponse: prefix value is null");
                }
                if (!nesObj.isNull("username")) {
                    newNai = nesObj.getString("username");
                } else {
                    ActivationLog.info(LOG_TAG,"handleSuccessResponse: username value is null");
                }
                if (!nesObj.isNull("domain")) {
                    newDomain = nesObj.getString("domain");
                } else {
                    ActivationLog.info(LOG_TAG,"handleSuccessResponse: domain value is null");
                }

            } else {
                ActivationLog.info(LOG_TAG,"null credentials");
                return "";
            }


        } catch (Exception e) {
            ActivationLog.error(LOG_TAG,e.getMessage());

        }

        // Any parse error above leaves the fields empty, so cred stays empty unless a username was
        // read.
        if (!StringUtils.isNullOrEmpty(newNai)) {
            cred = String.format("%s%s@%s", newPrefix, newNai, newDomain);
        }

        if (cred.endsWith("@")) {
            StringBuffer buf = new StringBuffer(cred);
            buf.deleteCharAt(buf.length() - 1);
            cred = buf.toString();
        }

        // Logs a Branding-processed form of the credential rather than the raw value.
        String logCred = Branding.addEncDelimiter(Branding.obfuscateParam(cred, newNai, 2, false));
        ActivationLog.info(LOG_TAG,"Cred from JSON response :", logCred);

        return cred;
    }


    /**
     * Completes the response half of the current requestData and broadcasts it, pairing each reply
     * with its request.
     */
    private void sendRecordingEvent(String httpResponseCode, String error, String acaResponse, String serverResponse) {
        String username = "";

        // Uses a case-sensitive equals, while handleServerResponse matches "Success" ignoring
        // case. A reply of "success" is therefore treated as success but recorded with an empty
        // username.
        if (acaResponse.equals("Success")) {

            username = parseCredentialsJson(serverResponse);
        }
        // Uses the requestData built for the latest request, so its request fields are already set
        // when the response fields are written.
        AcaRequestData.AcaResponseFields responsefield = requestData.responseFields;

        fillResponseFields(responsefield, httpResponseCode, error, acaResponse, username);
        OMAcaMigrationRecordingEvent acaRecordingEvent = new OMAcaMigrationRecordingEvent(requestData);

        EventBus.getInstance().broadcast(acaRecordingEvent);
    }


    /**
     * Copies the request values into the recorded fields. The password presence is stored as the
     * string "true" or "false".
     */
    private void fillRequestFields(AcaRequestData.AcaRequestFields req_params, String lang,
                                  String targetPlatform, String targetClass, String prodName,
                                  String prodVersion, String guid, String manufacturer, String model,
                                  String userNAI, boolean passwordpresent, String profileID, String customer,
                                  String emailAddress, String DialerId, AcaRequestType acaType) {

        req_params.setLang(lang);
        req_params.setTargetplatform(targetPlatform);
        req_params.setTargetclass(targetClass);
        req_params.setProductname(prodName);
        req_params.setProductversion(prodVersion);
        req_params.setGuid(guid);
        req_params.setManufacturer(manufacturer);
        req_params.setModel(model);
        req_params.setUsername(userNAI);
        req_params.setPasswordpresent(String.valueOf(passwordpresent));
        req_params.setProfileid(profileID);
        req_params.setCustomerid(customer);
        // The timestamp is taken when the body is built, in GMT, with milliseconds and a zone
        // offset.
        req_params.setTimestamp(TimeUtils.getGMTTimeStamp("yyyy-MM-dd HH:mm:ss.SSSZ"));
        req_params.setEmailaddress(emailAddress);
        req_params.setRequestType(acaType);
        req_params.setDialerid(DialerId);
    }

    /**
     * The response timestamp uses the same GMT format, so the request and response times in one
     * record can be compared.
     */
    private void fillResponseFields(AcaRequestData.AcaResponseFields response, String httpResponseCode, String error,
                                         String acaMigrationResponseCode, String username) {
        response.setHttpResponseCode(httpResponseCode);
        response.setError(error);
        response.setAcaMigarationResponseCode(acaMigrationResponseCode);
        response.setUsername(username);
        response.setTimestamp(TimeUtils.getGMTTimeStamp("yyyy-MM-dd HH:mm:ss.SSSZ"));
    }

}
