package com.sollevel.statemachine;

/**
 * Base of the payloads a StateMachineEvent carries; the state entered on the event reads it with
 * AbstractState.getPayload().
 */
public class State {
}
