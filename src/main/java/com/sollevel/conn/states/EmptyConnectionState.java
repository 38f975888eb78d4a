/*
 * A state with no name and no machine, built only through its protected constructor.
 */
package com.sollevel.conn.states;

import com.sollevel.statemachine.AbstractState;

public class EmptyConnectionState extends AbstractState {

  protected EmptyConnectionState()
  {
    super(null,null);
  }
}
