/*
 * Reads the current network type from the telephony service and groups it into a generation label.
 * The result is "unknown" when the service is missing, when reading the type throws
 * SecurityException, or when the type is not one of the listed constants.
 */
package com.sollevel.demeter;

import android.content.Context;
import android.telephony.TelephonyManager;

/** The class of the mobile network the device is on: "2G", "3G", "4G", "5G" or "unknown". */
final class NetworkConnectivity {
	private NetworkConnectivity() {
	}

	static String getDetailedNetworkClass(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		int type;
		try {
			// A null service is treated as the unknown type, so it falls through to the default
			// branch instead of throwing.
			type = tm == null ? TelephonyManager.NETWORK_TYPE_UNKNOWN : tm.getNetworkType();
		} catch (SecurityException e) {
			// API 30+ wants READ_PHONE_STATE for the network type.
			return "unknown";
		}
		// Example: NETWORK_TYPE_HSPAP returns "3G", and IWLAN is grouped with LTE as "4G"; any
		// unlisted type returns "unknown".
		switch (type) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_GSM:
				return "2G";
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
				return "3G";
			case TelephonyManager.NETWORK_TYPE_LTE:
			case TelephonyManager.NETWORK_TYPE_IWLAN:
				return "4G";
			case TelephonyManager.NETWORK_TYPE_NR:
				return "5G";
			default:
				return "unknown";
		}
	}
}
