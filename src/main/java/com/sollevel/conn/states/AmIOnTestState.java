/*
 * Checks whether a newly joined Wi-Fi network reaches the internet. It fetches configured test
 * URLs asynchronously and matches each body against an expected response, then posts an outcome
 * event: connected, pre-auth, walled garden, failure or network suspended. onEnter resets the
 * counters, reads the timeout, retry and redirect settings, and calls runTest, which picks the
 * next URL round robin and hands it to a new AmIOnCallback through fetchUrl. Each callback first
 * checks that this state is still current, then routes to handleResponseData, checkAuthAndProceed,
 * handleTimeout or retryOrFail, which loops back through retryWithTimeout. On a matching 200
 * response, per-SSID login history can override the error code sent with the connected event.
 */
package com.sollevel.conn.states;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.net.Network;

import app.core.accumulator.Accumulator;
import app.core.accumulator.AccumulatorEntry;
import app.connect.ConnectionManager;
import app.connect.NetworkTransportHelper;
import app.wifi.connection.WifiNetwork;
import app.core.connect.payload.ConnectionPayload;
import app.core.connect.payload.PayloadBase;
import app.core.connect.payload.PreAuthInfo;
import app.connect.status.QoeInfo;
import app.core.model.AccessType;
import app.core.model.ConnectionMode;
import app.core.model.ConnectionStatus;
import app.core.model.LoginResult;
import net.jalvovia.ClientFactory;
import net.jalvovia.HttpCallback;
import net.jalvovia.HttpResponse2;
import net.jalvovia.IpassHttpClient;
import app.policy.AuthServiceRegistry;
import app.core.policy.RedirectPolicy.RedirectType;
import app.policy.TimeoutPolicy.TimeoutConfig;
import app.policy.TimeoutPolicy.TimeoutType;
import app.connectivity.profile.ConnectionRecord;
import app.core.usage.UsageDatabase;
import app.core.util.AmIOnUrl;
import app.core.util.ClientConfig;
import app.util.StringUtils;
import app.core.network.NetworkFetcher;

import com.sollevel.conn.database.LoginHistoryDatabaseManager;
import com.sollevel.conn.database.dao.LoginHistoryDao;
import com.sollevel.conn.database.entity.LoginHistoryEntry;
import com.sollevel.conn.events.AmIOnFailureEvent;
import com.sollevel.conn.events.NetworkAccessSuspendedEvent;
import com.sollevel.conn.events.PreAuthEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.events.WifiConnectedEvent;
import com.sollevel.conn.util.AccessTypeUtil;
import com.sollevel.conn.util.AuthMethodUpdater;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.osplugin.location.ProviderChecker;
import com.sollevel.statemachine.StateMachineEvent;

import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.List;

import javax.net.SocketFactory;

/**
 * This state is entered after a wifi connection to an SSID is made. It does the following:
 * - checks if internet is available
 * - if internet *is* available:
 * 	- it raises a CONNECTED event
 * - if internet *is not* available:
 * 	- If the SSID requires authentication:
 * 		- Raises a PREAUTH event
 * 	- If the SSID does not require authentication:
 * 		- Raises a WALLEDGARDEN event
 */

public class AmIOnTestState extends BaseConnectionState {

