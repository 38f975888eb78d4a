package com.sollevel.statemachine;

import android.content.Context;

import app.core.accumulator.Accumulator;
import app.core.accumulator.AccumulatorEntry;

/**
 * A state of a StateMachine. The machine calls onEnter when a transition enters the state (after
 * handing it the event's payload and accumulator), onExit when one leaves it, and onTimeout when
 * the state's timeout (StateMachine.setStateTimeout) runs out while it is current.
 * toString gives the state's name, which keys the transition table.
 */
public abstract class AbstractState {
    private final String name;
    protected StateMachine stateMachine;
    protected Context context;
    /** The owner tag of the machine, for logging. */
    protected String logTag;
    protected String tag;
    /** The machine's instance name, logged with the state's messages. */
    protected String transactionId;
    protected Accumulator accumulator;
    private State payload;

    public AbstractState(String name, StateMachine stateMachine) {
        this.name = name;
        this.stateMachine = stateMachine;
        if (stateMachine != null) {
            this.context = stateMachine.mContext;
            this.logTag = stateMachine.getLogTag();
            this.transactionId = stateMachine.getName();
        }
        this.tag = logTag;
    }

    public String getName() {
        return name;
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    public void onTimeout() {
    }

    public State getPayload() {
        return payload;
    }

    void setPayload(State payload) {
        this.payload = payload;
    }

    public Accumulator getAccumulator() {
        return accumulator;
    }

    void setAccumulator(Accumulator accumulator) {
        this.accumulator = accumulator;
    }

    public void addLeafAccumulator(AccumulatorEntry entry) {
        if (accumulator != null) accumulator.addLeafAccumulator(entry);
    }

    public void addAccumulator(Accumulator child) {
        if (accumulator != null) accumulator.addAccumulator(child);
    }

    public void postEvent(StateMachineEvent event) {
        stateMachine.postEvent(event);
    }

    @Override
    public String toString() {
        return name;
    }
}
