/*
 * On entry, takes the network from the state's payload and posts a LinkDisconnectDoneEvent
 * carrying it to the machine.
 */
package app.wifi.connection.state;

import app.wifi.connection.WifiNetwork;
import app.wifi.connection.WifiStateMachine;
import app.wifi.connection.payload.WifiPayload;

import com.sollevel.conn.wlan.events.LinkDisconnectDoneEvent;
import com.sollevel.statemachine.AbstractState;

/** The link is down or failed: the machine returns to idle. */
public class CleanupState extends AbstractState {
	public CleanupState(WifiStateMachine machine) {
		super("CleanupState", machine);
	}

	@Override
	public void onEnter() {
		super.onEnter();
		// A missing payload, or one of another type, gives a null network instead of a failed
		// cast.
		WifiNetwork network = getPayload() instanceof WifiPayload
				? ((WifiPayload) getPayload()).getWifiNetwork() : null;
		postEvent(new LinkDisconnectDoneEvent(network));
	}
}