    /**
     * Counts the attempt in progress, starting at 1 on entry; retryOrFail increments it before
     * each retry and compares it with maxAttempts once the retry iterator is absent or exhausted.
     */
    private int attemptNumber;
    private int urlIndex; // keeps track of which amion url is being tested
    /**
     * Defaults to 3, and the TimeoutConfig retry count replaces it when one exists; with the
     * default, attempts 1, 2 and 3 run and the third failure makes attemptNumber 4, which posts
     * the failure.
     */
    private int maxAttempts;
    private List<AmIOnUrl> amIOnUrls;
    /**
     * Yields the timeout in seconds for each configured retry; while it still has values, retries
     * run without checking maxAttempts. It is null when no TimeoutConfig is found.
     */
    private Iterator<Integer> retryIterator;
    /**
     * The entry last chosen by testNextUrl; its expected response decides success in
     * handleResponseData and goes into PreAuthInfo, and its user agent is written to the trace.
     */
    private AmIOnUrl currentUrl;
    /**
     * Per-request trace, replaced by fetchUrl on each fetch and added to the state accumulator by
     * logTrace.
     */
    private Accumulator trace;
    /**
     * Passed to the HTTP client as follow-redirects, and logged negated as the manualRedirect
     * trace field.
     */
    private Boolean autoRedirectEnabled = false;
    private TimeoutConfig timeoutConfig;
    /**
     * Constructor
     * @param connectionStateMachine the parent connection state machine
     */
    public AmIOnTestState(ConnectionManager connectionStateMachine) {
        super("TestAmIOnState", connectionStateMachine);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        ConnectionPayload payload = (ConnectionPayload) getPayload();
        // With no payload the state only logs: no test runs and no event is posted, so nothing
        // moves the machine on from here.
        if ( payload == null) {
            ConnectionLog.error(logTag, "received null payload in TestAmIOnState");
            return;
        }

        // A retry payload refreshes the connection info held by AuthMethodUpdater before testing
        // again.
        if (payload.isRetry()) {
            updateAuthInfo(payload);
        }
        // Start and end millis bracket the whole test, including every retry made while in this
        // state.
        super.addLeafAccumulator(new AccumulatorEntry("AmIOnStartMillis", Long.toString(System.currentTimeMillis())));
        WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();
        /* broadcast the CHECKING_CONNECTIVITY state */
        broadcastConnectionEvent(ConnectionStatus.CHECKING_CONNECTVITY, wifiNetwork);

        // Counters are reset on every entry, so a re-entered state starts again at attempt 1, with
        // the first URL and the default limit of three attempts.
        retryIterator = null;
        maxAttempts = 3;
        urlIndex = -1; // testNextUrl advances before testing, so the first test takes entry 0
        attemptNumber = 1;
        amIOnUrls = payload.getAmIOnUrlList();

        System.nanoTime();
        AuthServiceRegistry registry = AuthServiceRegistry.getInstance();
        // Without a config the defaults stay: 20 seconds for the first attempt, three attempts and
        // no retry iterator.
        timeoutConfig = registry.getTimeout(wifiNetwork.ssid, TimeoutType.AM_I_ON);
        int timeoutInSeconds = 20;
       //If a timeout config is available, use it (minimum 20 seconds)
        if (timeoutConfig != null) {
            int defaultTimeout = timeoutConfig.getDefaultTimeout();
            // A configured timeout below 20 is ignored, so 15 keeps 20 while 30 gives 30; the
            // retry settings are still taken from the config either way.
            if (defaultTimeout >= 20) {
                timeoutInSeconds = defaultTimeout;
            }
            //Set the retry params from TimeoutConfig
            maxAttempts = timeoutConfig.getRetryAttempts();
            retryIterator = timeoutConfig.getRetryAttemptsIterator();
        }
        autoRedirectEnabled = registry.isAutoRedirectEnabled(wifiNetwork.ssid, RedirectType.AM_I_ON);
        ConnectionLog.info(logTag, "AutoRedirectEnabled = ", autoRedirectEnabled);
        // Only the first attempt uses this timeout; later attempts get theirs from retryOrFail.
        runTest(timeoutInSeconds);
    }

    @Override
    public void onExit() {
        super.onExit();
        super.addLeafAccumulator(new AccumulatorEntry("AmIOnEndMillis", Long.toString(System.currentTimeMillis())));
    }

    /* move to the next configured url (round robin) and test it */
    private void testNextUrl(int timeout) {
        // With two URLs, urlIndex goes from -1 to 0 on the first test, then to 1, then back to 0,
        // so each retry made through runTest switches to the other URL.
        if (amIOnUrls.size() > 0) {
            urlIndex = (urlIndex+1) % amIOnUrls.size();
            currentUrl = amIOnUrls.get(urlIndex);
            ConnectionLog.info(logTag, String.format("starting connectivity test url: %s", currentUrl.getUrl()));
        } else {
            // An empty list fails at once, as not timed out, with no retry.
            ConnectionLog.error(logTag, "AmIOn entry configured is empty/null");
            postFailure(false);
            return;
        }
        // The fetch is asynchronous; its outcome arrives later in AmIOnCallback.onResponse.
        fetchUrl(currentUrl.getUrl(), currentUrl.getUserAgent(), timeout);
    }

    private boolean isCurrentState() {
        // Fetches finish asynchronously, so a callback may arrive after the machine has left this
        // state; comparing identity with the current state tells the callbacks whether to act.
        return connectionMachine.getCurrentState() == this;
    }

