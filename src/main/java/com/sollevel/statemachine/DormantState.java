package com.sollevel.statemachine;

/** A resting state with no work of its own. */
public class DormantState extends AbstractState {
    public DormantState(StateMachine stateMachine) {
        super("DormantState", stateMachine);
    }
}
