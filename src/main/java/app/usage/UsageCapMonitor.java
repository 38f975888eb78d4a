/*
 * Watches mobile data usage against a cap and sends a local broadcast when usage crosses 50, 75,
 * 90 or 100 percent of it. setParameters seeds the cap and the running total, and process adds
 * each sample's growth through a UsageTracker and then checks the thresholds. Each threshold's
 * warned flag is persisted in AppSettings, so a warning is sent once until resetWarnings clears
 * it.
 */
package app.usage;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.connectivity.profile.AppSettings;
import app.util.Logger2;

public class UsageCapMonitor
{
    private Context context;
    private UsageTracker usageTracker;
    private Threshold[] thresholds;
    private int startDate;
    private long cap;
    private boolean warnEnabled;
    
    /**
     * Non-static so it can read context; the constructor must assign context before building
     * thresholds.
     */
    private class Threshold
    {
        public Threshold(int percent)
        {
            this.percent = percent;
            this.warned = AppSettings.getInstance(context).getWarned(percent);
        }

        public int percent;
        public boolean warned;

        public void setWarned(boolean warned)
        {
            this.warned = warned;
            AppSettings.getInstance(context).setWarned(percent, warned);
        }

    }

    public UsageCapMonitor(Context context)
    {
        this.context = context;

        // Kept in descending order; process relies on this to warn only for the highest percentage
        // crossed.
        thresholds = new Threshold[]
        {
            new Threshold(100), new Threshold(90), new Threshold(75), new Threshold(50),
        };
        
        usageTracker = new UsageTracker("MDS", "usage cap");
    }

    public long getCap()
    {
        return (cap);
    }

    public int getStartDate()
    {
        return (startDate);
    }
    
    public boolean getWarn()
    {
        return (warnEnabled);
    }

    public void process(DataUsage dataUsage)
    {
        usageTracker.updateCounters(dataUsage);
        
        long runningTotal = usageTracker.getTotalBytes();     
        Logger2.v("OM.UsageCap", "running total " + Long.toString(runningTotal));

        // No checks run while warnings are off or while the cap is zero or negative.
        if (warnEnabled && cap > 0)
        {
            // Integer percentage of the cap, e.g. 800 bytes used of a 1000 byte cap gives 80.
            int usageThresholdCrossed = (int) (((runningTotal * 100) / cap));
            for (int x = 0; x < thresholds.length; ++x)
            {
                if (!thresholds[x].warned)
                {
                    if (usageThresholdCrossed >= thresholds[x].percent)
                    {
                        thresholds[x].setWarned(true);
                        
                        // Marks this threshold and every lower one, so at 80 the 75 threshold
                        // broadcasts once and 50 is silenced rather than also firing.
                        for (int i = x; i < thresholds.length; i++)
                            thresholds[i].setWarned(true);
                        
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(USAGE_ALERT_INTENT);
                        broadcastIntent.putExtra("threshold", thresholds[x].percent);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        Logger2.i("OM.UsageCap", String.format("sending intent %s %d%%", USAGE_ALERT_INTENT, usageThresholdCrossed));
                    }
                }
            }
        }
    }

    /**
     * Clears every flag in memory and in AppSettings, so all four thresholds can fire again.
     */
    public void resetWarnings()
    {
        for (int i = 0; i < thresholds.length; i++)
        {
            thresholds[i].setWarned(false);
        }
    }
   
    public void setLastCounters(DataUsage sample)
    {
        usageTracker.setLastCounters(sample);
    }
    
    public void setParameters(boolean warn, long cap, long runningTotal, int startDate)
    {
        Logger2.i("OM.UsageCap", String.format("warn=%s cap=%d runnningTotal=%d startDate=%d",
                Boolean.toString(warn), cap, runningTotal, startDate));

        this.warnEnabled = warn;
        this.cap = cap;
        usageTracker.setBytesTx(runningTotal);      // treat current usage as tx bytes, so that getTotalBytes() will return
        usageTracker.setBytesRx(0);                 // the desired result
        this.startDate = startDate; 
    }

    private static final String USAGE_ALERT_INTENT = "com.iPass.OpenMobile.Usage.Alert";

}
