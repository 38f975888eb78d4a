package app.core.model;

/**
 * Why a link-level connection attempt failed.
 */
public enum FailureReason {
    FAILED_TO_OBTAIN_IP,
    ASSOCIATION_FAILED,
    WIFI_KEY_INVALID,
    EAP_AUTHENTICATION_FAILURE
}
