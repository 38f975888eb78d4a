package com.sollevel.demeter;

import android.content.Context;
import android.net.TrafficStats;

/**
 * Mobile-network bytes of a measuring period: from the reset (start time stamp) to the last
 * incremental update (end time stamp).
 */
public class CellTrafficCounter {
	private long rxCounter, txCounter, lastRx, lastTx, startTimeStamp, endTimeStamp;

	public CellTrafficCounter(Context context) {
		reset();
	}

	public void reset() {
		rxCounter = 0;
		txCounter = 0;
		lastRx = Math.max(0, TrafficStats.getMobileRxBytes());
		lastTx = Math.max(0, TrafficStats.getMobileTxBytes());
		startTimeStamp = System.currentTimeMillis();
		endTimeStamp = startTimeStamp;
	}

	public void updateIncremental() {
		long rx = Math.max(0, TrafficStats.getMobileRxBytes()), tx = Math.max(0, TrafficStats.getMobileTxBytes());
		rxCounter += Math.max(0, rx - lastRx);
		txCounter += Math.max(0, tx - lastTx);
		lastRx = rx;
		lastTx = tx;
		endTimeStamp = System.currentTimeMillis();
	}

	/** Updates the counters and returns the received bytes. */
	public long updateBytesRx() {
		updateIncremental();
		return rxCounter;
	}

	/** Updates the counters and returns the sent bytes. */
	public long updateBytesTx() {
		updateIncremental();
		return txCounter;
	}

	public long getRxCounter() {
		return rxCounter;
	}

	public long getTxCounter() {
		return txCounter;
	}

	public long getStartTimeStamp() {
		return startTimeStamp;
	}

	public long getEndTimeStamp() {
		return endTimeStamp;
	}
}
