/*
 * Schedules a session warning and a session timeout as elapsed-realtime alarms and ends the
 * session when told to. Callers set the timeout and warn-before strings as h:m:s; startControl
 * then converts them to milliseconds, schedules both broadcasts and stores the timeout moment in
 * AppSettings so a later start can rebuild the same schedule. cancelAlert removes both alarms,
 * isSessionLimitExceed compares the stored schedule with the clock, and handleDisconnect marks the
 * session ended, turns off automatic session reconnection and disconnects. One instance is shared
 * through getInstance.
 */
package app.policy;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import app.connect.ConnectionManager;
import app.connectivity.profile.AppSettings;
import app.connectivity.profile.ConfigManager;
import app.util.Logger2;

public class SessionLimitController
{
    private Context             context;
    private SessionNotifier     notifier;

    /**
     * Both are built by startControl and kept so cancelAlert can remove the alarms.
     */
    private PendingIntent       alertIntent;
    private PendingIntent       timeoutIntent;

    private boolean             timeoutEnabled;
    /**
     * Duration strings in h:m:s form, parsed by getTimeoutTime and getAlertTime.
     */
    private String              sessionTimeout;
    private String              warnBefore;

    /**
     * True only after startControl scheduled both alarms; cleared by cancelAlert and
     * handleDisconnect.
     */
    private boolean             controlRunning;

    private boolean             sessionEnded = false;

    private static SessionLimitController sInstance;

    private SessionLimitController(Context context)
    {
        this.context = context;
    }

    /**
     * Lazily creates the shared instance; the context from the first call is kept for alarms and
     * settings.
     */
    public static SessionLimitController getInstance(Context context)
    {
        if (sInstance == null) {
            sInstance = new SessionLimitController(context);
        }

        return sInstance;
    }

    /**
     * Removes both alarms if they exist and marks control as stopped; startControl calls it first
     * so a restart never leaves old alarms pending.
     */
    public void cancelAlert()
    {
        Logger2.d("OM.WIFISessionLimit", "scheduled alert canceled");
        controlRunning = false;

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null)
        {
            if (alertIntent != null)
                alarmManager.cancel(alertIntent);

            if (timeoutIntent != null)
                alarmManager.cancel(timeoutIntent);

        }

