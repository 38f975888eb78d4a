package com.sollevel.statemachine;

/**
 * The source of the requests a machine accepts whatever state it is in (connect, disconnect,
 * cancel): like AnyState, its rows apply from every state without their own row for the event.
 */
public class EntryState extends AnyState {
    public EntryState(StateMachine stateMachine) {
        super(stateMachine);
    }
}
