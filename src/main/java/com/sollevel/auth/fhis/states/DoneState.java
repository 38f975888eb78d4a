/*
 * State with id DoneState that adds no behaviour to FhisBaseState.
 */
package com.sollevel.auth.fhis.states;

import com.sollevel.statemachine.StateMachine;

public class DoneState extends FhisBaseState
{
    public DoneState(StateMachine sm)
    {
        super("DoneState", sm);
    }
}
