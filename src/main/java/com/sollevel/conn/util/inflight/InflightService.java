package com.sollevel.conn.util.inflight;

/**
 * Base for the inflight services chosen by InflightServiceFactory. Results are delivered through
 * InflightCallback.
 */
public abstract class InflightService {
    public interface InflightCallback {
        /**
         * Called when the inflight service status is obtained
         *
         * @param status the status (either SUCCESS or FAILURE)
         * @param airlineId the airline identifier
         * @param nextCheckSec the number of seconds relative to now by which time the client should
         *                     perform another check.
         */
        void onServiceStatus(ServiceStatus status, int airlineId, int nextCheckSec);

        /**
         * Called when the architecture status is obtained
         *
         * @param status the architecture status (either NEW or OLD).
         */
        void onArchitectureStatus(ArchitectureStatus status);

        /**
         * Called in the event of parsing errors
         */
        void onParseException();
    }

    /**
     * Package-private and null until setServiceStatusCallback is called. In GogoInflightService
     * every notify checks it, so results arriving while it is null are dropped.
     */
    InflightCallback callback;

    public void setServiceStatusCallback(InflightCallback callback) {
        this.callback = callback;
    }

    public abstract void getFlightInformation();
    public abstract void checkInflightStatus();
}
