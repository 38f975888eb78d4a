package com.sollevel.events;

/** The Themis server answered a find-AP query. */
public class OMThemisFindAPResponseEvent extends OMEvent {
}
