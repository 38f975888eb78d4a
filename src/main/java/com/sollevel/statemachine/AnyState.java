package com.sollevel.statemachine;

/**
 * Stands for every state as the source of a transition: the table falls back to rows from
 * "AnyState" when the current state has none for an event. It is never entered.
 */
public class AnyState extends AbstractState {
    public AnyState(StateMachine stateMachine) {
        super("AnyState", stateMachine);
    }
}
