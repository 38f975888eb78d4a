package com.sollevel.events;

import app.wifi.connection.WifiNetwork;

import com.sollevel.osplugin.location.geofence.PoiItem;

/** The network's point-of-interest marks changed. */
public class OMPoiUpdateEvent extends OMEvent {
    private final WifiNetwork network;
    private final PoiItem poiItem;

    public OMPoiUpdateEvent(WifiNetwork network) {
        this.network = network;
        this.poiItem = null;
    }

    /** A geofence point of interest changed (AutoConnectManager drops one it cannot connect to). */
    public OMPoiUpdateEvent(PoiItem poiItem) {
        this.network = null;
        this.poiItem = poiItem;
    }
}
