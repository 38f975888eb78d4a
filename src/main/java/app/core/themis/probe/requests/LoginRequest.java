/*
 * Carries a login's inputs: the network, its access type, the HTTP response the probe received and
 * the LoginListener to hand on. It extends State to serve as an event payload, and its final
 * fields keep whatever the constructor was given.
 */
package app.core.themis.probe.requests;

import app.core.connection.login.LoginListener;
import app.core.model.AccessType;
import app.wifi.connection.WifiNetwork;
import net.jalvovia.HttpResponse2;

import com.sollevel.statemachine.State;

/** Payload of StartLoginEvent: log in to this network from the probe's response. */
public class LoginRequest extends State {
    public final WifiNetwork network;
    public final AccessType accessType;
    public final HttpResponse2 response;
    public final LoginListener listener;

    public LoginRequest(WifiNetwork network, AccessType accessType, HttpResponse2 response, LoginListener listener) {
        this.network = network;
        this.accessType = accessType;
        this.response = response;
        this.listener = listener;
    }
}