    private void handleTimeout() {
        ConnectionLog.info(logTag, "AmIOn timeout for attempt=", attemptNumber);
        ConnectionPayload payload = (ConnectionPayload) getPayload();
        WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();
        AccessType accessType = wifiNetwork.getAccessType();
        // For FLT1 a timeout is treated like a portal that does not answer: the flow goes to the
        // auth check with no response, so PreAuthInfo carries a null response and no retry is
        // made.
        if (accessType == AccessType.FLT1) {
            ConnectionLog.info(logTag,"posting auth for", accessType);
            checkAuthAndProceed(null);
        } else {
            // Other access types retry, marking the attempt as timed out so that a final failure
            // event records it.
            retryOrFail(true);
        }
    }

    private void postNetworkSuspended() {
        ConnectionLog.info(logTag, "posting network suspended event");
        ConnectionPayload payload = (ConnectionPayload) super.getPayload();
        List<AmIOnUrl> urls = payload.getAmIOnUrlList();
        ConnectionMode connectionMode = payload.getConnectionMode();
        WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();
        // Posted instead of testing while the device dozes; it carries the full URL list, the mode
        // and the network.
        StateMachineEvent event = new NetworkAccessSuspendedEvent(urls, connectionMode, wifiNetwork);
        event.setAccumulator(accumulator);
        super.postEvent(event);
    }

    private void runTest(int timeoutSeconds) {
        // While the device dozes no request is made; this also covers retries that go through
        // runTest.
        if (super.isDeviceDozing()) {
            postNetworkSuspended();
        } else {
            ConnectionLog.info(logTag, String.format("starting AmIOn test: AmIOn test no:%d, timeout: %d seconds", attemptNumber, timeoutSeconds));
            testNextUrl(timeoutSeconds);
        }
    }

    // post a failed internet connectivity test
    private void postFailure(boolean isTimedOut) {
        PayloadBase payload = (ConnectionPayload) super.getPayload();
        ConnectionMode connectionMode = payload.getConnectionMode();
        WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();
        // The machine is told the network is not online before the failure event is posted.
        connectionMachine.evaluate(false);
        AmIOnFailureEvent event = new AmIOnFailureEvent(isTimedOut, connectionMode, wifiNetwork);
        event.setAccumulator(accumulator);
        event.setIsTimedOut(isTimedOut);
        super.postEvent(event);
    }

    private void updateAuthInfo(ConnectionPayload payload) {
        AuthMethodUpdater.getInstance(context).setConnectionInfo(
                (WifiNetwork) payload.getNetwork(),
                payload.getConnectionMode(),
                context,
                getAccumulator(),
                connectionMachine.getCurrentSessionId());
    }

    private void checkAuthAndProceed(HttpResponse2 httpResponse) {

        // The process is bound to the network before either event is posted, on both the pre-auth
        // path and the walled garden path.
        NetworkTransportHelper.getInstance(context).bindProcessToNetwork();

        PayloadBase payload = (ConnectionPayload) super.getPayload();
        ConnectionMode connectionMode = payload.getConnectionMode();
        WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();

        boolean isAuthRequired = wifiNetwork.supportsAuthentication();
        boolean isAutoConnectEnabled = connectionMachine.isAutoConnecEnabled();

        // Internet is unavailable -
        // check if auth is required
        boolean isPreAuthApplicable = isAuthRequired;
        // In OS_CONN mode without auto-connect, a network that supports authentication still goes
        // to walled garden rather than pre-auth.
        if(isAuthRequired && connectionMode == ConnectionMode.OS_CONN && !isAutoConnectEnabled){
            isPreAuthApplicable = false;
        }

         connectionMachine.evaluate(false);

        if ( isPreAuthApplicable ) {
            // auth is needed - raise a pre-auth event.
            raisePreAuth(httpResponse);
        } else {
            ConnectionLog.info(logTag, "Posting walled garden, Auth required: ", isAuthRequired, " AutoConnect: " , isAutoConnectEnabled, " ConnectionMode : ", connectionMode);
            /* otherwise post walled garden */
            WalledGardenEvent walledGardenEvent = new WalledGardenEvent(connectionMode, wifiNetwork);
            walledGardenEvent.setAccumulator(accumulator);
            walledGardenEvent.setBehindCaptivePortal(true);
            super.postEvent(walledGardenEvent);
        }
    }

