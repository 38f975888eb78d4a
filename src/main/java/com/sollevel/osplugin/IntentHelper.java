/*
 * Wraps Context receiver registration and records each receiver it registers in a static map, so
 * later calls can ask whether a receiver is already registered. Registration logs the action of
 * any sticky intent the platform returns. Unregistration calls the platform and then drops the
 * receiver from the map.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import app.connectivity.util.AppLogger;

import java.util.HashMap;

/**
 * helper to register and unregister intent receivers
 *
 */

class IntentHelper {

    private static String tag = "OM.IntentHelper";
    /**
     * Every receiver registered here maps to true, whether or not a sticky intent came back; a
     * missing key means it was not registered through this class.
     */
    private static HashMap<OsEventReceiver,Boolean> stickyIntents= new HashMap<>();

    static void registerReceiver(Context context,OsEventReceiver receiver, IntentFilter filter){
        if(receiver == null || filter == null){
            AppLogger.e(tag, "invalid parameter");
            return;
        }
        // The platform returns the current sticky broadcast matching the filter, or null when
        // there is none.
        Intent intent = context.registerReceiver(receiver,filter);
        stickyIntents.put(receiver,true);
        if(intent != null){
            String action = intent.getAction();
            if(action !=null ){
                AppLogger.d(tag,action+" is sticky");
            }

        }
    }
    static void registerReceiver(Context context,OsEventReceiver receiver, IntentFilter filter,
                                 Handler handler){
        if(receiver == null || filter == null){
            AppLogger.e(tag, "invalid parameter");
            return;
        }

        // No sender permission is required, and onReceive runs on the given handler's thread.
        Intent intent = context.registerReceiver(receiver,filter, null,handler);
        stickyIntents.put(receiver,true);
        if(intent != null){
            String action = intent.getAction();
            if(action !=null ){
                AppLogger.d(tag,action+" is sticky");
            }
        }
    }

    static boolean isRegistered(OsEventReceiver receiver){
        if(receiver == null || stickyIntents ==null || !stickyIntents.containsKey(receiver))
            return false;

        // Only reached when the key exists, so the stored true is returned.
        return stickyIntents.get(receiver);
    }

    static void unregisterReceiver(Context context, OsEventReceiver receiver){
        if(context == null || stickyIntents == null){
            return;
        }

        // Runs before the map check, so a receiver the platform does not know makes this call
        // throw and the removal below is skipped.
        context.unregisterReceiver(receiver);
        if(stickyIntents.containsKey(receiver))
            stickyIntents.remove(receiver);
    }
}
