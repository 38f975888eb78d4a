package com.sollevel.events;

/** Base of the events that change the client's profile (activation, ...). */
public abstract class OMProfileChangeEvent extends OMEvent {
}