    private void retryOrFail(boolean isTimedOut) {
        // Configured retry timeouts are used first and pass through retryWithTimeout, which raises
        // any value below 20 to 20.
        if (retryIterator != null && retryIterator.hasNext()) {
            int timeoutSeconds = retryIterator.next();

            ConnectionLog.info(logTag, "Unable to contact sniff server, retrying");
            attemptNumber++;
            retryWithTimeout(timeoutSeconds);
        } else {
            // Pre-increment check: with maxAttempts 3 and an iterator of one timeout, attempt 2
            // uses it, attempt 3 falls back to 20 seconds, and the third failure makes
            // attemptNumber 4, which fails.
            if (++attemptNumber > maxAttempts) {
                ConnectionLog.info(logTag, "am-i-on max attempts exceeded, internet test failed");
                postFailure(isTimedOut);
            } else {
                ConnectionLog.info(logTag, "unable to contact sniff server, retrying");
                retryWithTimeout(20);
            }
        }
    }

    private void fetchUrl(String url, String ua, int timeoutSeconds) {
        /* call the generic AM_I_ON test method */
        trace = new Accumulator("AmIOnTrace");
        addTraceStart(trace, System.currentTimeMillis());
        new AmIOnCallback().fetchAsync(url, ua, timeoutSeconds);
    }

    @TargetApi(21)
    private SocketFactory getTransportSocketFactory() {
        // Returns null when no transport network is known; Network.getSocketFactory exists from
        // API level 21, hence the TargetApi mark.
        SocketFactory transportSocketFactory = null;
        Network transportNetwork = NetworkTransportHelper.getInstance(context).getTransportNetwork();
        if (transportNetwork != null) {
            transportSocketFactory = transportNetwork.getSocketFactory();
        }
        return transportSocketFactory;
    }

    /**
     * Records every response, including late ones for a state that is no longer current, under the
     * connectionFlow child accumulator; the record is dropped when that child is absent.
     */
    private void addTraceResponse(HttpResponse2 response) {
        Accumulator traceRecord = new Accumulator("amion");
        traceRecord.addLeafAccumulator(new AccumulatorEntry("requestURL", response.getURL()));
        traceRecord.addLeafAccumulator(new AccumulatorEntry("httpResponseCode", response.getResponseCode()));
        traceRecord.addLeafAccumulator(new AccumulatorEntry("response", StringUtils.encloseWithinCData(response.getResponseBody())));
        Accumulator parent = getAccumulator().getAccumulator("connectionFlow");
        if (parent != null)
            parent.addAccumulator(traceRecord);
    }

    /**
     * raise the pre-auth event
     *
     * @param response the AmIOn response passed along with the event
     */
    private void raisePreAuth(HttpResponse2 response) {
        PayloadBase payload = (ConnectionPayload) super.getPayload();
        WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();
        ConnectionMode connectionMode = payload.getConnectionMode();
        ConnectionLog.info(logTag, "Raising PreAuthEvent for Network=", wifiNetwork);
        // PreAuthInfo joins the tested URL and its expected response with the actual response,
        // which is null when the FLT1 timeout path led here.
        StateMachineEvent preAuthEvent = new PreAuthEvent(wifiNetwork, connectionMode, new PreAuthInfo(currentUrl.getUrl(), currentUrl.getResponse(), response));
        preAuthEvent.setAccumulator(accumulator);
        super.postEvent(preAuthEvent);
    }

