package app.core.themis.probe.requests;

import app.core.model.AccessType;
import app.wifi.connection.WifiNetwork;

import com.sollevel.statemachine.State;

/** Payload of StartAmiOnEvent: run the "am I online" probe on this network. */
public class AmiOnRequest extends State {
    public final WifiNetwork network;
    public final AccessType accessType;

    public AmiOnRequest(WifiNetwork network, AccessType accessType) {
        this.network = network;
        this.accessType = accessType;
    }
}
