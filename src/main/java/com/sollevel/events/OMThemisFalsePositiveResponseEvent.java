package com.sollevel.events;

/** The Themis server answered a false-positive report. */
public class OMThemisFalsePositiveResponseEvent extends OMEvent {
}
