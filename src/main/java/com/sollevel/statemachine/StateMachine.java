package com.sollevel.statemachine;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.HashMap;
import java.util.Map;

/**
 * An event-driven state machine running on its own handler thread. Subclasses create their
 * states and fill the transition table with addTransition; start() then enters the initial state.
 * Each posted event is first offered to onEvent: when that accepts it, the table's transition for
 * the event class and the current state (or else "AnyState") is taken: the current state exits,
 * the target gets the event's payload and accumulator, becomes current and enters. Events that
 * onEvent declines, or that have no transition from the current state, change nothing.
 */
public abstract class StateMachine {
    private static final int MSG_EVENT = -1;
    private static final int MSG_STATE_TIMEOUT = -2;

    protected Context mContext;
    private final String name;
    private final String ownerTag;
    private final TransitionTable transitionTable = new TransitionTable();
    private final Map<AbstractState, Integer> stateTimeouts = new HashMap<>();
    private HandlerThread thread;
    private Handler handler;
    private volatile AbstractState currentState;

    public StateMachine(Context context, String name, String ownerTag) {
        this.mContext = context;
        this.name = name;
        this.ownerTag = ownerTag;
    }

    protected abstract void createStates();

    protected abstract void initializeTransitionTable();

    public abstract AbstractState getInitialState();

    public abstract AbstractState getFinalState();

    /** Returns true when the event is accepted, so that its transition is taken. */
    protected abstract boolean onEvent(StateMachineEvent event);

    public String getOwnerName() {
        return ownerTag;
    }

    String getName() {
        return name;
    }

    String getLogTag() {
        return ownerTag;
    }

    /** Builds the states and the table, starts the machine's thread and enters the initial state. */
    public void start() {
        createStates();
        initializeTransitionTable();
        thread = new HandlerThread(name == null ? "StateMachine" : name);
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_STATE_TIMEOUT) {
                    if (msg.obj == currentState) currentState.onTimeout();
                } else {
                    processEvent((StateMachineEvent) msg.obj);
                }
            }
        };
        handler.post(new Runnable() {
            @Override
            public void run() {
                enter(getInitialState());
            }
        });
    }

    /** Leaves the current state, enters the final state and stops the machine's thread. */
    public void shutdown() {
        if (handler == null) return;
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                exitCurrent();
                AbstractState finalState = getFinalState();
                if (finalState != null) enter(finalState);
                thread.quitSafely();
            }
        });
    }

    public Looper getLooper() {
        return thread == null ? null : thread.getLooper();
    }

    public AbstractState getCurrentState() {
        return currentState;
    }

    /** Runs the command on the machine's thread. */
    public void execute(Runnable command) {
        handler.post(command);
    }

    public void postEvent(StateMachineEvent event) {
        handler.sendMessage(handler.obtainMessage(MSG_EVENT, event));
    }

    public void postEvent(StateMachineEvent event, long delayMs) {
        handler.sendMessageDelayed(handler.obtainMessage(MSG_EVENT, event), delayMs);
    }

    /** Posts the event after the delay under a timer id that removeEvent can cancel. */
    public void postEvent(StateMachineEvent event, long delayMs, int timerId) {
        handler.sendMessageDelayed(handler.obtainMessage(timerId, event), delayMs);
    }

    public void removeEvent(int timerId) {
        handler.removeMessages(timerId);
    }

    public void addTransition(Class<? extends StateMachineEvent> eventType, AbstractState from, AbstractState to) {
        transitionTable.addTransitionForEvent(new Transition(from, to), eventType);
    }

    /** While the state is current for this many seconds without leaving, its onTimeout runs. */
    public void setStateTimeout(AbstractState state, int seconds) {
        synchronized (stateTimeouts) {
            stateTimeouts.put(state, seconds);
        }
    }

    private void processEvent(StateMachineEvent event) {
        if (!onEvent(event)) return;
        if (!transitionTable.isMyEvent(event) || currentState == null) return;
        Transition transition = transitionTable.getNextTransition(currentState, event);
        if (transition == null) return;
        ConnectionLog.info(ownerTag, name, ": ", currentState.getName(), " -> ",
                transition.getToState().getName(), " on ", event.getName());
        exitCurrent();
        AbstractState next = transition.getToState();
        next.setPayload(event.getPayload());
        if (event.getAccumulator() != null) next.setAccumulator(event.getAccumulator());
        enter(next);
    }

    private void exitCurrent() {
        AbstractState state = currentState;
        if (state == null) return;
        handler.removeMessages(MSG_STATE_TIMEOUT, state);
        state.onExit();
    }

    private void enter(AbstractState state) {
        currentState = state;
        if (state == null) return;
        Integer seconds;
        synchronized (stateTimeouts) {
            seconds = stateTimeouts.get(state);
        }
        if (seconds != null && seconds > 0) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_STATE_TIMEOUT, state), seconds * 1000L);
        }
        state.onEnter();
    }
}
