package app.util;

import app.network.AppServices;
import app.network.ConnectionException;

import com.pridevo.unifi.R;

/** Signal levels the SDK's auto-connect works with (settings in res/values/sdk_autoconnect.xml). */
public class SignalSettings {

    /** Minimum signal (dBm) for auto-connect when no preference profile sets one. */
    public static int getMinAcSignalLevel() {
        try {
            return AppServices.getApplicationContext().getResources().getInteger(R.integer.min_ac_signal_level);
        } catch (ConnectionException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
