package app.alert;

import android.content.Intent;

import java.util.ArrayList;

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

  // The ACA migration's screens (AcaMigrationManager); domains: the company's e-mail domains.

  /** The ACA state changed: refresh the notifications that show it. */
  void handleNotifications();

  /** The roaming server asks the user to retry after logging in to a network. */
  void handleRoamServerUser();

  /** The user was suspended while activated: the screen to show after the deactivation. */
  Intent handleUserSuspendedInActivated();

  void handleUserSuspendedInDeactivated();

  void handleAcaSucceeded();

  void launchAcaEmailVerifiedActivity(ArrayList<String> domains);

  /** The screen asking for the user's work e-mail address. */
  Intent makeAcaEmailRequiredIntent(ArrayList<String> domains);

  /** The screen telling the user to open the verification e-mail. */
  Intent makeAcaEmaVerifiedScreenIntent(ArrayList<String> domains);
}
