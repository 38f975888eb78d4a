package app.core.connect.payload;

import app.connect.ConnectionState;
import app.core.model.ConnectionMode;
import app.core.model.FailureReason;

/**
 * Payload of a link-level connection failure: the reason, and for EAP failures whether SMC or
 * auto-assigned credentials were in use.
 */
public class RejectPayload extends PayloadBase {
    private final FailureReason reason;
    private final boolean hasSmcCredentials;
    private final boolean autoAssignedCredentials;

    public RejectPayload(FailureReason reason, ConnectionMode connectionMode, ConnectionState network,
                         boolean hasSmcCredentials, boolean autoAssignedCredentials) {
        super(connectionMode, network);
        this.reason = reason;
        this.hasSmcCredentials = hasSmcCredentials;
        this.autoAssignedCredentials = autoAssignedCredentials;
    }

    public FailureReason getReason() {
        return reason;
    }

    public boolean hasSmcCredentials() {
        return hasSmcCredentials;
    }

    public boolean isAutoAssignedCredentials() {
        return autoAssignedCredentials;
    }
}
