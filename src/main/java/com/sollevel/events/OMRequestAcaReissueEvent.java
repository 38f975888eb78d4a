package com.sollevel.events;

/** Asks for the ACA credentials to be issued again. */
public class OMRequestAcaReissueEvent extends OMEvent {
}
