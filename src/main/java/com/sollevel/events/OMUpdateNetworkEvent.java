package com.sollevel.events;

/** A network's stored data was updated. */
public class OMUpdateNetworkEvent extends OMEvent {
}
