/*
 * Passes every argument to OMConnectionEvent as is and declares nothing else, so receivers can
 * tell it apart only by class. OMEvent.getIntent turns that class name into the Intent action and
 * extra key.
 */
package com.sollevel.events;

import app.core.accumulator.Accumulator;
import app.core.model.ConnectionMode;
import app.core.model.ConnectionStatus;
import app.connect.ConnectionState;

@SuppressWarnings("EmptyMethod")
public class OMConnectionResultEvent extends OMConnectionEvent {

    public OMConnectionResultEvent(ConnectionStatus status, ConnectionState network,
                                   ConnectionMode connectionMode, int statusCode,
                                   Accumulator accumulator, String currentSessionId, String baseSessionId, Object extras) {
        super(status, network, connectionMode, statusCode, accumulator, currentSessionId, baseSessionId, extras);
    }

}