    /**
     * Returns null unless the code is above zero, the access type is one of the seven listed, and
     * the body is a configured match; a null result leaves handleResponseData to choose the code
     * itself.
     */
    LoginOverride resolveLoginOverride(WifiNetwork wifiNetwork,
                        HttpResponse2 response,
                        LoginHistoryDao loginHistoryDao,
                        String amionResponse,
                        Location clientLocation,
                        double vicinity) {
        LoginOverride mOverrideData = null;
        AccessType accessType;
        int listeningPost;
        int demeterFlag = 0;
        LoginHistoryEntry mMatchedLoginHistoryEntry = null;
        if (response.getResponseCode() > 0) {
            accessType = wifiNetwork.getAccessType();
            if (accessType == AccessType.DS || accessType == AccessType.GIS || accessType == AccessType.GC ||
                    accessType == AccessType.CG || accessType == AccessType.FLT2 || accessType == AccessType.FLT1 || accessType == AccessType.FHIS2) {

                // Delete expired records
                purgeExpired(loginHistoryDao);
                //Retrieve the login history for this SSID and access procedure
                String accessProcedure = AccessTypeUtil.getAccessProcedure(accessType);
                List<LoginHistoryEntry> historyEntries = loginHistoryDao.getLoginHistory(wifiNetwork.getSSID(), accessProcedure);

               if (isConfiguredResponse(response.getResponseCode(), response.getResponseBody(), amionResponse)) {
                    // Default for a matching response: code 14407 with flag 0, kept unless the
                    // history changes it.
                    listeningPost = 14407;
                    if (historyEntries != null && historyEntries.size() > 0) {
                        boolean hasAuthAttempts = false;
                        ConnectionLog.info(logTag, "isConnected = true, loginHistory = ", historyEntries);
                        ConnectionLog.info(logTag, "clientLocation = ", clientLocation, " themisLoc = ", wifiNetwork.getThemisLocation());
                        boolean noLocationPresent = false;
                        // Flag 1 marks that neither a client location nor a Themis location is
                        // available; a later match replaces it.
                        if (clientLocation == null && wifiNetwork.getThemisLocation() == null) {
                            noLocationPresent = true;
                            demeterFlag = 1;
                        }
                        for (LoginHistoryEntry entry : historyEntries) {
                            // Auth error codes are only noted for entries visited before the first
                            // location match, because the loop stops there.
                            if (!hasAuthAttempts) {
                                hasAuthAttempts = isAuthErrorCode(entry);
                            }
                            //check if GPS matches the geohash in login history db
                            if (ProviderChecker.isWithinVicinity(clientLocation, entry.getClocHash(), vicinity, 74000.0)) {
                                mMatchedLoginHistoryEntry = entry;
                                demeterFlag = 3;
                                break;
                             //check if the themis location matches the geohash in login history db
                            } else if (ProviderChecker.isWithinVicinity(wifiNetwork.getThemisLocation(), entry.getKlocHash(), vicinity, 74000.0)) {
                                mMatchedLoginHistoryEntry = entry;
                                demeterFlag = 2;
                                break;
                            }
                        }
                        if (mMatchedLoginHistoryEntry != null) {
                            // For example, access type DS with a matched entry holding 18050 maps
                            // to 18408, giving LoginOverride(18408, 3); a stored code with no
                            // mapping yields -1.
                            listeningPost = errorCodeForRetry(wifiNetwork, mMatchedLoginHistoryEntry.getErrorCode());
                        } else if (noLocationPresent && hasAuthAttempts) {
                            listeningPost = defaultErrorCode(wifiNetwork);
                        }
                    }
                    mOverrideData = new LoginOverride(listeningPost, demeterFlag);
                    ConnectionLog.info(logTag, "LoginOverride = ", mOverrideData);
                }
            }
        }
        return mOverrideData;
    }

    /**
     * One instance is made per fetch; it turns the HTTP result into the state's next step and
     * works on the outer state's fields.
     */
    private class AmIOnCallback implements HttpCallback {

        @Override
        public void onResponse(HttpResponse2 response) {
            addTraceResponse(response);
            if (response.isSuccess()) {
                handleSuccess(response);
            } else {
                handleFailure(response);
            }
        }

        private void fetchAsync(String url, String userAgent, int timeoutSeconds) {
            /* call the generic AM_I_ON test method */
            IpassHttpClient.ClientBuilder clientBuilder = ClientFactory.getIpassHttpClientBuilder();
            // The request uses the transport network's sockets when one is known, and the same
            // seconds value bounds both connecting and reading.
            clientBuilder.setSocketFactory(getTransportSocketFactory());
            clientBuilder.setConnectionTimeout(timeoutSeconds);
            clientBuilder.setReadTimeout(timeoutSeconds);
            clientBuilder.setFollowRedirects(autoRedirectEnabled);
            clientBuilder.setCloseConnectionPool(true);
            clientBuilder.createUnsafeIpassHttpClient().getAsync(url, userAgent, this);
        }

