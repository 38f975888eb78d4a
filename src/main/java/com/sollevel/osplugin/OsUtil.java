/*
 * Static translators from Android network, link and supplicant states to the app's own status
 * enums. It also has helpers that name a network type and derive a ConnectionState from
 * NetworkInfo. Each translator starts from a fallback value and replaces it only when the switch
 * matches a case, so unmatched platform values yield the fallback.
 */
package com.sollevel.osplugin;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;

import app.connectivity.model.ConnectionState;
import app.connectivity.model.LinkState;
import app.connectivity.model.NetworkStatus;
import app.connectivity.model.SupplicantStatus;
import app.connectivity.util.AppLogger;
import com.sollevel.conn.util.AccessTypeUtil;

/**
 * representational states of the OS
 *
 */
public class OsUtil {
    private static String tag = "OM.OSUtil";

    /**
     * Switching on a null state throws NullPointerException; unmatched values return UNKNOWN.
     */
    static NetworkStatus toNetworkStatus(NetworkInfo.State state){
        NetworkStatus status = NetworkStatus.UNKNOWN;
        switch (state){
            case CONNECTED:
                status = NetworkStatus.CONNECTED;
                break;

            case CONNECTING:
                status = NetworkStatus.CONNECTING;
                break;
            case DISCONNECTED:
                status = NetworkStatus.DISCONNECTED;
                break;

            case DISCONNECTING:
                status = NetworkStatus.DISCONNECTING;
                break;

            case SUSPENDED:
                status = NetworkStatus.SUSPENDED;
                break;
            default:
                // status is still UNKNOWN here, so the log shows the fallback rather than the
                // incoming state.
                AppLogger.d(tag, "unknown state: ", status.toString());
                break;
        }

        return status;
    }

    /**
     * Returns DISCONNECTED for null info, or for a network that is neither in state CONNECTED nor
     * reports isConnected. Otherwise it returns ONLINE when AccessTypeUtil counts the type name as
     * mobile, and CONNECTED for any other type.
     */
    public static ConnectionState isNetworkConnected(NetworkInfo info){
        ConnectionState state = ConnectionState.DISCONNECTED;

        if(info == null){
            AppLogger.i(tag, "network info cannot be null");
        }
        else{
            AppLogger.i(tag, "Network Info: ", info.toString());
            // This type name decides between ONLINE and CONNECTED below; e.g. a Wi-Fi network
            // gives "wifi".
            String type = OsUtil.getNetworkType(info.getType());

            if(info.getState() == NetworkInfo.State.CONNECTED) {
                if(AccessTypeUtil.isMobileType(type)) {
                    state = ConnectionState.ONLINE;
                }
                else
                {
                    state = ConnectionState.CONNECTED;
                }
            }
            /*
             * Check isConnected also when the state is not NetworkInfo.State.CONNECTED
             */
            else if (info.isConnected()) {
                if(AccessTypeUtil.isMobileType(type)) {
                    state = ConnectionState.ONLINE;
                }
                else
                {
                    state = ConnectionState.CONNECTED;
                }
            }
        }

        return state;
    }

    /**
     * Maps each listed detailed state one to one. A null state throws NullPointerException, and
     * any other value gives UNKNOWN with the incoming state logged.
     */
    static LinkState toLinkState(NetworkInfo.DetailedState state){
        LinkState linkState = LinkState.UNKNOWN;

        switch (state){
            case IDLE:
                linkState = LinkState.LINK_IDLE;
                break;

            case OBTAINING_IPADDR:
                linkState = LinkState.LINK_OBTAINING_IPADDR;
                break;

            case SUSPENDED:
                linkState = LinkState.LINK_SUSPENDED;
                break;
            case VERIFYING_POOR_LINK:
                linkState = LinkState.VERIFYING_POOR_LINK;
                break;

            case AUTHENTICATING:
                linkState = LinkState.LINK_AUTHENTICATING;
                break;

            case BLOCKED:
                linkState = LinkState.LINK_BLOCKED;
                break;

            case CAPTIVE_PORTAL_CHECK:
                linkState = LinkState.LINK_CAPTIVE_PORTAL_CHECK;
                break;

            case CONNECTED:
                linkState = LinkState.LINK_CONNECTED;
                break;

            case CONNECTING:
                linkState = LinkState.LINK_CONNECTING;
                break;

            case DISCONNECTED:
                linkState = LinkState.LINK_DISCONNECTED;
                break;

            case DISCONNECTING:
                linkState = LinkState.LINK_DISCONNECTING;
                break;

            case SCANNING:
                linkState = LinkState.LINK_SCANNING;
                break;

            case FAILED:
                linkState = LinkState.LINK_FAILED;
                break;

            default:
                AppLogger.d(tag, "unknown state: ", state.toString());
                break;
        }

        return linkState;
    }

    /**
     * UNINITIALIZED is both the fallback and the mapping for the platform's UNINITIALIZED, so the
     * result does not show which one applied; a null state throws NullPointerException.
     */
    static SupplicantStatus toSupplicantState(SupplicantState state){
        SupplicantStatus status = SupplicantStatus.UNINITIALIZED;
        switch (state){
            case ASSOCIATING:
                status = SupplicantStatus.ASSOCIATING;
                break;

            case ASSOCIATED:
                status = SupplicantStatus.ASSOCIATED;;
                break;

            case AUTHENTICATING:
                status = SupplicantStatus.AUTHENTICATING;
                break;

            case COMPLETED:
                status = SupplicantStatus.COMPLETED;
                break;

            case DISCONNECTED:
                status = SupplicantStatus.DISCONNECTED;
                break;

            case DORMANT:
                status = SupplicantStatus.DORMANT;
                break;

            case FOUR_WAY_HANDSHAKE:
                status = SupplicantStatus.FOUR_WAY_HANDSHAKE;;
                break;

            case GROUP_HANDSHAKE:
                status = SupplicantStatus.GROUP_HANDSHAKE;
                break;

            case INACTIVE:
                status = SupplicantStatus.INACTIVE;
                break;

            case INTERFACE_DISABLED:
                status = SupplicantStatus.INTERFACE_DISABLED;
                break;

            case INVALID:
                status = SupplicantStatus.INVALID;
                break;

            case SCANNING:
                status = SupplicantStatus.SCANNING;
                break;

            case UNINITIALIZED:
                status = SupplicantStatus.UNINITIALIZED;
                break;

            default:
                // Logs the fallback UNINITIALIZED, not the incoming state.
                AppLogger.d(tag, "unknown state: ", status.toString());
                break;
        }

        return status;
    }

    /**
     * Defaults to "mobile", so every type other than Wi-Fi and 6 is reported as mobile; e.g.
     * TYPE_WIFI gives "wifi", 6 gives "wimax", and TYPE_MOBILE or TYPE_ETHERNET give "mobile".
     */
    public static String getNetworkType(int type){
        
        String networkType = "mobile";
        switch (type){
            case ConnectivityManager.TYPE_WIFI:
                networkType = "wifi";
                break;

            case 6: // WiMAX
                // There is no break here, but it falls only into the empty default, so "wimax" is
                // kept.
                networkType = "wimax";

               default:
                   break;
        }
        return networkType;
    }
}
