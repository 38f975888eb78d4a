package app.wifi.connection.state;

import app.wifi.connection.WifiNetwork;
import app.wifi.connection.WifiStateMachine;
import app.wifi.connection.payload.WifiPayload;

import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;
import com.sollevel.statemachine.AbstractState;

/**
 * The link is going down. If Android reports no disconnect before the state's timeout, the
 * disconnect is taken as done.
 */
public class DisconnectingState extends AbstractState {
	public DisconnectingState(WifiStateMachine machine) {
		super("DisconnectingState", machine);
	}

	@Override
	public void onTimeout() {
		super.onTimeout();
		WifiNetwork network = getPayload() instanceof WifiPayload
				? ((WifiPayload) getPayload()).getWifiNetwork() : null;
		postEvent(new LinkDisconnectedEvent(network));
	}
}
