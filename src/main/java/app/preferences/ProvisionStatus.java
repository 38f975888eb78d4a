package app.preferences;

/** Stage and outcome of a profile provisioning run, as carried by OMProvisionEvent. */
public final class ProvisionStatus {
    private ProvisionStatus() { }

    public enum OperationState {
        NONE,
        DOWNLOADED_RESOURCES,
        PROVISION_COMPLETED
    }

    public enum Result {
        NONE,
        SUCCESS,
        INCOMPATIBLE_PREFIX,
        INCOMPATIBLE_USERNAME,
        INCOMPATIBLE_DOMAIN,
        INCOMPATIBLE_PASSWORD,
        SERVER_ERROR,
        NO_INTERNET_CONNECTION,
        INVALID_PROFILEID,
        INVALID_PROFILE_MODE,
        INVALID_PIN
    }
}
