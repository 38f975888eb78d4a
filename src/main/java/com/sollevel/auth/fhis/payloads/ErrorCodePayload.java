/*
 * State payload holding an integer error code, which is -1 when the no-argument constructor is
 * used.
 */
package com.sollevel.auth.fhis.payloads;

import com.sollevel.statemachine.State;

public class ErrorCodePayload extends State
{
  private int errorCode;
  public ErrorCodePayload()
  {
    super();
    errorCode = -1;
  }

  public int getmErrorCode()
  {
    return errorCode;
  }

  public ErrorCodePayload(int errorCode)
  {
    this.errorCode = errorCode;
  }  
}
