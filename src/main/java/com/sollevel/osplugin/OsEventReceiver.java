/*
 * Base for the plugin's broadcast receivers. Its onReceive only logs the incoming action, or logs
 * that the intent or its action is missing, so subclasses call it first and then do their own
 * handling. broadcastEvent posts an event to the shared EventBus on the main thread.
 */
package com.sollevel.osplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.connectivity.bus.EventBus;
import app.connectivity.util.AppLogger;
import com.sollevel.events.IntentSource;

/**
 * generic receiver for all BroadcastReceiver intents
 *
 */

public abstract class OsEventReceiver extends BroadcastReceiver{

    protected void broadcastEvent(IntentSource event){
        EventBus.getInstance().broadcastOnMainThread(event);
    }

    private static String tag = "OM.OSEventReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null){
            AppLogger.e(tag, "unexpected null intent");
        }
        else
        {
            String action = intent.getAction();
            if (action == null) {
                AppLogger.e(tag, "no action in the intent");
            } else {
                AppLogger.d(tag, "received: ", action);
            }
        }
    }
}
