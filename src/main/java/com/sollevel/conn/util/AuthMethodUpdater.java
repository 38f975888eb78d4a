package com.sollevel.conn.util;

import android.content.Context;

import app.core.accumulator.Accumulator;
import app.core.accumulator.AccumulatorEntry;
import app.core.accumulator.AccumulatorSerializer;
import app.core.model.ConnectionMode;
import app.core.util.TimeUtils;
import app.wifi.connection.WifiNetwork;

/**
 * Keeps the accumulator of the connection attempt in progress (the "active" one) and writes the
 * network, auth method, session id and disconnect times into it. When the engine goes idle the
 * finished record is serialized and dropped.
 */
public class AuthMethodUpdater {
    /**
     * Flows that start a record of their own.
     */
    public enum AccumulatorType {
        AMION_RETRY,
        MDS_CONNECTION_REQUEST
    }

    private static AuthMethodUpdater instance;
    private final Context context;
    private Accumulator activeAccumulator;

    private AuthMethodUpdater(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AuthMethodUpdater getInstance(Context context) {
        if (instance == null) {
            instance = new AuthMethodUpdater(context);
        }
        return instance;
    }

    public synchronized Accumulator getActiveAccumulator() {
        return activeAccumulator;
    }

    public synchronized void setActiveAccumulator(Accumulator accumulator) {
        activeAccumulator = accumulator;
    }

    /**
     * Starts the record of a new flow of the given type; it becomes the active one.
     */
    public synchronized Accumulator getAccumulator(AccumulatorType type) {
        Accumulator accumulator = new Accumulator("ConnectionInfo");
        accumulator.addLeafAccumulator(new AccumulatorEntry("flowType", type.name()));
        accumulator.addLeafAccumulator(new AccumulatorEntry("loginStartTimeMillis",
                Long.toString(System.currentTimeMillis())));
        activeAccumulator = accumulator;
        return accumulator;
    }

    public synchronized void setDisconnectStartTime() {
        if (activeAccumulator != null) {
            activeAccumulator.updateLeafAccumulator(new AccumulatorEntry("DisconnectStartTime", TimeUtils.getCurrentTime()));
        }
    }

    public synchronized void setDisconnectEndTime() {
        if (activeAccumulator != null) {
            activeAccumulator.updateLeafAccumulator(new AccumulatorEntry("DisconnectEndTime", TimeUtils.getCurrentTime()));
        }
    }

    /**
     * Writes the network's details ("NetworkInfo"), the connection flow node and the session id
     * into the accumulator.
     */
    public void setConnectionInfo(WifiNetwork network, ConnectionMode mode, Context context,
                                  Accumulator accumulator, String sessionId) {
        if (accumulator == null || network == null) {
            return;
        }
        Accumulator networkInfo = accumulator.getAccumulator("NetworkInfo");
        if (networkInfo == null) {
            networkInfo = new Accumulator("NetworkInfo");
            accumulator.addAccumulator(networkInfo);
        }
        networkInfo.updateLeafAccumulator(new AccumulatorEntry("SSID", network.getSSID()));
        networkInfo.updateLeafAccumulator(new AccumulatorEntry("BSSID", network.getBSSID()));
        networkInfo.updateLeafAccumulator(new AccumulatorEntry("security", network.getSecurity()));
        networkInfo.updateLeafAccumulator(new AccumulatorEntry("connectionMode", String.valueOf(mode)));

        Accumulator connectionFlow = accumulator.getAccumulator("connectionFlow");
        if (connectionFlow == null) {
            connectionFlow = new Accumulator("connectionFlow");
            accumulator.addAccumulator(connectionFlow);
        }
        updateAuthMethodInfo(network, connectionFlow, networkInfo);
        addSessionId(accumulator, connectionFlow, sessionId);
    }

    public void addSessionId(Accumulator root, Accumulator connectionFlow, String sessionId) {
        AccumulatorEntry entry = new AccumulatorEntry("sessionId", sessionId);
        if (root != null) {
            root.updateLeafAccumulator(entry);
        }
        if (connectionFlow != null) {
            connectionFlow.updateLeafAccumulator(entry);
        }
    }

    public void updateAuthMethodInfo(WifiNetwork network, Accumulator connectionFlow, Accumulator networkInfo) {
        AccumulatorEntry authMethod = new AccumulatorEntry("authMethod", network.getAuthMethod());
        if (connectionFlow != null) {
            connectionFlow.updateLeafAccumulator(authMethod);
        }
        if (networkInfo != null) {
            networkInfo.updateLeafAccumulator(authMethod);
        }
    }

    /**
     * The attempt is over: its record is serialized and no accumulator is active any more.
     */
    public void onIdleState() {
        Accumulator finished;
        synchronized (this) {
            finished = activeAccumulator;
            activeAccumulator = null;
        }
        if (finished != null) {
            AccumulatorSerializer.getInstance().serializeAccumulator(context, finished);
        }
    }
}
