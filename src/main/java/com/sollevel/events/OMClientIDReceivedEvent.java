package com.sollevel.events;

/** The client id was received from the activation server. */
public class OMClientIDReceivedEvent extends OMEvent {
}
