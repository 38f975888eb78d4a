package com.sollevel.events;

/** The preferred networks list changed. */
public class OMPreferredNetworksEvent extends OMEvent {
}
