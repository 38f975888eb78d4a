/*
 * Turns system broadcasts into OMBatteryStatusEvent publications through broadcastEvent, and the
 * intent's action picks the branch. A power-save change reads the current mode from PowerManager.
 * A battery change reads charge state, level and condition from the intent's extras.
 */
package com.sollevel.osplugin.battery;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.sollevel.events.OMBatteryStatusEvent;
import com.sollevel.osplugin.OsEventReceiver;

/**
 * Publishes power-save mode changes as OMBatteryStatusEvent, and battery status changes too when
 * built with statusUpdates (they come often).
 */
public class BatteryReceiver extends OsEventReceiver
{
    /**
     * When false, ACTION_BATTERY_CHANGED intents match neither branch and publish nothing.
     */
    private final boolean statusUpdates;

    public BatteryReceiver(boolean statusUpdates)
    {
        this.statusUpdates = statusUpdates;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
        if (intent == null || intent.getAction() == null)
            return;
        if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(intent.getAction()))
        {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            broadcastEvent(new OMBatteryStatusEvent(pm != null && pm.isPowerSaveMode()));
        }
        else if (statusUpdates && Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
        {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Full counts as charging, and a missing status (-1) gives false.
            boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // The math is float through 100f, so level 45 on scale 50 gives 90.0. A missing level
            // on the default scale gives -1.0, and a scale of 0 or less gives -1 rather than
            // dividing by zero.
            float percent = scale > 0 ? 100f * level / scale : -1;
            broadcastEvent(new OMBatteryStatusEvent(charging, percent,
                    intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0),
                    intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0),
                    intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0),
                    intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)));
        }
    }
}
