/*
 * State with id IdleState that adds no behaviour to FhisBaseState.
 */
package com.sollevel.auth.fhis.states;

import com.sollevel.statemachine.StateMachine;

public class IdleState extends FhisBaseState
{
  public IdleState(StateMachine sm)
  {
    super("IdleState", sm);
  }
}
