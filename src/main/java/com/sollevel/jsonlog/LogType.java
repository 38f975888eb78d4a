package com.sollevel.jsonlog;

/** Kind of a JSON log; its name prefixes the transaction ids of that kind. */
public enum LogType {
    CONNECTION,
    ACTIVATION,
    NETWORK_CHARACTERIZATION
}
