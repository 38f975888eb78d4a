package app.activation;

/** How the client was activated, carried by OMActivationEvent. */
public enum ActivationType {
    NONE,
    TOKEN
}
