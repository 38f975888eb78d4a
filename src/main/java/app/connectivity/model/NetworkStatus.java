package app.connectivity.model;

/** Coarse state of the Wi-Fi network, mapped from android.net.NetworkInfo.State. */
public enum NetworkStatus {
    UNKNOWN,
    CONNECTING,
    CONNECTED,
    SUSPENDED,
    DISCONNECTING,
    DISCONNECTED
}
