package com.sollevel.statemachine;

/** A row of the TransitionTable: the event type and the transition it triggers. */
final class TransitionEntry {
    private final Class<? extends StateMachineEvent> eventType;
    private final Transition transition;

    TransitionEntry(Class<? extends StateMachineEvent> eventType, Transition transition) {
        this.eventType = eventType;
        this.transition = transition;
    }

    Transition getTransition() {
        return transition;
    }

    @Override
    public String toString() {
        return eventType.getSimpleName() + ": " + transition;
    }
}
