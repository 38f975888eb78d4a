package com.sollevel.events;

/** The device is shutting down. */
public class OMShutdownEvent extends OMEvent {
}
