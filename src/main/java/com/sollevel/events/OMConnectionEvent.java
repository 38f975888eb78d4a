/*
 * Event describing a connection change. It holds the status, the ConnectionState involved, the
 * connection mode, a status code, an Accumulator, current and base session ids and an untyped
 * extras object, all in final fields returned by getters.
 */
package com.sollevel.events;

import android.annotation.SuppressLint;

import app.core.accumulator.Accumulator;
import app.core.model.ConnectionMode;
import app.core.model.ConnectionStatus;
import app.connectivity.model.NetworkType;
import app.connect.ConnectionState;

/**
 * Suppresses the lint warning for a Parcelable with no CREATOR field; this class declares none and
 * inherits OMEvent's writeToParcel, which writes nothing.
 */
@SuppressLint("ParcelCreator")
public class OMConnectionEvent extends OMEvent {
    private final ConnectionStatus status;
    private final ConnectionState network;
    private final ConnectionMode connectionMode;
    private final NetworkType networkType;
    private final int statusCode;
    private final Accumulator accumulator;
    private final String currentSessionId;
    private final String baseSessionId;
    private final Object extras;

    public OMConnectionEvent(ConnectionStatus status, ConnectionState network,
                             ConnectionMode connectionMode, int statusCode,
                             Accumulator accumulator, String currentSessionId, String baseSessionId, Object extras) {
        this.status = status;
        this.network = network;
        this.connectionMode = connectionMode;
        // networkType is derived here, not passed in. A null network gives NetworkType.Undefined;
        // otherwise it is whatever network.getNetworkType returns at construction time, and it is
        // not recomputed later.
        this.networkType = network != null ? network.getNetworkType() : NetworkType.Undefined;
        this.statusCode = statusCode;
        this.accumulator = accumulator;
        this.currentSessionId = currentSessionId;
        this.baseSessionId = baseSessionId;
        this.extras = extras;
    }

    public Accumulator getAccumulator() {
        return accumulator;
    }

    public String getBaseSessionId() {
        return baseSessionId;
    }

    public ConnectionMode getConnectionMode() {
        return connectionMode;
    }

    public String getCurrentSessionId() {
        return currentSessionId;
    }

    public Object getExtras() {
        return extras;
    }

    public ConnectionState getNetwork() {
        return network;
    }

    public NetworkType getNetworkType() {
        return networkType;
    }

    public ConnectionStatus getStatus() {
        return status;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
