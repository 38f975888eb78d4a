/*
 * Checks StateMachine's transition table with a two-state machine, where Go leads from Idle to
 * Running and Stop leads back. After start(), each posted event is handled by running the
 * machine's looper until idle. The current state is then compared by identity with the states that
 * createStates built.
 */
package com.sollevel.statemachine;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {

    static class Go extends StateMachineEvent {
        Go() { super("Go"); }
    }

    static class Stop extends StateMachineEvent {
        Stop() { super("Stop"); }
    }

    /**
     * onEvent accepts every event and there is no final state, so only the transition table
     * decides where the machine goes.
     */
    static class Machine extends StateMachine {
        AbstractState idle;
        AbstractState running;

        Machine() { super(RuntimeEnvironment.getApplication(), "TestMachine", "OM.Test"); }

        @Override protected void createStates() {
            idle = new AbstractState("Idle", this) { };
            running = new AbstractState("Running", this) { };
        }

        @Override protected void initializeTransitionTable() {
            // Each row names the event class, the state it applies in and the state it leads to.
            addTransition(Go.class, idle, running);
            addTransition(Stop.class, running, idle);
        }

        @Override public AbstractState getInitialState() { return idle; }

        @Override public AbstractState getFinalState() { return null; }

        @Override protected boolean onEvent(StateMachineEvent event) { return true; }
    }

    @Test
    public void movesToTheTableStateAndIgnoresEventsWithoutTransition() {
        Machine machine = new Machine();
        machine.start();

        // Stop has no row from Idle: the machine stays where it is.
        machine.postEvent(new Stop());
        // postEvent only queues the event, so the looper must be idled before the current state
        // reflects it.
        shadowOf(machine.getLooper()).idle();
        assertSame(machine.idle, machine.getCurrentState());

        machine.postEvent(new Go());
        shadowOf(machine.getLooper()).idle();
        // Go does have a row from Idle, so the same sequence that left the state unchanged now
        // moves the machine to running.
        assertSame(machine.running, machine.getCurrentState());
    }
}
