/*
 * Immutable holder of a profile's three Wi-Fi QoE thresholds, set once by the constructor and read
 * back unchecked, so zero or negative values pass through as given.
 */
package app.network;

/** The Wi-Fi QoE thresholds of a preference profile (latency in ms, speeds in kbit/s). */
public class ProfileCapabilities {

    private final int latencyThreshold;
    private final int downloadSpeedThreshold;
    private final int uploadSpeedThreshold;

    /**
     * All three arguments are int, so swapping their order (latency, download, upload) still
     * compiles.
     */
    public ProfileCapabilities(int latencyThreshold, int downloadSpeedThreshold, int uploadSpeedThreshold) {
        this.latencyThreshold = latencyThreshold;
        this.downloadSpeedThreshold = downloadSpeedThreshold;
        this.uploadSpeedThreshold = uploadSpeedThreshold;
    }

    public int getLatencyThreshold() {
        return latencyThreshold;
    }

    public int getDownloadSpeedThreshold() {
        return downloadSpeedThreshold;
    }

    public int getUploadSpeedThreshold() {
        return uploadSpeedThreshold;
    }
}
