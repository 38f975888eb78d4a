package com.sollevel.conn.states;

import app.connectivity.bus.EventBus;
import app.connect.ConnectionManager;

import com.sollevel.conn.util.AuthMethodUpdater;
import com.sollevel.events.OMProbeEligibleEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;

/**
 *
 * State when connection is idle
 *
 */
public class IdleState extends BaseConnectionState
{
  public IdleState(ConnectionManager connectionManager)
  {
    super("IdleState", connectionManager);
  }

  @Override
  public void onEnter()
  {
    super.onEnter();
    // reset transaction id
    ConnectionLog.resetTransactionId();
    AuthMethodUpdater.getInstance(context).onIdleState();

    ConnectionManager connectionManager = ConnectionManager.getInstance(context);
    // check and initiate pending connection
    if (connectionManager.initiatePendingConnection())
    {
      return;
    }
    // check and notify if check for MDS connection required
    if (connectionManager.checkAndNotifyMDSConnection())
    {
      return;
    }
    // nothing else to do, probing becomes eligible
    EventBus.getInstance().broadcast(new OMProbeEligibleEvent(true));
  
  }

  @Override
  public void onExit()
  {
    super.onExit();

    // probing is no longer eligible when state exits
    EventBus.getInstance().broadcast(new OMProbeEligibleEvent(false));
  }
}
