package app.network;

/**
 * Active preference profile. Only the nested SpeedTestMode is written so far (by CORE);
 * the profile's own members are added by the work that needs them.
 */
public class Profile {
    /** How much of the speed test runs: latency only, the short test, or the full test. */
    public enum SpeedTestMode {
        LATENCY_ONLY,
        MINI_TEST,
        FULL_TEST
    }
}
