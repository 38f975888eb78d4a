package com.sollevel.demeter;

import android.content.Context;
import android.net.TrafficStats;

import com.ixvirio.hotspot.core.CoreUtils;

/**
 * Wi-Fi bytes since the last reset: each incremental update adds the device traffic outside the
 * mobile network since the previous reading, while Wi-Fi is connected.
 */
public class WifiTrafficCounter {
	private final Context context;
	private long bytesRx, bytesTx, lastRx, lastTx;

	public WifiTrafficCounter(Context context) {
		this.context = context;
		reset();
	}

	public long getBytesRx() {
		return bytesRx;
	}

	public long getBytesTx() {
		return bytesTx;
	}

	public void reset() {
		bytesRx = 0;
		bytesTx = 0;
		lastRx = wifiRx();
		lastTx = wifiTx();
	}

	public void updateIncremental() {
		long rx = wifiRx(), tx = wifiTx();
		if (CoreUtils.isWifiConnected(context, null)) {
			bytesRx += Math.max(0, rx - lastRx);
			bytesTx += Math.max(0, tx - lastTx);
		}
		lastRx = rx;
		lastTx = tx;
	}

	private static long wifiRx() {
		return Math.max(0, TrafficStats.getTotalRxBytes() - Math.max(0, TrafficStats.getMobileRxBytes()));
	}

	private static long wifiTx() {
		return Math.max(0, TrafficStats.getTotalTxBytes() - Math.max(0, TrafficStats.getMobileTxBytes()));
	}
}
