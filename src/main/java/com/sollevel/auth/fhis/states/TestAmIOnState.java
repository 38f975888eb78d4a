/*
 * Runs one connection test after the portal form step and turns its outcome into a result code for
 * the state machine. onEnter takes the code the form step left in an ErrorCodePayload, if any, and
 * picks the target URL. It sends one request, and both callbacks pass a code to postResult, which
 * logs it, records it and posts TestAmIOnResultEvt.
 */
package com.sollevel.auth.fhis.states;

import com.sollevel.auth.fhis.events.TestAmIOnResultEvt;
import com.sollevel.auth.fhis.payloads.ErrorCodePayload;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

import app.core.util.AmIOnUrl;
import app.core.util.ClientConfig;
import net.jalvovia.ClientFactory;
import net.jalvovia.HttpResponse2;
import client.core.net.http.HttpResponseCallback;

import java.util.ArrayList;

/**
 * After the portal form was sent, checks with the first AmIOn URL that the Internet is reached.
 * Passed: 17050, or the code the form step left (its fallback codes); failed: that code, or
 * 22005 when the step left none.
 */
public class TestAmIOnState extends FhisBaseState
{
    public TestAmIOnState(StateMachine sm)
    {
        super("FHISTestAmIOnState: ", sm);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        // -1 marks that the payload carried no code, and it is never posted, because every branch
        // below replaces it.
        final int stepCode = (getPayload() instanceof ErrorCodePayload) ? ((ErrorCodePayload) getPayload()).getmErrorCode() : -1;
        ArrayList<AmIOnUrl> list = getAmIOnList();
        // A null or empty list leaves target null, which switches to the lookup URL and drops the
        // body check in onSuccess.
        final AmIOnUrl target = (list == null || list.isEmpty()) ? null : list.get(0);
        final String url = (target == null) ? getLookUpUrl() : target.getUrl();
        ConnectionLog.i(logTag, "AmIOn test: ", url);
        new ClientFactory().getApacheInstance(ClientConfig.RateSelector).sendHttpRequest(url, 0, null, new HttpResponseCallback() {
            @Override
            public void onSuccess(HttpResponse2 response)
            {
                String expected = (target == null) ? null : target.getResponse();
                String body = response.getResponseBody();
                // Online needs status 200 and, when an expected reply is set, that text somewhere
                // in the body; a null body then counts as offline.
                boolean online = response.getResponseCode() == 200
                        && (expected == null || (body != null && body.contains(expected)));
                // With stepCode -1, a 200 with a matching body gives 17050 and a 302 gives 22005;
                // any other stepCode is posted unchanged.
                postResult(online ? (stepCode == -1 ? 17050 : stepCode) : (stepCode == -1 ? 22005 : stepCode));
            }

            @Override
            public void onError(HttpResponse2 response)
            {
                // A transport error counts as offline, with the same fallback to 22005.
                postResult(stepCode == -1 ? 22005 : stepCode);
            }
        });
    }

    private void postResult(int code)
    {
        ConnectionLog.i(logTag, "AmIOn test result: ", code);
        // Only 17050 is recorded as "1", so a form-step code is recorded as "0" even after a
        // passed test.
        addAuthenticationResult(code, code == 17050 ? "1" : "0");
        StateMachineEvent evt = new TestAmIOnResultEvt(code);
        evt.setAccumulator(getAccumulator());
        postEvent(evt);
    }
}
