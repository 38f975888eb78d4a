package com.sollevel.events;

import app.core.networklist.NetworkList;

/**
 * OM event carrying the detected/modified networks list.
 */

public class OMAvailableNetworksEvent extends OMEvent {

    /**
	 * The UpdateType value indicates what event type has caused generation of this OMEvent
	 */
    public enum UpdateType {
    	ScanCompleted,
    	ConnectionStatusUpdate,
    	AssessmentUpdate,
    	ProvisionCompleted
    }

    /**
     * Both fields are final. The list is shared with the caller, and updateType tells receivers
     * which of the four triggers produced this event.
     */
    public OMAvailableNetworksEvent(NetworkList list, UpdateType updateType) {
        this.networkList = list;
        this.updateType = updateType;
    }
    
    public NetworkList getNetworkList() {
        return networkList;
    }

    public UpdateType getUpdateType() {
        return updateType;
    }

    final protected NetworkList networkList;
    final protected UpdateType updateType; 
}
