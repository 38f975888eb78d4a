package app.core.connection.login;

/**
 * Who waits for the login a Themis probe starts (carried by StartLoginEvent's LoginRequest). No
 * code calls it yet, so it declares no callback.
 */
public interface LoginListener {
}
