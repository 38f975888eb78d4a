package oaa.auth;

import android.content.Context;

import app.connect.ConnectionManager;
import app.connectivity.profile.ConfigManager;
import app.core.util.ClientConfig;
import net.jalvovia.RequestHeaders;
import app.core.oaa.record.RecordPreferences;
import app.core.oaa.record.SessionRecordStore;
import app.core.oaa.record.SessionRecordUtils;
import app.core.oaa.request.RequestSender;

import com.google.gson.Gson;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.oaa.data.SessionStopRequestParams;

/**
 * Singleton class, takes care of all session stop related requests and response flow.
 */
public class SessionStopHandler implements ResponseCallback {

    /**
     * Created on the first getInstance call; the context given to later calls is ignored.
     */
    private static SessionStopHandler instance = null;

    private Context context;

    private RequestSender requestSender;

    /**
     * Constructor for a Session stop Handler instance
     * @param context - Application Context
     */
    private SessionStopHandler(Context context) {
        this.context = context;

        RequestHeaders requestHeaders = new RequestHeaders();
        requestHeaders.addHeader("authkey", "YOUR_AUTH_KEY");
        // This handler is its own callback, so every response from this sender reaches onResponse
        // below.
        requestSender = new RequestSender(ClientConfig.RateSelector, requestHeaders, this);
    }

    /**
     * Returns singleton instance of the class.
     * @param context - Application context
     * @return - returns class instance
     */
    public static SessionStopHandler getInstance(Context context) {
        if (instance == null) {
            instance = new SessionStopHandler(context);
        }
        return instance;
    }

    /**
     * Call to store record in preference and call to send session stop data to OAA.
     * This method will store all session data in preference in case for some reason app does not complete the call.
     * Then it triggers sending of session data to OAA, unless the session is redirected or its auth record is still in preference.
     * @param requestParams - JSON parameter to be sent to OAA
     * @param sessionId - Session unique id for recording session stop flow
     * @param isRedirected - If true, the session stop is only stored and not sent.
     */
    void reportSessionStop(String requestParams, String sessionId, boolean isRedirected){

        // Add session stop attempt record in preference
        storeSessionStopRecord(sessionId,requestParams);

        // If this session is getting redirected or its auth record is still in preference then don't send session stop
        if(!isRedirected && (!SessionRecordStore.getInstance().hasSessionAuthRecord(RecordPreferences.getRecord(context),sessionId))) {

            // The stop record is stored before this check, so a redirected or held-back stop still
            // stays in preference for a later upload.
            String sessionStopURL = ConfigManager.getInstance(context).getOaaSessionStopURL();
            // Code 101 routes the reply to the session stop branch of onResponse. With retry 0 and
            // maximum 0, an unknown result is not retried here, and the stored record waits for
            // the next upload.
            requestSender.sendHttpRequestSync(sessionId,sessionStopURL,requestParams, 101,0,0,20);
        }

    }

    /**
     * Handles HTTP response status for session stop attempt
     * @param responseStatus - Status of session stop attempt
     * @param errLogMsg - Detail log of the request
     * @param sessionID - Session unique id
     * @param requestParams - Request parameter for session stop attempt
     * @param responseCode - Code of the request type the response belongs to
     * @param retryNow - Previous retry attempt value
     * @param maxtry - Max retry attempt value allowed
     */
    @Override
    public void onResponse(String responseStatus, String errLogMsg, String sessionID, String requestParams,int responseCode, int retryNow, int maxtry) {
        // Only responses tagged 101 are handled; any other code is ignored.
        if (responseCode == 101) {
            switch (responseStatus) {
                // Accept and reject both end the flow, so the stored stop record is dropped either
                // way.
                case "accept":
                    removeSessionStopRecord(sessionID);
                    break;
                case "reject":
                    removeSessionStopRecord(sessionID);
                    break;
                case "oaaUnknown":
                    // unknown result, retry the request while attempts remain
                    ConnectionLog.info("SMC.OAA.OpenAccessAuthenticator",errLogMsg);
                    int currentRetry = retryNow + 1;
                    // Resends while the previous attempt is below the maximum. For example,
                    // retryNow 1 and maxtry 3 resends as attempt 2, and attempt 3 is the last.
                    // Uploads pass -1 for both, and -1 < -1 never retries.
                    if (retryNow < maxtry) {
                        retrySessionStop(requestParams, sessionID,currentRetry,maxtry);
                    }
                    break;
                case "oaaTimeout":
                    // timeouts are neither retried nor removed from preference
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Call for retrying a session stop category request
     * @param sessionJSON - Session stop request parameters as JSON
     * @param sessionId - Session unique id
     * @param retryNow - Last retry attempt value
     * @param maxRetry - Max retry attempt allowed
     */
    void retrySessionStop(String sessionJSON,String sessionId,int retryNow, int maxRetry){
        // A stop is held back while the session's auth record is still stored. That record is
        // removed only when the auth request is accepted or rejected.
        if(!SessionRecordStore.getInstance().hasSessionAuthRecord(RecordPreferences.getRecord(context),sessionId)) {
            String sessionStopURL = ConfigManager.getInstance(context).getOaaSessionStopURL();
            requestSender.sendHttpRequestSync(sessionId,sessionStopURL, sessionJSON, 101,retryNow,maxRetry,20);
        }
    }

    /**
     * Method to store session stop request parameters in preference.
     * With session id, sequence number etc.
     * @param sessionId - Unique id to identify record in list of records
     * @param requestParams - Request parameters to be updated in record
     */
    private void storeSessionStopRecord(String sessionId,String requestParams){
        ConnectionManager connectionManager =  ConnectionManager.getInstance(context);

        // requestParams must be JSON of SessionStopRequestParams. It is stored again along with
        // the current dialer id and counter.
        SessionStopRequestParams sessionStopRequestParams = new Gson().fromJson(requestParams,SessionStopRequestParams.class);

        String newValue = SessionRecordStore.getInstance().addSessionStopRequestParams(RecordPreferences.getRecord(context),sessionId,sessionStopRequestParams, connectionManager.getDialerId(),connectionManager.getDialerCounter());

        // A null result means the store did not change, and nothing is written. The size check
        // runs only after a successful write.
        if(newValue!=null && RecordPreferences.setRecord(context, newValue)) {
            SessionRecordUtils.checkRecordSizeExceeded(context,newValue);
            ConnectionLog.info("SMC.OAA.OpenAccessAuthenticator", "Added stop record in preference : " + sessionId);
        }
    }

    /**
     * Method to remove session stop request record from preference.
     * @param sessionId - Unique id to identify record in list of records
     */
    void removeSessionStopRecord(String sessionId){
        String newValue = SessionRecordStore.getInstance().removeSessionStopRequestParams(RecordPreferences.getRecord(context),sessionId);
        if(newValue!=null && RecordPreferences.setRecord(context, newValue)) {
            ConnectionLog.info("SMC.OAA.OpenAccessAuthenticator", "Removed stop record in preference : " + sessionId);
        }
    }
}
