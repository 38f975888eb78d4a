/*
 * Performs the HTTP login step for an FHIS hotspot. On entry it takes the action id and FHIS data
 * from its FhisActionPayload, finds the matching action and sends a GET to the action URL with an
 * AuthenticateCallback. The callback classifies the response and posts either an
 * AuthenticationFailedEvt with a reason code or a TestAmIOnReqEvt with -1, each carrying this
 * state's accumulator. A non-get method, or data not of type FhisData, fails with 22501 before any
 * request is sent.
 */
package com.sollevel.auth.fhis.states;

import java.lang.ref.WeakReference;

import com.sollevel.auth.fhis.data.FhisAction;
import com.sollevel.auth.fhis.data.FhisData;
import com.sollevel.auth.fhis.data.FhisDataSource;
import com.sollevel.auth.fhis.events.AuthenticationFailedEvt;
import com.sollevel.auth.fhis.events.TestAmIOnReqEvt;
import com.sollevel.auth.fhis.payloads.FhisActionPayload;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

import app.core.util.ClientConfig;
import app.util.StringUtils;
import net.jalvovia.ClientFactory;
import net.jalvovia.HttpResponse2;
import client.core.net.http.HttpResponseCallback;

/**
 * Logs in to the hotspot by performing the FHIS action selected in the
 * lookup state and checking the response:
 *    - 200 - verify the response contents against the expected regex
 *    - 400 to 600 - authentication failure
 *    - Anything else - generic authentication failure
 */
public class FhisAuthenticateState extends FhisBaseState {

    /**
     * Holds the state through a weak reference, so if the state has been collected before the
     * response arrives the callback only logs and posts no event.
     */
    private static class AuthenticateCallback extends HttpResponseCallback {
        private final WeakReference<FhisAuthenticateState> stateRef;
        private final String expectedRegex;
        
        AuthenticateCallback(FhisAuthenticateState state, String regex) {
            stateRef = new WeakReference<>(state);
            expectedRegex = regex;
        }
        
        /**
         * Returns null for a null response instead of reading its body, so the log lines print
         * null rather than failing.
         */
        private String getResponseBody(HttpResponse2 response) {
            String body = null;
            if (response != null)
                body = response.getResponseBody();
            return body;
        }
        
        @Override
        public void onError(HttpResponse2 response) {
            ConnectionLog.e("FHISAuthenticateState: ", 
                    String.format("ResponseCode = %d", response.getResponseCode()));
            ConnectionLog.i("FHISAuthenticateState: ", String.format("ResponseBody: %s", 
                    getResponseBody(response)));

            // On a transport error the response code and body go into an error trace and
            // authentication fails with reason 17001.
            FhisAuthenticateState state = stateRef.get();
            if (state != null) {
                state.addErrorTrace(String.valueOf(response.getResponseCode()),
                        response.getResponseBody());
                state.postAuthFailed(17001);
            }
        }

        @Override
        public void onSuccess(HttpResponse2 response) {
            int responseCode = response.getResponseCode();
            ConnectionLog.i("FHISAuthenticateState: ", 
                    String.format("ResponseCode = %d", responseCode));
            String body = getResponseBody(response);
            ConnectionLog.i("FHISAuthenticateState: ", String.format("ResponseBody: %s", body));
            
            FhisAuthenticateState state = stateRef.get();
            if (state != null) {
                // A 200 goes to the AmIOn test with -1 when the body is empty or contains the
                // action's regex; only a non-empty body without a match fails with 22500. Because
                // foundRegexMatch returns false for an empty regex, an action with no regex fails
                // every non-empty 200.
                switch (responseCode) {
                    case 200:
                        if (StringUtils.isNullOrEmpty(body)) {
                            ConnectionLog.e("FHISAuthenticateState: ", "Response is empty!");
                            state.postAmIOnTest(-1);
                        } else {
                            if (state.foundRegexMatch(body, expectedRegex)) {
                                state.postAmIOnTest(-1);
                            } else {
                                ConnectionLog.e("FHISAuthenticateState: ", 
                                        "Response does not contain expected data");
                                state.postAuthFailed(22500);
                            }
                        }
                        break;
                        
                    default:
                        state.addErrorTrace(String.valueOf(response.getResponseCode()),
                            response.getResponseBody()); 
                        // Both bounds are inclusive: 404 or 600 give 17510, while 302, 399 or 601
                        // give 17001.
                        if (responseCode >= 400 && responseCode <= 600)
                            state.postAuthFailed(17510);
                        else
                            state.postAuthFailed(17001);
                        break;
                } // switch
            } // if
        }        
    }


    public FhisAuthenticateState(StateMachine sm) {
        super("FHISAuthenticateState: ", sm);
    }

    /**
     * Submit the request to log in to the hotspot. Only the "get" method is
     * supported; any other method, or FHIS data of the wrong type, fails the
     * authentication.
     */
    private void startAuthentication() {
        // The cast requires the payload to be an FhisActionPayload; any other payload type throws
        // ClassCastException here.
        FhisActionPayload payload = (FhisActionPayload) super.getPayload();
        FhisDataSource data = payload.getFhisData();
        // The instanceof test alone already rejects null, so null data and data of another
        // FhisDataSource type both end in reason 22501.
        if (data != null && data instanceof FhisData) {
            String actionId = payload.getActionId();
            FhisAction action = ((FhisData) data).getFhisAction(actionId);
            String url = action.getAction();
            String method = action.getMethod();
            String validationRegex = action.getResponseRegex();          
            // The comparison ignores case, so GET or Get are sent while post or put fail with
            // 22501.
            if (method.equalsIgnoreCase("get")) {
                startHttpRequest(url, 0, validationRegex);
            } else {
                ConnectionLog.e(logTag, transactionId,
                        String.format("%s currently not supported! Failing Auth", method));               
                postAuthFailed(22501);
            }            
        } else {
            ConnectionLog.e(logTag, "Wrong type of FHIS data. Cannot support V2");
            postAuthFailed(22501);
        }
    }

    /**
     * Start the state. Calls startAuthentication() to perform the actual work.
     */
    @Override
    public void onEnter() {
        super.onEnter();
        startAuthentication();
    }

    /**
     * Send out the login request.
     *
     * @param url             the URL to submit
     * @param expectedRegex   search for this pattern in the response
     *
     */
    private void startHttpRequest(String url, int cycle, String expectedRegex) {
        ClientFactory cf = new ClientFactory();
        // The response is handled by a new AuthenticateCallback bound to this state and the
        // expected regex.
        cf.getApacheInstance(ClientConfig.RateSelector)
                .sendHttpRequest(url, cycle, null, new AuthenticateCallback(this, expectedRegex));
    }

    /**
     * Perform an event post for AuthFailed
     *
     * @param reason  the reason code indicating failure
     */
    private void postAuthFailed(int reason) {
        StateMachineEvent evt = new AuthenticationFailedEvt(reason);
        // The event carries this state's accumulator, so what was recorded here travels with the
        // posted event.
        evt.setAccumulator(super.getAccumulator());
        super.postEvent(evt);
    }

    private void postAmIOnTest(int errCode) {
        // Like postAuthFailed but requests an AmIOn test; this file only passes -1.
        StateMachineEvent evt = new TestAmIOnReqEvt(errCode);
        evt.setAccumulator(super.getAccumulator());
        super.postEvent(evt);
    }    
}
