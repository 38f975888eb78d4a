package com.sollevel.events;

/** Time for a periodic connectivity check. */
public class OMConnectivityCheckEvent extends OMEvent {
}