        if (notifier != null)
            getSessionLimitNotification();
    }

    /**
     * Returns the offset from session start at which the warning is due, in ms: timeout minus
     * warn-before. Example: timeout 1:30:00 is 5,400,000 and warn-before 0:05:00 is 300,000, so
     * the result is 5,100,000. Returns 0 when warn-before is unset or a part is not a number.
     */
    public long getAlertTime()
    {
        if (getWarnbefore() == null)
        {
            return 0;
        }
        String[] parts = getWarnbefore().split(":");
        // h:m:s
        long time = 0;
        try
        {
            time = ((long) (Integer.valueOf(parts[0]).intValue() * 60 * 60 * 1000))
                     + (Integer.valueOf(parts[1]).intValue() * 60 * 1000)
                     + (Integer.valueOf(parts[2]).intValue() * 1000);
            // calculate when alert that should be shown(timeout time - warning time)
            time = getTimeoutTime() - time;
        }
        catch (NumberFormatException nfe)
        {
            Logger2.i("OM.WIFISessionLimit", "not a valid number formate");
            /* swallow */
        }

        return time;
    }

    public NotificationManager getSessionLimitNotification()
    {
        return notifier.getSessionNotification();
    }

    public String getSessionTimeout()
    {
        return sessionTimeout;
    }

    /**
     * get the timeout time for the session.
     * 
     * @return milliseconds
     */
    public long getTimeoutTime()
    {
        // h:m:s, return milliseconds.
        if (getSessionTimeout() == null)
        {
            return 0;
        }

        long time = 0;

        String[] parts = getSessionTimeout().split(":");
        try
        {
            // Example: 1:30:00 gives 3,600,000 + 1,800,000 + 0 = 5,400,000 ms; a non-numeric part
            // throws before the assignment, so 0 is returned.
            time = ((long) (Integer.valueOf(parts[0]).intValue() * 60 * 60 * 1000))
                     + (Integer.valueOf(parts[1]).intValue() * 60 * 1000)
                     + (Integer.valueOf(parts[2]).intValue() * 1000);
        }
        catch (NumberFormatException nfe)
        {
            Logger2.i("OM.WIFISessionLimit", "not a valid number formate");
            /* swallow */
        }
        
        return time;
    }

    public String getWarnbefore()
    {
        return warnBefore;
    }

    public void handleDisconnect()
    {
        controlRunning = false;

        // Read through isSessionEnded and reset to false by startControl.
        sessionEnded = true;
        // we need to handle wifi hotspot session timeout here. Simply not do try to connect again.
        ConfigManager.getInstance(context).disableSessionAutoConnect(true);
        ConnectionManager.getInstance(context).disconnect(ConnectionManager.SwitchAction.DISABLE, true, null);
    }

    public boolean isSessionControlRunning()
    {
        return controlRunning;
    }

    public boolean isSessionEnded()
    {
        return sessionEnded;
    }

    /**
     * Compares the stored timeout moment minus the warn-before span with elapsedRealtime. Example:
     * stored 10,000,000, timeout 5,400,000 and alert offset 5,100,000 give 9,700,000, so the
     * result is true once the clock passes 9,700,000; a result of zero or less gives false.
     */
    public boolean isSessionLimitExceed()
    {
        long sessionTimeoutTime =  AppSettings.getInstance(context).getSessionLimitTimeout();
        long calculateAlertTime = sessionTimeoutTime - (getTimeoutTime() - getAlertTime());
        Logger2.i("OM.WIFISessionLimit", String.format("timeout at = %d,  passed time = %d ", calculateAlertTime, SystemClock
                .elapsedRealtime()));

        if( (calculateAlertTime > 0) && (calculateAlertTime < SystemClock.elapsedRealtime() ))
        {
            return true;
        }

        return false;
    }

    public boolean isTimeoutEnabled()
    {
        return timeoutEnabled;
    }

    /**
     * alarmTime is an elapsedRealtime moment, matching ELAPSED_REALTIME_WAKEUP; any alarm already
     * pending for the same intent is cancelled first.
     */
    public void setAlarm(long alarmTime, PendingIntent pendingIntent)
    {
        Logger2.i("OM.WIFISessionLimit", "WIFISEssionController setting an alarm and alarm type");
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null)
        {
            alarmManager.cancel(pendingIntent);
            // on API 23 and above the alarm must also fire while the device is in doze mode
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, pendingIntent);
            else
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, pendingIntent);
        }
    }

    public void setAlarmType(int alarmType)
    {

    }

    public void setSessionTimeout(String s)
    {
        sessionTimeout = s;
    }

    public void setTimeoutEnabled(boolean b)
    {
        timeoutEnabled = b;
    }

    public void setWarnbefore(String warnbefore)
    {
        this.warnBefore = warnbefore;
    }

    public void setWarningMessageId(String warningMsg)
    {

    }

    public void setWarntimeout(boolean b)
    {

    }

    /**
     * Setup and start alarms for session timeout and when the alarm should be presented.
     * 
     * @param classObject
     *            The component that receives the warning broadcast, may be null.
     * @param resetAlarms
     *            true to compute new alarm times from now, false to reuse the stored session limit timeout.
     */
    public void startControl(Class classObject, boolean resetAlarms)
    {
        Logger2.i("OM.WIFISessionLimit","Wifi session started");
        // Cleared at each start so isSessionEnded reports only an end since this start.
        sessionEnded = false;

        AppSettings settings = AppSettings.getInstance(context);

        // always cancel scheduled alarm before resetting it.
        cancelAlert();

        // Always set the alarm type to non-wakeup
        setAlarmType(AlarmManager.RTC);

        Intent warning = new Intent();
        if (classObject != null)
            warning.setComponent(new ComponentName(context, classObject));

        // Both alarms deliver this same action to the receiver, for warning and timeout alike.
        warning.setAction("com.iPass.OpenMobile.util.Warning");

        // Different request codes make two distinct PendingIntents; with the same code and intent
        // the system would return one object, and the second alarm would replace the first.
        timeoutIntent = PendingIntent.getBroadcast(context, 2, warning, 0);
        alertIntent = PendingIntent.getBroadcast(context, 1, warning, 0);

        long sessionTimeout = getTimeoutTime();
        long warningTime = getAlertTime();
        // Nothing is scheduled when either span is 0, for example a missing timeout string or a
        // warn-before equal to the timeout; controlRunning then stays false after cancelAlert.
        if (sessionTimeout == 0 || warningTime == 0)
        {
            return;
        }

        long sessionTimeoutTime = 0;
        long sessionWarningTime = 0;
        // false reuses the moment stored at the last reset, so a restart does not push the timeout
        // later; the warning is derived from it the same way isSessionLimitExceed does.
        if (resetAlarms)
        {
            // Example: timeout 5,400,000, alert offset 5,100,000 and clock 1,000,000 give a
            // timeout at 6,400,000 and a warning at 6,100,000; the timeout moment is stored for a
            // later start without reset.
            sessionTimeoutTime  = sessionTimeout + SystemClock.elapsedRealtime();
            sessionWarningTime = warningTime + SystemClock.elapsedRealtime();
            settings.setSessionLimitTimeout(sessionTimeoutTime);
        }
        else
        {
            // access value from the App Settings
            sessionTimeoutTime = settings.getSessionLimitTimeout();
            // Calculate timeout event based on global time out
            sessionWarningTime = sessionTimeoutTime - (getTimeoutTime() - getAlertTime());

        }
        Logger2.i("OM.WIFISessionLimit", String.format("Session time out time = %d , Session alert time = %d , Current time = %d",sessionTimeoutTime ,sessionWarningTime, SystemClock.elapsedRealtime()));
        setAlarm(sessionTimeoutTime, timeoutIntent);
        setAlarm(sessionWarningTime, alertIntent);

        controlRunning = true;
    }

    private class SessionNotifier
    {
        public NotificationManager getSessionNotification()
        {
            // no notification manager is available
            throw new NullPointerException();
        }
    }
}