        private void handleSuccess(HttpResponse2 response) {
            int code = response.getResponseCode();
            String responseBody = response.getResponseBody();

            if (isCurrentState()) {
                // process the response; otherwise it arrived late and is discarded
                ConnectionLog.info(logTag, String.format("AmIOn test returned Http status code: %d", code));
                recordTrace(code, responseBody, response.getURL());
                ConnectionPayload payload = (ConnectionPayload) getPayload();
                WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();
                AccessType accessType = wifiNetwork.getAccessType();
                String amionResponse = currentUrl != null ? currentUrl.getResponse() : null;
                Location clientLocation = connectionMachine.getLocation();
                LoginHistoryDao loginHistoryDao = LoginHistoryDatabaseManager.getInstance(context).getDb().getLoginHistoryDao();
                // The override is resolved for every answered request before the status check, so
                // with a code above zero, expired history is purged even when the code is not 200.
                LoginOverride mOverrideData = resolveLoginOverride(wifiNetwork, response, loginHistoryDao, amionResponse, clientLocation, payload.getNonPortalVicinity());
                // A 200 goes to content matching; any other positive code, or any code at all for
                // FLT1, is treated as a portal; a zero or negative code retries.
                if (code == 200) {
                    handleResponseData(response, mOverrideData);
                } else if (code > 0 || accessType.equals(AccessType.FLT1)) {
                    checkAuthAndProceed(response);
                } else {
                    ConnectionLog.error(logTag, "amion failed, http status code: " + code);
                    retryOrFail(false);
                }
            } else {
                ConnectionLog.info(logTag, "ignoring delayed AmIOn test responses");
                ConnectionLog.info(logTag, "HttpStatusCode: ", code);
                ConnectionLog.info(logTag, "ResponseData: ", responseBody);

            }
        }

        private void handleFailure(HttpResponse2 response) {
            if(!isCurrentState()) {
                ConnectionLog.error(logTag, "Will not process response as this is not the current state");
                return;
            }
            Throwable throwable = response.getThrowable();
            String message = throwable != null ? throwable.getMessage() : "";
            ConnectionLog.error(logTag, "TestAmIOnCallback : onFailure - ", message);
            // A timeout goes to handleTimeout without a trace entry; any other error records
            // status -1 with an empty body and retries as not timed out.
            if (isTimeoutException(throwable)) {
                handleTimeout();
            } else {
                recordTrace(-1, "",
                        response.getURL());
                retryOrFail(false);
            }
        }

        private void recordTrace(int code, String body, String url) {
            // Proxy use is always logged as false, and manualRedirect is logged as the opposite of
            // autoRedirectEnabled.
            logTrace(url, currentUrl.getUserAgent(), body, code, false,
                !autoRedirectEnabled, System.currentTimeMillis(), trace);
        }

        /**
         * A message such as "Read timed out" lowers to text containing "timed out" and counts as a
         * timeout even when the exception is not a SocketTimeoutException; a null throwable or a
         * null message counts as no timeout.
         */
        private boolean isTimeoutException(Throwable throwable) {
            if (throwable != null) {
                if (throwable instanceof SocketTimeoutException) {
                    return true;
                }

                if (throwable.getMessage() != null) {
                    String message = throwable.getMessage().toLowerCase();
                    return message.contains("timed out") ||
                            message.contains("time out") ||
                            message.contains("timedout") ||
                            message.contains("timeout");
                } else {
                    return false;
                }
            }
            return false;
        }
    }

    /**
     * True for six stored error codes; resolveLoginOverride uses it only when neither location is
     * available.
     */
    private boolean isAuthErrorCode(LoginHistoryEntry entry) {
        return (entry.getErrorCode() == 18050)
                || (entry.getErrorCode() == 17050)
                || (entry.getErrorCode() == 26050)
                || (entry.getErrorCode() == 27050)
                || (entry.getErrorCode() == 27051)
                || (entry.getErrorCode() == 27056);
    }

    /**
     * Used when no location-matched entry exists; access types outside the listed ones give -1,
     * which handleResponseData treats as no override.
     */
    private int defaultErrorCode(WifiNetwork wifiNetwork) {
        int errorCode;

        switch (wifiNetwork.getAccessType()) {
            case DS:
                errorCode = 18408;
                break;
            case GIS:
            case GC:
            case CG:
            case FLT2:
                errorCode = 17408;
                break;
            case FLT1:
                errorCode = 26408;
                break;
            case FHIS2:
                errorCode = 27408;
                break;
            default:
                errorCode = -1;
        }

        return errorCode;
    }

    /**
     * Entries are judged expired against the current wall-clock time in milliseconds.
     */
    private void purgeExpired(LoginHistoryDao loginHistoryDao) {
        loginHistoryDao.deleteExpiredEntries(System.currentTimeMillis());
    }

