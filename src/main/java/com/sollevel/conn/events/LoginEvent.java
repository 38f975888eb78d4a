/*
 * Carries a login request into LoggingInState. The constructor fills a LoginRequestPayload, and
 * the setters add optional inputs to that same payload, so they must run before the event is
 * posted. LoggingInState reads back the credentials, FHIS data, AmIOn list and AmIOn result. With
 * FHIS access and FHIS data present it builds an FHIS login request; otherwise it builds generic
 * auth params from the AmIOn response and list.
 */
package com.sollevel.conn.events;

import app.connect.Credentials;
import app.core.connect.payload.LoginRequestPayload;
import app.core.connect.payload.PreAuthInfo;
import app.core.model.ConnectionMode;
import app.core.util.AmIOnUrl;
import app.wifi.connection.WifiNetwork;
import com.sollevel.auth.fhis.model.FhisLoginData;
import inflight.policy.AuthService;
import java.util.ArrayList;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Log in to the network with its authenticator.
 */
public class LoginEvent extends StateMachineEvent {
    public LoginEvent(ConnectionMode connectionMode, WifiNetwork network, PreAuthInfo amIOnResult) {
        super("LoginEvent");
        payload = new LoginRequestPayload(connectionMode, network, amIOnResult);
    }

    /**
     * Every setter goes through this cast, which holds because the constructor always installs a
     * LoginRequestPayload.
     */
    private LoginRequestPayload request() {
        return (LoginRequestPayload) payload;
    }

    public void setAmIOnList(ArrayList<AmIOnUrl> list) { request().setAmIOnList(list); }
    public void setISEELPublicKey(String key) { request().setISEELPublicKey(key); }
    public void setISEELAlgorithm(String algorithm) { request().setISEELAlgorithm(algorithm); }
    public void setISEELKeyVersion(String version) { request().setISEELKeyVersion(version); }
    public void setCredentials(Credentials credentials) { request().setCredentials(credentials); }
    public void setFhisData(FhisLoginData data) { request().setFhisData(data); }
    public void setInflightAuthUrl(AuthService.Api activate, AuthService.Api state) { request().setInflightAuthUrl(activate, state); }
    public void setInflightCaptchaUrl(AuthService.Api captcha, AuthService.Api validate) { request().setInflightCaptchaUrl(captcha, validate); }
    public void setFlightInfoApi(AuthService.Api api) { request().setFlightInfoApi(api); }
}
