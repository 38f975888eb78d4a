package app.core.connect.payload;

import app.connect.ConnectionState;
import app.core.model.ConnectionMode;

/**
 * Payload of a failure that ends a Themis probe.
 */
public class ProbePayload extends PayloadBase {
    public ProbePayload(ConnectionState network) {
        super(ConnectionMode.THEMIS_PROBE, network);
    }
}
