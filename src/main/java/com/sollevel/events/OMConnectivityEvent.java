/*
 * Event reporting a connectivity state, a network type string and its source, OS or APP. Only the
 * state and type cross a Parcel. writeToParcel writes the state's ordinal and then the string, and
 * the Parcel constructor, reached through CREATOR, reads them back in that same order.
 */
package com.sollevel.events;

import android.os.Parcel;

import app.connectivity.model.ConnectionState;

@SuppressWarnings("WeakerAccess")
public class OMConnectivityEvent extends OMEvent {

    public enum ConnectivitySource {OS, APP}

    /**
     * Keeps source at its field default, APP.
     */
    public OMConnectivityEvent(ConnectionState connectionState, String networkType) {
        this.connectionState = connectionState;
        this.networkType = networkType;
    }

    public OMConnectivityEvent(ConnectionState connectionState, String networkType, ConnectivitySource source) {
        this.connectionState = connectionState;
        this.networkType = networkType;
        this.source = source;
    }

    public OMConnectivityEvent(Parcel source) {
        int stateOrdinal = source.readInt();
        // A negative ordinal stands for null, matching the -1 written below. Otherwise the ordinal
        // indexes ConnectionState.values(), so reordering that enum's constants changes which
        // state an existing parcel decodes to.
        connectionState = stateOrdinal < 0 ? null : ConnectionState.values()[stateOrdinal];
        networkType = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(connectionState != null ? connectionState.ordinal() : -1);
        dest.writeString(networkType);
    }

    public static final Creator<OMConnectivityEvent> CREATOR =
            new Creator<OMConnectivityEvent>() {
                @Override
                public OMConnectivityEvent createFromParcel(Parcel source) {
                    return new OMConnectivityEvent(source);
                }

                @Override
                public OMConnectivityEvent[] newArray(int size) {
                    return new OMConnectivityEvent[size];
                }
            };

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public String getNetworkType() {
        return networkType;
    }

    public ConnectivitySource getSource() {
        return source;
    }

    private ConnectionState connectionState;
    private String networkType;
    private ConnectivitySource source = ConnectivitySource.APP;
}