    /**
     * Maps the error stored with the matched history entry to the code to report; for example,
     * FHIS2 with 27100 gives 27052, FLT2 with 900123 gives 17408 because any code from 900000 up
     * counts, and DS with 18000 gives -1.
     */
    private int errorCodeForRetry(WifiNetwork wifiNetwork, int lastErrorCode) {
        int errorCode;

        switch (wifiNetwork.getAccessType()) {
            case DS:
                if (lastErrorCode == 18050) {
                    errorCode = 18408;
                } else if ((lastErrorCode == 18100) || (lastErrorCode == 18052)) {
                    errorCode = 18052;
                } else {
                    errorCode = -1;
                }
                break;
            case GIS:
            case GC:
            case CG:
            case FLT2:
                if ((lastErrorCode == 17050) || (lastErrorCode == 14407)
                    || (lastErrorCode >= 900000)) {
                    errorCode = 17408;
                } else {
                    errorCode = -1;
                }
                break;
            case FLT1:
                if ((lastErrorCode == 26050) || (lastErrorCode == 26000)
                    || (lastErrorCode >= 900000)) {
                    errorCode = 26408;
                } else {
                    errorCode = -1;
                }
                break;
            case FHIS2:
                if ((lastErrorCode == 27050) || (lastErrorCode == 27051)
                    || (lastErrorCode == 27056)
                    || (lastErrorCode >= 900000)) {
                    errorCode = 27408;
                } else if ((lastErrorCode == 27052) || (lastErrorCode == 27100)
                    || (lastErrorCode == 27101) || (lastErrorCode == 27515)) {
                    errorCode = 27052;
                } else {
                    errorCode = -1;
                }
                break;
            default:
                errorCode = -1;
        }

        return errorCode;
    }

    /**
     * Holds the code from resolveLoginOverride, where -1 means none, and the flag that
     * handleResponseData passes to QoeInfo as inherit source: 0 by default, 1 for no location, 2
     * for a Themis location match, 3 for a client location match.
     */
    static class LoginOverride{
        int mOverrideErrorCode = -1;
        int mDemeterFlag = 0;

        LoginOverride(int errorCode, int demeterFlag) {
            this.mOverrideErrorCode = errorCode;
            this.mDemeterFlag = demeterFlag;
        }

        @Override
        public String toString() {
            return "LoginOverrideData{" +
                    ", mOverrideErrorCode=" + mOverrideErrorCode +
                    ", mDemeterFlag=" + mDemeterFlag +
                    '}';
        }
    }

    /**
     * True only for status 200 with a non-empty body that contains a non-empty expected response.
     */
    private boolean isConfiguredResponse(int responseCode, String responseData, String configResponseData) {
        boolean retValue = false;
        if (responseCode == 200 && !StringUtils.isNullOrEmpty(responseData)) {
            if (!StringUtils.isNullOrEmpty(configResponseData) &&
                    responseData.contains(configResponseData)) {
                retValue= true;
            }
        }
        return retValue;
    }

    /**
     * Any timeout below 20 seconds is raised to 20, so a configured retry of 10 runs with 20.
     */
    private void retryWithTimeout(int timeOutSeconds) {
        String defaultAmIOn = "https://portal.hotspot.example/";
        String testSsid = "Demo Hotspot";
        int timeout = (timeOutSeconds < 20) ? 20 : timeOutSeconds;
        PayloadBase payload = (ConnectionPayload) getPayload();
        String ssid = null;
        if (payload != null) {
            WifiNetwork wn = (WifiNetwork) payload.getNetwork();
            if (wn != null) {
                ssid = wn.getSSID();
            }
        }

        // For one fixed test SSID the retry fetches a fixed URL directly with the
        // ClientConfig.RateSelector user agent, skipping the doze check and the round robin, while
        // currentUrl keeps the entry chosen last; every other SSID retries through runTest.
        if (!StringUtils.isNullOrEmpty(ssid) && ssid.equals(testSsid)) {
            ConnectionLog.info(logTag, "retry amion for", ssid, "using", defaultAmIOn);
            //for this ssid, retry against its own amion server
            fetchUrl(defaultAmIOn, ClientConfig.RateSelector, timeout);
        } else {
            //perform retry using configured amion urls
            runTest(timeout);
        }
    }

