package app.wifi.connection.state;

import app.wifi.connection.WifiStateMachine;

import com.sollevel.statemachine.AbstractState;

/** A step of the Wi-Fi link; WifiStateMachine's transition table moves between them. */
public class ObtainingIpState extends AbstractState {
	public ObtainingIpState(WifiStateMachine machine) {
		super("ObtainingIpState", machine);
	}
}
