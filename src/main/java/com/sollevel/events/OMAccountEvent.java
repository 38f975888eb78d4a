package com.sollevel.events;

/** Base of the events about the user's account. */
public abstract class OMAccountEvent extends OMEvent {
}
