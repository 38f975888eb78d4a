package com.sollevel.demeter;

/** Bytes moved over Wi-Fi in the current session (since the last reset). */
public interface SessionUsage {
	long getWifiSessionRx();

	long getWifiSessionTx();

	void resetWiFiCounter();

	void updateWifiTrafficCounter();
}
