package app.connectivity.model;

/**
 * The kind of network a connection runs over.
 */
public enum NetworkType {
    Undefined,
    WIFI,
    MOBILE
}
