package app.alert;

/**
 * Implemented by the app to show the SDK's alerts to the user; the SDK passes it in when it is
 * initialized.
 */
public interface AlertManager {

  /** Shows the message; false when it could not be shown. */
  boolean showAlert(String message, AlertCallback callback);

  void dismissAlert(String message);

  /** The account was rejected: tell the user before the SDK disconnects. */
  void handleDeactivated();
}
