package com.sollevel.conn.util.inflight;

/**
 * OLD is also the fallback for unreachable, unparsable or retried-out checks.
 */
public enum ArchitectureStatus {
    /**
     * A new inflight architecture is supported.
     */
    NEW,

    /**
     * The old inflight architecture is supported, or unknown
     */
    OLD
}
