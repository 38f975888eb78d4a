/*
 * Mutable flags for whether internet connectivity has been lost and whether power save mode is on,
 * each false until its setter is called.
 */
package app.connect.status;

public class NetworkStatus {

	private boolean connectivityLost;
	private boolean powerSaveMode;

	public boolean isInternetConnectivityLost() {
		return connectivityLost;
	}

	public void setCaptivePortalCapability(boolean capable) {
		// Do nothing as of now.
	}

	public boolean isPowerSaveMode() {
		return powerSaveMode;
	}

	public void setInternetConnectivityLost(boolean lost) {
		connectivityLost = lost;		
	}

	public void setPowerSaveMode(boolean powerSave) {
		powerSaveMode = powerSave;
		
	}
}
