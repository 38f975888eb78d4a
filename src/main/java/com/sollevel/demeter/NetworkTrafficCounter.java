/*
 * Combines a WiFi counter and a cellular counter behind one SessionUsage object, so callers can
 * update, read and reset both. Updates and resets go through a lock on this object; reads go
 * straight to the counters.
 */
package com.sollevel.demeter;

import android.content.Context;


// Class to track the WiFi and cellular Network Tx/Rx.
public class NetworkTrafficCounter implements SessionUsage {
	private WifiTrafficCounter wifiCounter = null;
	private CellTrafficCounter cellCounter = null;

	public NetworkTrafficCounter(Context context) {
		// WiFi
		wifiCounter = new WifiTrafficCounter(context);
		
		// Cellular
		cellCounter = new CellTrafficCounter(context);
	}
	
	/**
	 * This calls updateBytesRx, not a plain getter, and it runs outside the lock that
	 * updateCellTrafficCounter and resetCellCounter hold.
	 */
	public long getCellBytesRx() {
		return cellCounter.updateBytesRx();
	}
	
	public long getCellBytesTx() {
		return cellCounter.updateBytesTx();
	}
	
	public long getCellEndTimeStamp() {
		return cellCounter.getEndTimeStamp();
	}

	public long getCellRxCounter() {
		return cellCounter.getRxCounter();
	}

	public long getCellStartTimeStamp() {
		return cellCounter.getStartTimeStamp();
	}

	public long getCellTxCounter() {
		return cellCounter.getTxCounter();
	}

	@Override
	public long getWifiSessionRx() {
		return wifiCounter.getBytesRx();
	}

	@Override
	public long getWifiSessionTx() {
		return wifiCounter.getBytesTx();
	}
	
	public void resetCellCounter() {
		// Locking this object keeps a reset from interleaving with an update of the same counter
		// made through this class.
		synchronized(this) {
			cellCounter.reset();
		}
	}
	
	@Override
	public void resetWiFiCounter() {
		synchronized(this) {
			wifiCounter.reset();
		}
	}

	public void updateCellTrafficCounter() {
		synchronized(this) {
			cellCounter.updateIncremental();
		}
	}
	
	@Override
	public void updateWifiTrafficCounter() {
		synchronized(this) {
			wifiCounter.updateIncremental();
		}
	}
	

}
