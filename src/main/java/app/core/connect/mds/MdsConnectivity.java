/*
 * Reads two facts from the system services: whether the active network is a connected mobile
 * network, and whether the phone reports roaming. A missing service gives false.
 */
package app.core.connect.mds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Whether mobile data is the active, connected network, and whether it is roaming.
 */
public final class MdsConnectivity {
    private MdsConnectivity() {
    }

    public static boolean isMdsConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo active = cm.getActiveNetworkInfo();
        // A mobile network that exists but is not the active one, for example while Wi-Fi is
        // active, counts as not connected.
        return active != null && active.isConnected() && active.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isMdsRoaming(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.isNetworkRoaming();
    }
}
