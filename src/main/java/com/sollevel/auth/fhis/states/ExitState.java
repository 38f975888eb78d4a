/*
 * State with id ExitState that adds no behaviour to FhisBaseState.
 */
package com.sollevel.auth.fhis.states;

import com.sollevel.statemachine.StateMachine;

public class ExitState extends FhisBaseState
{
  public ExitState(StateMachine sm)
  {
    super("ExitState", sm);
  }
}
