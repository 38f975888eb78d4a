/*
 * Signals that a captcha is needed before login. A ConnectPayload carries the connection mode, the
 * network and the pre-auth (AmIOn) result, so the receiving state can act on them.
 */
package com.sollevel.conn.events;

import app.core.connect.payload.ConnectPayload;
import app.core.connect.payload.PreAuthInfo;
import app.core.model.ConnectionMode;
import app.wifi.connection.WifiNetwork;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * The network asks for a captcha before login.
 */
public class CaptchaLaunchEvent extends StateMachineEvent {
    public CaptchaLaunchEvent(ConnectionMode connectionMode, WifiNetwork network, PreAuthInfo amIOnResult) {
        super("CaptchaLaunchEvent");
        payload = new ConnectPayload(connectionMode, network, amIOnResult);
    }
}
