package app.alert;

/** Given with an alert to AlertManager.showAlert; it identifies who raised the alert. */
public interface AlertCallback {
}
