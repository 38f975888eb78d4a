/*
 * Turns connection-layer values into integer codes and back, using stateless static methods.
 * ConnectionStatus states and raw notification codes both become status codes in the 100–131
 * range. Network update types become event codes 1–4, and connection modes convert to and from
 * codes 1–3. Wi-Fi state constants become their constant names. isConnected and isDisconnected
 * test a code from either status mapper against 111 and 112.
 */
package app.autoconnect;

import android.net.wifi.WifiManager;
import app.connect.status.NetworkStatus;
import app.connect.status.ServiceFailure;
import app.core.model.ConnectionMode;
import app.core.model.ConnectionStatus;
import app.preferences.AuthorizationManager;
import com.sollevel.events.OMAvailableNetworksEvent;

/**
 * All methods are static and package-private, so only code in app.autoconnect can call them; the
 * class keeps no state.
 */
public class ConnectionMapper {


    // Maps a connection state to its public status code, -1 if unknown.
    static int toStatusCode(ConnectionStatus state) {

        // Stays -1 for a null state and for any ConnectionStatus constant that the switch does not
        // list.
        int code = -1;

        // The null check is needed because switching on a null enum throws NullPointerException.
        if (state != null)
        switch (state) {
            // Several states share one code: these four give 108, the two failures below give 121,
            // and LINK_CONNECTING and CONNECTING give 101, so a code cannot be mapped back to a
            // single state.
            case AUTHENTICATING:
            case PRE_AUTH:
            case PRE_AUTH_RESULT_ACTION:
            case LOGGING_IN:
                code = 108;
                break;
            case IP_CONFIG_FAILED:
            case ASSOCIATION_FAILED:
                code = 121;
                break;
            case AMION_FAILED:
                code = 106;
                break;
            case LOGOUT_COMPLETED:
                code = 110;
                break;
            case CONNECTED_WALLED:
                code = 107;
                break;
            case DISCONNECTING:
                code = 123;
                break;
            // 111 and 112 are the codes that isConnected and isDisconnected check for.
            case CONNECTED:
                code = 111;
                break;
            case DISCONNECTED:
                code = 112;
                break;
            case CAPTCHA_SUCCESS:
                code = 118;
                break;
            case CAPTCHA_FAILED:
                code = 117;
                break;
            case CAPTCHA_PENDING:
                code = 115;
                break;
            case CAPTCHA_TIMEOUT:
                code = 116;
                break;
            case LINK_CONNECTING:
            case CONNECTING:
                code = 101;
                break;
            case CHECKING_CONNECTVITY:
                code = 105;
                break;
            case WIFI_KEY_INVALID:
                code = 114;
                break;
            case WIFI_KEY_REQUIRED:
                code = 113;
                break;
            case OBTAINING_IP:
                code = 103;
                break;
            case LINK_CONNECTED:
                code = 102;
                break;
            case RECEIVED_IP:
                code = 104;
                break;
            case CAPTCHA_CLOSE_LOGIN_FAILED:
                code = 119;
                break;
            case CAPTCHA_GATEWAY_REJECTED:
                code = 120;
                break;
            case LOGIN_SUCCESS:
                code = 122;
                break;
            // toErrorCode also gives 129, for a ServiceFailure whose check returns 1.
            case LOGIN_FAILED:
                code = 129;
                break;
            case PRE_AMION:
                code = 124;
                break;
            case PERIODIC_SERVICE_CHECK:
                code = 125;
                break;
            case NEED_NETWORK_TC_ACCEPT:
                code = 126;
                break;
            case AUTO_DISCONNECT:
                code = 127;
                break;
            case CHECKING_QOE:
                code = 128;
                break;
            case LOGGING_OUT:
                code = 130;
                break;
            case NETWORK_REQUEST_BLOCKED:
                code = 131;
                break;
        }

        return code;

    }


