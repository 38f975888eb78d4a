package com.sollevel.conn.util;

/**
 * Saved Wi-Fi configurations waiting to be removed from Android once their end of life passes
 * (WifiStateMachine.removeConfiguredNetworks flushes them).
 */
public class LazyRemovalList {
	public static class LazyEntry {
		/** Wall-clock milliseconds after which the entry may be flushed. */
		public final long endOfLife;
		public final String ssid;

		public LazyEntry(String ssid, long endOfLife) {
			this.ssid = ssid;
			this.endOfLife = endOfLife;
		}

		@Override
		public String toString() {
			return ssid + " (end of life " + endOfLife + ")";
		}
	}
}
