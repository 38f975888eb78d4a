package app.core.model;

/** Who started a connection: nobody yet, auto-connect, the user, the OS, or a Themis probe. */
public enum ConnectionMode {
    UNINITIALIZED,
    AUTO_CONN,
    USER_CONN,
    OS_CONN,
    THEMIS_PROBE
}
