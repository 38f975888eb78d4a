/*
 * Passes each broadcast to the base receiver first, then maps SCREEN_ON to OMScreenEvent(true) and
 * SCREEN_OFF to OMScreenEvent(false); any other action, or a null intent or action, publishes
 * nothing.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;

import com.sollevel.events.OMScreenEvent;

/**
 * Receives screen on/off and publishes it as OMScreenEvent.
 */
class ScreenReceiver extends OsEventReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
        if (intent != null && intent.getAction() != null)
        {
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
                broadcastEvent(new OMScreenEvent(true));
            else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
                broadcastEvent(new OMScreenEvent(false));
        }
    }
}
