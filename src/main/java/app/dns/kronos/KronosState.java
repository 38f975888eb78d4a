package app.dns.kronos;

/** The Themis (Kronos) verdict on a batch of networks: use them, or not. */
public enum KronosState {
    use,
    doNotUse
}
