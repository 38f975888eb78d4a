package com.sollevel.conn.util.inflight;

/**
 * The status of the inflight service
 */
public enum ServiceStatus {
    /**
     * The service check was successful
     */
    SUCCESS,

    /**
     * The service check failed
     */
    FAILURE,

    /**
     * The status of the service is unknown.
     */
    UNKNOWN
}
