package com.sollevel.events;

/** Base of the events the analytics service reports about connections. */
public abstract class OMConnectionAnalyticsBaseEvent extends OMEvent {
}
