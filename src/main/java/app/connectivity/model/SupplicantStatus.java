/*
 * Thirteen constants, ordered from UNINITIALIZED and INVALID through scanning, authentication,
 * association and the handshakes to COMPLETED.
 */
package app.connectivity.model;

/** Wi-Fi supplicant state, mapped from android.net.wifi.SupplicantState. */
public enum SupplicantStatus {
    UNINITIALIZED,
    INVALID,
    INTERFACE_DISABLED,
    INACTIVE,
    DISCONNECTED,
    DORMANT,
    SCANNING,
    AUTHENTICATING,
    ASSOCIATING,
    ASSOCIATED,
    FOUR_WAY_HANDSHAKE,
    GROUP_HANDSHAKE,
    COMPLETED
}
