/*
 * Carries the fields a disassociation needs. It extends State so it can travel as an event payload
 * in the state machine. The constructor stores each argument as given, nulls included, and every
 * field is final.
 */
package app.core.themis.probe.requests;

import app.core.model.AccessType;
import app.wifi.connection.WifiNetwork;

import com.sollevel.statemachine.State;

/** Payload of DisassociateEvent: leave this network, closing the connection if asked. */
public class DisassociateRequest extends State {
    public final WifiNetwork network;
    public final AccessType accessType;
    public final boolean closeConnection;
    public final String resource;

    public DisassociateRequest(WifiNetwork network, AccessType accessType, boolean closeConnection, String resource) {
        this.network = network;
        this.accessType = accessType;
        this.closeConnection = closeConnection;
        this.resource = resource;
    }
}
