package app.core.model;

/**
 * How a Wi-Fi connection was found to be online: by a login or by the AmIOn test.
 */
public enum LoginResult {
    LOGIN_SUCCESS,
    AM_I_ON
}
