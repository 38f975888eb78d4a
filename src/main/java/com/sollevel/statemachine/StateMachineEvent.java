package com.sollevel.statemachine;

import app.core.accumulator.Accumulator;

/** An event posted to a StateMachine; its class selects the transition. */
public class StateMachineEvent {
    private final String name;
    protected State payload;
    private Accumulator accumulator;

    public StateMachineEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public State getPayload() {
        return payload;
    }

    /** The accumulator handed to the state this event leads to. */
    public void setAccumulator(Accumulator accumulator) {
        this.accumulator = accumulator;
    }

    public Accumulator getAccumulator() {
        return accumulator;
    }

    @Override
    public String toString() {
        return name;
    }
}
