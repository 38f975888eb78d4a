package app.wifi.connection.payload;

import app.wifi.connection.WifiNetwork;

import com.sollevel.statemachine.State;

/**
 * Payload of the Wi-Fi link events: the network the link event is about.
 */
public class WifiPayload extends State {
	private WifiNetwork wifiNetwork;

	public WifiPayload(WifiNetwork wifiNetwork) {
		this.wifiNetwork = wifiNetwork;
	}

	public WifiNetwork getWifiNetwork() {
		return wifiNetwork;
	}

	public void setWifiNetwork(WifiNetwork wifiNetwork) {
		this.wifiNetwork = wifiNetwork;
	}
}
