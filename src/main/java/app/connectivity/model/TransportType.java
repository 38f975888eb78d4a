package app.connectivity.model;

/** Network transport a request asks for. */
public enum TransportType {
    NONE,
    TRANSPORT_NETWORK_WIFI,
    TRANSPORT_NETWORK_CELLULAR
}
