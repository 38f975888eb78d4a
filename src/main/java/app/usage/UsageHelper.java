/*
 * Singleton that samples the device's traffic counters every minute while the screen is on and
 * charges each sample to Wi-Fi or mobile data, whichever is active. Each sample also refreshes
 * per-process usage and feeds both storage stores, and a mobile sample also drives the usage cap
 * monitor. Event bus listeners keep the active network, polling and shutdown writes in step. The
 * record date, record hour and billing date fields start as "undefined" and mark when hourly
 * records are flushed, cap parameters are reapplied and background database maintenance starts.
 */
package app.usage;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import app.core.connect.mds.MdsConnectivity;
import app.connectivity.model.ConnectionState;
import app.connectivity.profile.AppSettings;
import app.connectivity.profile.CredentialStore;
import app.connectivity.bus.EventBus;
import app.events.EventSubscriber;
import app.usage.storage.NetworkUsageStore;
import app.usage.storage.ProcessUsageStore;
import app.core.usage.UsageDatabase;
import app.core.util.BackgroundTask;
import app.util.Logger2;
import app.util.StringUtils;
import app.util.UsageInitializer;
import app.wifi.connection.WifiUtil;

import com.pridevo.unifi.R;
import com.sollevel.conn.util.AccessTypeUtil;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMScreenEvent;
import com.sollevel.events.OMShutdownEvent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Tracks data useage for all apps (processes) and for wifi and mobile data
 * networks.
 */
