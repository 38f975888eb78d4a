package app.network;

/**
 * A preference profile: how the SDK weighs Wi-Fi against cellular, when it checks the quality of a
 * connection and which thresholds apply. The values here are the defaults of a profile that sets
 * none of them (the shipped PreferenceProfiles.xml names only the profile's ID); subclasses read
 * from the profile file may change them.
 */
public class Profile {
    /** How much of the speed test runs: none, latency only, the short test, or the full test. */
    public enum SpeedTestMode {
        NONE,
        LATENCY_ONLY,
        MINI_TEST,
        FULL_TEST
    }

    /** ALWAYS_BEST_CONNECTED rates Wi-Fi against the cellular network's figures. */
    public enum ProfileType {
        DEFAULT,
        ALWAYS_BEST_CONNECTED
    }

    /** Active-interface monitoring of one interface: traffic above these byte counts means in use. */
    public static class InterfaceMonitoring {
        private final boolean enabled;
        private final long inBytesThreshold;
        private final long outBytesThreshold;

        public InterfaceMonitoring(boolean enabled, long inBytesThreshold, long outBytesThreshold) {
            this.enabled = enabled;
            this.inBytesThreshold = inBytesThreshold;
            this.outBytesThreshold = outBytesThreshold;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public long getInBytesThreshold() {
            return inBytesThreshold;
        }

        public long getOutBytesThreshold() {
            return outBytesThreshold;
        }
    }

    protected ProfileType type = ProfileType.DEFAULT;
    protected boolean performSpeedTestOnBearerChange = false;
    protected int cellularLatencyPercentage = 100;
    protected boolean qoeCheckWiFi = false;
    protected ProfileCapabilities qoeWiFiParam = null;
    protected SpeedTestMode speedTestModeOnCellular = SpeedTestMode.LATENCY_ONLY;
    protected SpeedTestMode speedTestModeOnWiFi = SpeedTestMode.MINI_TEST;
    /** Hours a cellular measurement stays valid. */
    protected long qoeCacheIntervalCellular = 6;
    /** Seconds between QoE checks of a Wi-Fi connection; 0 checks only once. */
    protected long qoeCheckIntervalWiFi = 0;
    protected boolean activeInterfaceMonitoring = false;
    protected InterfaceMonitoring aimForCellular = new InterfaceMonitoring(false, 0, 0);
    protected InterfaceMonitoring aimForWiFi = new InterfaceMonitoring(false, 0, 0);
    /** Seconds a network stays suspended after the user left it. */
    protected long blackListPeriod = 300;
    protected boolean motionTracking = false;
    /** dBm below which no auto-connect starts / the connection is dropped. */
    protected int defaultConnectRSSIThreshold = -85;
    protected int defaultDisconnectRSSIThreshold = -90;
    /** Seconds the signal must stay low before the connection is dropped. */
    protected long defaultRSSIDisconnectLagTime = 30;
    protected int minConnectRanking = 0;

    public ProfileType getType() { return type; }
    public boolean getPerformSpeedTestOnBearerChangeFlag() { return performSpeedTestOnBearerChange; }
    public int getCellularLatencyPercentage() { return cellularLatencyPercentage; }
    public boolean getIsQoECheckWiFi() { return qoeCheckWiFi; }
    public ProfileCapabilities getQoEWiFiParam() { return qoeWiFiParam; }
    public SpeedTestMode getSpeedTestModeOnCellular() { return speedTestModeOnCellular; }
    public SpeedTestMode getSpeedTestModeOnWiFi() { return speedTestModeOnWiFi; }
    public long getQoECacheIntervalCellular() { return qoeCacheIntervalCellular; }
    public long getQoECheckIntervalWiFi() { return qoeCheckIntervalWiFi; }
    public boolean getIsActiveInterfaceMonitoring() { return activeInterfaceMonitoring; }
    public InterfaceMonitoring getAIMForCellular() { return aimForCellular; }
    public InterfaceMonitoring getAIMForWiFi() { return aimForWiFi; }
    public long getBlackListPeriod() { return blackListPeriod; }
    public boolean getIsMotionTrackingEnabled() { return motionTracking; }
    public int getDefaultConnectRSSIThreshold() { return defaultConnectRSSIThreshold; }
    public int getDefaultDisconnectRSSIThreshold() { return defaultDisconnectRSSIThreshold; }
    public long getDefaultRSSIDisconnectLagTime() { return defaultRSSIDisconnectLagTime; }
    public int getMinConnectRanking() { return minConnectRanking; }
}
