package com.sollevel.events;

import com.sollevel.osplugin.location.geofence.PoiItem;
import com.sollevel.osplugin.location.geofence.TransitionType;

import java.util.List;

/** The device entered or left the geofence of these points of interest (hotspots by SSID). */
public class OMPoiGeofenceEvent extends OMEvent {
    private final TransitionType transitionType;
    private final List<PoiItem> poiItems;

    public OMPoiGeofenceEvent(TransitionType transitionType, List<PoiItem> poiItems) {
        this.transitionType = transitionType;
        this.poiItems = poiItems;
    }

    public TransitionType getTransitionType() {
        return transitionType;
    }

    public List<PoiItem> getPoiItems() {
        return poiItems;
    }
}
