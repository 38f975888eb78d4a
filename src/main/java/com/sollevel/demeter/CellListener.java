/*
 * Stores the cell list and signal strength from the two telephony callbacks so other code can poll
 * the latest values; each getter returns null until its callback has fired once.
 */
package com.sollevel.demeter;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import java.util.List;

/** Keeps the latest cell list and signal strengths the telephony service reports. */
class CellListener extends PhoneStateListener {
	/**
	 * Volatile so that a reader on another thread sees the reference stored by the most recent
	 * callback.
	 */
	private volatile List<CellInfo> currentCellInfo;
	private volatile SignalStrength signalStrength;

	CellListener(Context context) {
		super();
	}

	@Override
	public void onCellInfoChanged(List<CellInfo> cellInfo) {
		currentCellInfo = cellInfo;
	}

	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		this.signalStrength = signalStrength;
	}

	List<CellInfo> getCurrentCellInfo() {
		return currentCellInfo;
	}

	SignalStrength getSignalStrength() {
		return signalStrength;
	}
}
