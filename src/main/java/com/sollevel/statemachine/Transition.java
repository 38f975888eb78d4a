/*
 * Immutable pair of source and target states held by transition table rows; StateMachine reads
 * only the target, and toString joins both state names for logging.
 */
package com.sollevel.statemachine;

/** A move from one state to another. */
final class Transition {
    private final AbstractState fromState;
    private final AbstractState toState;

    Transition(AbstractState fromState, AbstractState toState) {
        this.fromState = fromState;
        this.toState = toState;
    }

    AbstractState getFromState() {
        return fromState;
    }

    AbstractState getToState() {
        return toState;
    }

    @Override
    public String toString() {
        return fromState + " -> " + toState;
    }
}