    // Maps a raw connection notification code to a status code; 127 and 125 are resolved from the error object.
    static int toErrorCode(int connCode, int pConnectionState, Object pErrorObject) {

        // 0 is returned whenever nothing matches, including an unlisted pConnectionState and a 127
        // or 125 connCode without the expected error object.
        int code = 0;

        // connCode is checked first, and for 127 and 125 pConnectionState is ignored; for example,
        // toErrorCode(127, 17100, Rejected) returns 109, not the 111 that 17100 would give.
        if (connCode == 127) {
            // Any error object other than the Rejected constant, including null or another
            // AuthorizationState, leaves the result at 0.
            code = (pErrorObject != null && pErrorObject instanceof AuthorizationManager.AuthorizationState)
                            && (pErrorObject == AuthorizationManager.AuthorizationState.Rejected) ?
                            109 : code;
        }
        else if (connCode == 125){
            if (pErrorObject != null && (pErrorObject instanceof ServiceFailure)) {
                ServiceFailure serviceFailure = (ServiceFailure) pErrorObject;
                // 0 gives 128 and 1 gives 129; any other return value leaves the result at 0.
                if (serviceFailure.isUnitedServiceCheckFailure() == 0)
                    code = 128;
                else if (serviceFailure.isUnitedServiceCheckFailure() == 1)
                    code = 129;
            }
        }
        else {
            // Every other connCode is mapped from pConnectionState alone. Many states share a
            // code: 17100, 17505 and 26005 all give 111, which isConnected accepts.
            switch (pConnectionState) {

                case 20:
                case 50:
                case 51:
                case 52:
                case 53:
                    code = 117;
                    break;

                case 14407:
                case 26000:
                    code = 113;
                    break;

                case 17001:
                case 17402:
                case 17510:
                case 26010:
                    code = 108;
                    break;

                case 17050:
                case 26050:
                    code = 112;
                    break;

                case 17100:
                case 17505:
                case 26005:
                    code = 111;
                    break;

                case 17102:
                case 17504:
                case 26102:
                    code = 115;
                    break;

                case 17103:
                case 17300:
                case 18100:
                    code = 116;
                    break;

                case 17105:
                    code = 103;
                    break;

                case 17255:
                    code = 101;
                    break;

                case 17303:
                    code = 120;
                    break;

                case 17304:
                case 22500:
                    code = 104;
                    break;

                case 17503:
                    code = 114;
                    break;

                case 18101:
                case 23005:
                    code = 102;
                    break;

                case 19001:
                    code = 106;
                    break;

                case 19002:
                    code = 107;
                    break;

                case 19109:
                    code = 125;
                    break;

                case 19110:
                    // This is the only state in the switch that also reads the error object.
                    // Without a NetworkStatus the result stays 0; otherwise power-save mode
                    // selects 127 instead of 126.
                    if (pErrorObject != null && (pErrorObject instanceof NetworkStatus)) {
                        if (!((NetworkStatus) pErrorObject).isPowerSaveMode()) {
                            code = 126;
                        } else {
                            code = 127;
                        }
                    }

                    break;

                case 20001:
                    code = 121;
                    break;

                case 20002:
                    code = 122;
                    break;

                case 20003:
                    code = 123;
                    break;

                case 20004:
                    code = 124;
                    break;

                case 21001:
                    code = 119;
                    break;

                case 21002:
                // Both give 100, a code that toStatusCode never returns.
                case 99999:
                    code = 100;
                    break;

                case 22002:
                case 22005:
                case 22101:
                case 22201:
                case 22301:
                    code = 118;
                    break;

                case 26001:
                    code = 105;
                    break;
            }
        }

        return code;
    }

    /**
     * ScanCompleted, ProvisionCompleted, AssessmentUpdate and ConnectionStatusUpdate map to 1
     * through 4; null or an unlisted type gives 0.
     */
    static int toEventCode(OMAvailableNetworksEvent.UpdateType updateType) {

        int code = 0;
        if (updateType != null)
        switch (updateType) {
            case AssessmentUpdate:
                code = 3;
                break;
            case ConnectionStatusUpdate:
                code = 4;
                break;
            case ProvisionCompleted:
                code = 2;
                break;
            case ScanCompleted:
                code = 1;
                break;
        }

        return code;

    }

    /**
     * Any int outside 1–3, including 0, gives UNINITIALIZED.
     */
    static ConnectionMode toConnectionType(int pType) {

        switch (pType) {
            case 2:
                return ConnectionMode.USER_CONN;
            case 1:
                return ConnectionMode.OS_CONN;
            case 3:
                return ConnectionMode.AUTO_CONN;
            default:
                return ConnectionMode.UNINITIALIZED;
        }
    }

    /**
     * Reverses toConnectionType for codes 1–3. UNINITIALIZED or null gives 0, so an unknown code
     * such as 7 comes back as 0, not 7.
     */
    static int fromConnectionType(ConnectionMode type) {

        int code = 0;

        if (type != null)
        switch (type) {
            case USER_CONN:
                code = 2;
                break;
            case OS_CONN:
                code = 1;
                break;
            case AUTO_CONN:
                code = 3;
                break;
        }
        return code;
    }

    /**
     * Accepts a code from either toStatusCode or toErrorCode; CONNECTED maps to 111, as do states
     * 17100, 17505 and 26005.
     */
    static boolean isConnected(int connStatusCode) {
        return connStatusCode == 111;
    }

    /**
     * DISCONNECTED maps to 112, as do states 17050 and 26050 in toErrorCode.
     */
    static boolean isDisconnected(int connStatusCode) {
        return connStatusCode == 112;
    }

    /**
     * Returns the name of the matching WifiManager WIFI_STATE constant, or an empty string for any
     * other int.
     */
    static String wifiStateName(int code) {

        switch (code) {
            case WifiManager.WIFI_STATE_DISABLED:
                return "WIFI_STATE_DISABLED";
            case WifiManager.WIFI_STATE_DISABLING:
                return "WIFI_STATE_DISABLING";
            case WifiManager.WIFI_STATE_ENABLED:
                return "WIFI_STATE_ENABLED";
            case WifiManager.WIFI_STATE_ENABLING:
                return "WIFI_STATE_ENABLING";
            case WifiManager.WIFI_STATE_UNKNOWN:
                return "WIFI_STATE_UNKNOWN";
        }
        return "";
    }
}