    private void logTrace(String url, String ua, String responseData,
                           int amIOnStatusCode, boolean isProxyUsed, boolean isManualRedirect, long timeMillis,
                           Accumulator trace) {
        // Without a trace nothing is recorded; otherwise the trace is attached to the state
        // accumulator once its fields are filled.
        if (trace == null)
            return;
        trace.addLeafAccumulator(new AccumulatorEntry("URL", url));
        trace.addLeafAccumulator(new AccumulatorEntry("UserAgent", ua));
        trace.addLeafAccumulator(new AccumulatorEntry("ResponseData", responseData));
        trace.addLeafAccumulator(new AccumulatorEntry("StatusCode", String.valueOf(amIOnStatusCode)));
        trace.addLeafAccumulator(new AccumulatorEntry("ProxyUsed", String.valueOf(isProxyUsed)));
        trace.addLeafAccumulator(new AccumulatorEntry("manualRedirect", String.valueOf(isManualRedirect)));
        trace.addLeafAccumulator(new AccumulatorEntry("traceEndMillis", String.valueOf(timeMillis)));
        super.addAccumulator(trace);
    }

    private void addTraceStart(Accumulator trace, long timeMillis) {
        trace.addLeafAccumulator(new AccumulatorEntry("traceStartMillis", String.valueOf(timeMillis)));
    }

    private void handleResponseData(HttpResponse2 response, LoginOverride mOverrideData) {
        String responseData = response.getResponseBody();
        // A null body, or no current URL, cannot be judged and is handled like a portal.
        if (responseData != null && currentUrl != null) {
            if (responseData.contains(currentUrl.getResponse())) {
                ConnectionLog.info(logTag, "found configured response data, AmIOn is true");
                PayloadBase payload = (ConnectionPayload) super.getPayload();
                ConnectionMode connectionMode = payload.getConnectionMode();
                WifiNetwork wifiNetwork = (WifiNetwork) payload.getNetwork();
                AccessType accessType = wifiNetwork.getAccessType();
                int errorCode;
                // A non-null override carries 14407 or a code derived from history, so the
                // branches below run only when there is no override or its code is -1.
                if (mOverrideData != null && (errorCode = mOverrideData.mOverrideErrorCode) != -1) {
                    // use the override error code from the login history
                } else if (wifiNetwork.supportsEap() && wifiNetwork.isIpassIdentifiedNetwork()) {
                    boolean isLogReportSent = hasRecentLoginSuccess(context, wifiNetwork);
                    if ((connectionMode == ConnectionMode.OS_CONN || connectionMode == ConnectionMode.UNINITIALIZED) && !isLogReportSent) {
                        errorCode = 14407;
                    } else {
                        errorCode = 21050;
                    }
                } else if (wifiNetwork.isIpassIdentifiedNetwork() ||
                        (connectionMode == ConnectionMode.OS_CONN || connectionMode == ConnectionMode.UNINITIALIZED)) {
                    errorCode = 14407;
                } else {
                    errorCode = 23000;
                }
                QoeInfo qoeInfo = new QoeInfo();
                if (mOverrideData != null) {
                    qoeInfo.setInheritSource(mOverrideData.mDemeterFlag);
                } else {
                    qoeInfo.setInheritSource(0);
                }

                // Set the process network before raising the event -
                NetworkTransportHelper.getInstance(context).bindProcessToNetwork();
                // Only this path calls evaluate(true); the failure path and the auth path call
                // evaluate(false).
                connectionMachine.evaluate(true);
                StateMachineEvent wifiConnectedEvent =
                        new WifiConnectedEvent(errorCode, connectionMode, accessType, wifiNetwork, LoginResult.AM_I_ON, qoeInfo);
                wifiConnectedEvent.setAccumulator(accumulator);
                super.postEvent(wifiConnectedEvent);
            } else {
                ConnectionLog.error(logTag, "response data does not contain configured response data, AmIOn is false");
                // the wifi is connected but the phone is not online: redirect
                // go through pre-auth if possible
                checkAuthAndProceed(response);
            }
        } else {
            ConnectionLog.error(logTag, "failed to determine connectivity as AmIOn config is missing/invalid");
            checkAuthAndProceed(response);
        }
    }

    /**
     * True as soon as any history record returned for the SSID and its associated BSSIDs has
     * status 21050; an empty history gives false.
     */
    private boolean hasRecentLoginSuccess(Context context, WifiNetwork wifiNetwork) {
        List<String> bssidList = NetworkFetcher.getInstance(context).getAssociatedBSSIDs(wifiNetwork.getSSID());
        for (ConnectionRecord record : UsageDatabase.getInstance(context).getClientHistory(wifiNetwork.getSSID(), bssidList, 0, true)) {
            if (record.getConnectionStatusCode() == 21050) {
                return true;
            }
        }
        return false;
    }
}
