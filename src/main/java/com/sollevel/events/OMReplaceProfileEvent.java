package com.sollevel.events;

/** The profile was replaced. */
public class OMReplaceProfileEvent extends OMProfileChangeEvent {
}