public class UsageHelper
{
    /**
     * Created on the first call; later calls return the same object and ignore their context. That
     * first call must run on a thread with a Looper, because the poll Handler is created with the
     * no-argument constructor.
     */
    public static UsageHelper getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new UsageHelper(context);
        }
        return instance;
    }
    
    /**
     * Create UsageHelper object and a database to persistently store usage
     * data.
     */
    private UsageHelper(Context context)
    {
        // sorter by total bytes, created but not kept
        new Comparator<ProcessUsage>()
        {
            public int compare(ProcessUsage lhs, ProcessUsage rhs)
            {
                if (lhs.getTotalBytes() > rhs.getTotalBytes())
                    return (-1);
                if (lhs.getTotalBytes() < rhs.getTotalBytes())
                    return (1);
                return (0);
            }
        };

        this.context = context;
        
        new UsageStrings(context);
        processUsageStore = ProcessUsageStore.getInstance(context);
        networkUsageStore = NetworkUsageStore.getInstance(context);
        usageDb = UsageDatabase.getInstance(context);
        usageCapMonitor = new UsageCapMonitor(context);
        
        // unit labels are resolved but not kept
        this.context.getResources().getString(R.string.bite);
        this.context.getResources().getString(R.string.kilobyte);
        this.context.getResources().getString(R.string.megabyte);
        this.context.getResources().getString(R.string.gigabyte);
        this.context.getResources().getString(R.string.terabyte);
        this.context.getResources().getString(R.string.petabyte);
        this.context.getResources().getString(R.string.exabyte);
        this.context.getResources().getString(R.string.zetabyte);

        new UsageInitializer();
        
        // Stays empty if neither network is connected or the check throws, leaving both active
        // flags false until a connectivity event arrives.
        connectionType = "";
        try
        {
            boolean isWiFiConnected = WifiUtil.getsInstance(context).isConnected();
            boolean isMdsConnected = MdsConnectivity.isMdsConnected(this.context);
            
            // Wi-Fi takes precedence when both report connected.
            if (isWiFiConnected)
            {               
                connectionType = "wifi";
                updateConnectionFlags("wifi", ConnectionState.ONLINE);
            }
            else if (isMdsConnected)
            {
                connectionType = "mobile";
                updateConnectionFlags("mobile", ConnectionState.ONLINE);
            }
        }
        catch (Exception e)
        {
            Logger2.e(LOG_TAG, e.getMessage());
        }
        
        // Process name of this app's remote process, excluded from per-process sampling.
        remoteProcessName = context.getPackageName() + ":" + REMOTE_SUFFIX;
        osCounters = new DataUsage();
        osCounters.updateFromOs(); /* seed with current reading; may or may not be network we care about */
        
        // Register for monitored events
        connectivityListener = new ConnectivityListener();
        screenListener = new ScreenListener();
        shutdownListener = new ShutdownListener();
        
        EventBus.getInstance().subscribe(OMConnectivityEvent.class, connectivityListener);
        EventBus.getInstance().subscribe(OMScreenEvent.class, screenListener);
        EventBus.getInstance().subscribe(OMShutdownEvent.class, shutdownListener);
        
        // Restores cap settings from stored MDS usage without clearing persisted warnings, then
        // schedules the first poll one interval from now.
        applyMdsCapSettings(context);
        startPolling();
    }
        
    public NetworkUsage getNetworkUsage(String startDate, String endDate, String typeNetwork)
    {
        return networkUsageStore.getNetworkUsage(startDate, endDate, typeNetwork);
    }
    
    /**
     * Either sample may be null, and only a mobile sample reaches the cap monitor. The per-process
     * list is replaced on every call and kept for the next hourly flush.
     */
    public void process(DataUsage wifiSample, DataUsage mdsSample)
    {
        if (mdsSample != null)
            usageCapMonitor.process(mdsSample);
        
        processSamples = collectProcessUsage();
        processUsageStore.updateCounters(processSamples);
        networkUsageStore.updateCounters(wifiSample, mdsSample);

        String currentDate = UsageDates.getCurrentDateString();
        String currentHour = UsageDates.getCurrentDateHourString();
        
        // Runs once per hour change. The first call only records the date and hour, since there is
        // no earlier hour to flush; later calls flush the previous hour's records under the
        // previous date before moving on.
        if (!recordHour.equals(currentHour))
        {
            Logger2.i(LOG_TAG, "writing usage records to DB");
            if (!recordHour.equals("undefined"))
            {
                processUsageStore.handleTimeBoundary(recordDate, processSamples);
                networkUsageStore.handleTimeBoundary(recordDate);
            }
            
            recordDate = currentDate;
            recordHour = currentHour;
            
            // billing period start changed: reapply the cap parameters
            if (!billingDate.equals(UsageDates.getStartBillingDateString(usageCapMonitor.getStartDate())))
            {
                // On the first pass billingDate is still "undefined", so the parameters are
                // applied without resetting warnings; a real change of billing start also clears
                // the warnings for the new period.
                setMdsCapParams(usageCapMonitor.getWarn(), usageCapMonitor.getCap(), usageCapMonitor.getStartDate(), !billingDate.equals("undefined"));
                billingDate = UsageDates.getStartBillingDateString(usageCapMonitor.getStartDate());
            }

            // Checked once per hour change; any purging happens off this thread.
            checkDbMaintenance();
        }
    }

    public void setLastMdsCounters(DataUsage sample)
    {
        networkUsageStore.setLastMdsCounters(sample);
        usageCapMonitor.setLastCounters(sample);
    }
    
    public void setLastWifiCounters(DataUsage sample)
    {
        networkUsageStore.setLastWifiCounters(sample);
    }
   
    /*
     * Restore state when app started or cap params updated.
     */
    public void setMdsCapParams(boolean warn, long cap, int startDate, boolean resetWarnings)
    {
        Logger2.i(LOG_TAG, "setMdsCapParams");

        // The running total is the stored MDS usage from the billing start date up to today; if
        // the store returns null, the monitor keeps its current parameters.
        DataUsage sample = getNetworkUsage(UsageDates.getStartBillingDateString(startDate), UsageDates.getCurrentDateString(), "MDS");
        if (sample != null)
        {
            usageCapMonitor.setParameters(warn, cap, sample.getTotalBytes(), startDate);
            if (resetWarnings)
                usageCapMonitor.resetWarnings();
        }
    }

    /*
     * Periodically samples OS counters and processes them for the active
     * network.
     */
    public void updateTrafficStats()
    {
        // The reading is device-wide, not per network; the active flags decide which network it is
        // charged to, and Wi-Fi takes precedence. With neither flag set, the reading is taken but
        // not processed.
        osCounters.updateFromOs();
        
        if (wifiActive)
        {
            process(osCounters, null);
        }
        else if (mobileActive)
        {
            process(null, osCounters);
        }
    }
    

    /**
     * Persist all traffic counters to database when app is shutting down.
     */
    public void writeCounters()
    {
        // Nothing is written before the first hourly pass. recordDate is only set after
        // processSamples, so the list passed here is never null.
        if (!recordDate.equals("undefined"))
        {
            processUsageStore.handleTimeBoundary(recordDate, processSamples);
            networkUsageStore.handleTimeBoundary(recordDate);
        }      
    }
    
    
    /**
     * Gathers traffic statistics for all running processes, excluding our
     * remote process.
     */
    private ArrayList<ProcessUsage> collectProcessUsage()
    {
        // Returns an empty list before Froyo or when the system reports no running processes.
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList = activityManager.getRunningAppProcesses();
        
        ArrayList<ProcessUsage> samples = new ArrayList<ProcessUsage>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
            if ( processInfoList != null )
            {              
                for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList)
                {
                    if ((processInfo != null) && (!StringUtils.isNullOrEmpty(processInfo.processName)))
                    {                       
                        // Counters are read per uid, so processes that share a uid each get that
                        // uid's full totals.
                        if (!processInfo.processName.equals(remoteProcessName))
                        {    
                            long txBytes = TrafficStats.getUidTxBytes(processInfo.uid);
                            long rxBytes = TrafficStats.getUidRxBytes(processInfo.uid);
                            // Processes with no traffic in either direction are left out.
                            if ((txBytes > 0) || (rxBytes > 0))
                            {
                                ProcessUsage sample = new ProcessUsage("now", resolveAppLabel(processInfo.processName), processInfo.processName, processInfo.pid, txBytes, rxBytes);
                                samples.add(sample);
                            }
                        }
                    }
                }
            }
        }
        return samples;
    }
    
    // seed the last counters of the current connection type
    private void seedLastCounters()
    {
        // Sets the current device totals as the last reading for the new connection type, so bytes
        // counted before the switch are not charged to the new network.
        if (AccessTypeUtil.isWiFiType(connectionType))
        {
            setLastWifiCounters(osCounters);
        }
        else if (AccessTypeUtil.isMobileType(connectionType))
        {
            setLastMdsCounters(osCounters);
        }
    }
    

    private void stopPolling()
    {
        if (pollHandler != null && pollHandler.hasMessages(POLLING_TRAFFIC_STATS))
        {
            Logger2.i(LOG_TAG, "stop poll - Traffic stats");
            pollHandler.removeMessages(POLLING_TRAFFIC_STATS);
        }
    }

    /**
     * Each poll samples and then re-arms itself, forming a chain that stops only when stopPolling
     * removes the pending message.
     */
    Handler pollHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == POLLING_TRAFFIC_STATS)
            {
                Logger2.v(LOG_TAG, "POLLING_TRAFFIC_STATS");
                updateTrafficStats();   
                startPolling();
            }
        }
    };

    private void startPolling()
    {
        Logger2.i(LOG_TAG, "polling - Traffic stats");
        // The guard keeps at most one poll pending, so a screen-on event during an active chain
        // does not start a second one.
        if (pollHandler != null && !pollHandler.hasMessages(POLLING_TRAFFIC_STATS))
            pollHandler.sendEmptyMessageDelayed(POLLING_TRAFFIC_STATS, POLLING_INTERVAL);
    }

 
    private void applyMdsCapSettings(Context context)
    {
        CredentialStore k = CredentialStore.getInstance(context);
        setMdsCapParams(k.isMdsUsageWarningEnabled(), k.getMdsUsageLimitBytes(), k.getMdsUsageStartDate(), false);
    }

    /**
     * Wi-Fi counts as up when CONNECTED or ONLINE; mobile, below, counts only when ONLINE.
     */
    private boolean isWifiOnline(String networkType, ConnectionState connectionState)
    {
        return (AccessTypeUtil.isWiFiType(networkType) && ((connectionState == ConnectionState.CONNECTED) || connectionState == ConnectionState.ONLINE));
        
    }
    
    /**
     * Keeps wifiActive and mobileActive mutually exclusive. A connected state for an unrecognized
     * network type leaves both unchanged, and any other state clears both, whichever network it
     * names.
     */
    private void updateConnectionFlags(String networkType, ConnectionState connectionState)
    {
        if ((connectionState == ConnectionState.CONNECTED) || connectionState == ConnectionState.ONLINE)
        {           
            if (AccessTypeUtil.isWiFiType(networkType))
            {
                wifiActive = true;
                mobileActive = false;
            }
            else if (AccessTypeUtil.isMobileType(networkType))
            {
                mobileActive = true;
                wifiActive = false;
            }
        }
        else
        {
            wifiActive = false;
            mobileActive = false;
        }
    }
    
 
    private boolean isMobileOnline(String networkType, ConnectionState connectionState)
    {
        return (AccessTypeUtil.isMobileType(networkType) && connectionState == ConnectionState.ONLINE);
        
    }

    /**
     * Uses connectionType rather than the flags. The connectivity listener calls this before
     * switching the type, so the reading is charged to the previous network up to the moment of
     * change.
     */
    private void sampleTraffic(Context context)
    {
        osCounters.updateFromOs();
        
        if (AccessTypeUtil.isWiFiType(connectionType))
        {
            process(osCounters, null);
        }
        else if (AccessTypeUtil.isMobileType(connectionType))
        {
            process(null, osCounters);
        }
    }
    
    private class ShutdownListener extends EventSubscriber<OMShutdownEvent>
    {
        @Override
        public void onEvent(OMShutdownEvent event)
        {
            Logger2.i("OM.UsageHelper", "write counters");
            writeCounters();
        }
    }
    
    private class ScreenListener extends EventSubscriber<OMScreenEvent>
    {
        @Override
        public void onEvent(OMScreenEvent event)
        {
            // Screen on samples at once and restarts polling; screen off cancels the pending poll,
            // so nothing is sampled while the screen stays off.
            if (event != null)
            {
                if (event.isScreenOn())
                {
                    updateTrafficStats();
                    startPolling();
                }
                else
                {
                    stopPolling();
                }
            }
        }     
    }
    
    private class ConnectivityListener extends EventSubscriber<OMConnectivityEvent>
    {
        @Override
        public void onEvent(OMConnectivityEvent event)
        {
            if (event != null)
            {
                ConnectionState connectionState = event.getConnectionState();
                String networkType = event.getNetworkType(); 
                      
                updateConnectionFlags(networkType, connectionState);

                boolean isWifiOnline = isWifiOnline(networkType, connectionState);
                boolean isMobileOnline = isMobileOnline(networkType, connectionState);
                
                // When a network comes up, the old network's usage is closed out first, then the
                // type switches, then the new network is rebased on that same reading, so bytes
                // are not charged across the switch.
                if (isWifiOnline || isMobileOnline)
                {                 
                    sampleTraffic(context);
                    setConnectionType(networkType);
                    seedLastCounters();
                }
            }
        }
    }
 

    private void checkDbMaintenance()
    {
        final AppSettings settings = AppSettings.getInstance(context);

        // Purging and consolidating run on a background thread. The maintenance timestamp is saved
        // only after every step succeeds, and an SQLException leaves it unchanged.
        if (settings.isDbMaintenanceRequired())
        {
            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Logger2.i(LOG_TAG, "checkDbMaintenance: purging/consolidating db");
                        usageDb.purge(DAYS_HISTORY_TO_KEEP);
                        processUsageStore.purge(DAYS_LOGS_TO_KEEP);
                        networkUsageStore.purge(200);
                        String currentDate = UsageDates.getCurrentDateString();
                        processUsageStore.consolidate(currentDate);
                        networkUsageStore.consolidate(currentDate);
                        settings.setLastDbMaintenanceTs();
                    }
                    catch (SQLException e)
                    {
                        Logger2.e(LOG_TAG, e.getMessage());
                    }
                }    
            };
            
            BackgroundTask bt = new BackgroundTask(r, "OM.UsageHelper.DbMaintenance");
            bt.start();
        }
    }
    
    private void setConnectionType(String connectionType)
    {
        this.connectionType = connectionType;
    }
   
    private String resolveAppLabel(String processName)
    {
        ApplicationInfo appInfo = null;
        
        try
        {
            // The process name is looked up as a package name; a missing package, or an app
            // without a label resource, falls back to parsing the name.
            appInfo = context.getPackageManager().getApplicationInfo(processName, PackageManager.GET_META_DATA);
            if (appInfo.labelRes == 0)
            {
                appInfo = null;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Logger2.v(LOG_TAG, "Exception: " + e.getMessage());
            appInfo = null;
        }
        String label = processName;
        
        if (appInfo == null)
        {
            // The fallback label is the text between the last '.' and the last ':', e.g.
            // "com.example.mail:sync" gives "mail". With no dot it starts at 0, with no colon it
            // runs to the end, and if the colon comes before the dot the full name is kept.
            int start = processName.lastIndexOf('.');
            if (start == -1)
            {
                start = 0;
            }
            else
            {
                start++;
            }
            
            int end = processName.lastIndexOf(':');
            if (end == -1)
            {
                end = processName.length();
            }
            
            if (end > start)
            {
                label = processName.substring(start, end);
            }

        }
        else
        {
            label = appInfo.loadLabel(context.getPackageManager()).toString();
        }
        return label;
    }


    // Class attributes
    
    private static UsageHelper instance = null; 

    private final Context context;

    private UsageDatabase usageDb;  

    private NetworkUsageStore networkUsageStore;
    private ProcessUsageStore processUsageStore;

    /**
     * Which network polled samples are charged to; set by updateConnectionFlags.
     */
    private boolean wifiActive;
    private boolean mobileActive;
    
    private ScreenListener screenListener;
    private ShutdownListener shutdownListener;
    private ConnectivityListener connectivityListener;
    
    /**
     * These three hold "undefined" until process first sets them.
     */
    private  String recordDate = "undefined";
    private String recordHour = "undefined";
    private  String billingDate = "undefined";
    private String connectionType;
    
    /**
     * Per-process samples from the latest process call, written out at each hour change and on
     * shutdown.
     */
    private ArrayList<ProcessUsage> processSamples;
    
    private String remoteProcessName;
    
    /**
     * Latest device-wide counter reading, overwritten by each sample and reused as the baseline
     * when the connection changes.
     */
    private DataUsage osCounters;
    
    private static final String REMOTE_SUFFIX = "remote";
    private static final String LOG_TAG = "OM.UsageHelper";

    private UsageCapMonitor usageCapMonitor;

    private static final int POLLING_TRAFFIC_STATS = 0x1;
    private static final long POLLING_INTERVAL_MS = 60 * 1000; /* 60 secs */
    private  static final long POLLING_INTERVAL = POLLING_INTERVAL_MS;
    
    private static final int DAYS_HISTORY_TO_KEEP = 500;     // days of main data history to keep
    private static final int DAYS_LOGS_TO_KEEP = 40;  // days of detail data to keep
}
