package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;

import com.sollevel.events.OMShutdownEvent;

/**
 * Receives the device shutdown and publishes it as OMShutdownEvent, so usage is saved in time.
 */
class ShutdownReceiver extends OsEventReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
        if (intent != null && Intent.ACTION_SHUTDOWN.equals(intent.getAction()))
            broadcastEvent(new OMShutdownEvent());
    }
}
