package app.wifi.connection;

/**
 * Snapshot of the current Wi-Fi link, taken from WifiInfo. The SSID is kept without the quotes
 * Android puts around it, so it compares equal to directory and scan SSIDs.
 */
public class ConnectionInfo {
	private final String ssid;
	private final String bssid;
	private final boolean hidden;
	private final int ipAddress;
	private final int linkSpeed;
	private final String macAddress;
	private final int networkId;
	private final int rssi;
	private final int frequency;

	public ConnectionInfo(String ssid, String bssid, boolean hidden, int ipAddress, int linkSpeed,
			String macAddress, int networkId, int rssi, int frequency) {
		this.ssid = WifiNetwork.stripSsidQuotes(ssid);
		this.bssid = bssid;
		this.hidden = hidden;
		this.ipAddress = ipAddress;
		this.linkSpeed = linkSpeed;
		this.macAddress = macAddress;
		this.networkId = networkId;
		this.rssi = rssi;
		this.frequency = frequency;
	}

	public String getSSID() {
		return ssid;
	}

	public String getBssid() {
		return bssid;
	}

	@Override
	public String toString() {
		return String.format("ssid=%s bssid=%s hidden=%b ip=%d linkSpeed=%d mac=%s netId=%d rssi=%d freq=%d",
				ssid, bssid, hidden, ipAddress, linkSpeed, macAddress, networkId, rssi, frequency);
	}
}
