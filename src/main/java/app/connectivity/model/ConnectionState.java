package app.connectivity.model;

/**
 * Device connectivity as the OS reports it, carried by OMConnectivityEvent. The event parcels
 * the ordinal, so the order of the constants must not change.
 */
public enum ConnectionState {
    DISCONNECTED,
    CONNECTED,
    ONLINE
}
