/*
 * Connection analytics event with a two-value ConnectionAnalyticsType enum, INR and FHIS.
 */
package com.sollevel.events;

import app.core.accumulator.Accumulator;

public class OMConnectionAnalyticsEvent extends OMConnectionAnalyticsBaseEvent {

    public enum ConnectionAnalyticsType {
        INR,
        FHIS
    }

    public OMConnectionAnalyticsEvent(ConnectionAnalyticsType type, Accumulator accumulator) {
    }

}
