package app.connectivity.model;

/** Outcome of a login attempt as recorded with a connection log. */
public enum ConnectionProgress {
    LOGIN_SUCCESS,
    LOGIN_FAILED
}
