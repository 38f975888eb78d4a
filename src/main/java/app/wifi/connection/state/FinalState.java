package app.wifi.connection.state;

import app.wifi.connection.WifiStateMachine;

import com.sollevel.statemachine.AbstractState;

/** A step of the Wi-Fi link; WifiStateMachine's transition table moves between them. */
public class FinalState extends AbstractState {
	public FinalState(WifiStateMachine machine) {
		super("FinalState", machine);
	}
}
