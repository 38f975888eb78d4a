/*
 * Chooses which scanned Wi-Fi network to auto-connect to and starts that connection through the
 * ConnectionManager. selectNetwork first refreshes a per-SSID history of connection times and
 * ranks. pickBestNetwork then runs each scan result through history, signal, motion and
 * per-directory checks and keeps the best one according to isBetterNetwork. connectTo hands that
 * network over unless AutoConnect is paused or authorization was rejected. Event bus listeners
 * feed the history: record-connection events change an SSID's rank, and cellular changes set a
 * flag that lets QoE-suspended entries recover at the next selection. The constructor subscribes
 * the listeners, and uninitialize removes them.
 */
package app.autoconnect;

import android.content.Context;
import android.content.res.Resources;
import android.os.PowerManager;

import com.pridevo.unifi.R;
import app.network.AppServices;
import app.network.ConnectionException;
import app.network.Profile;
import app.network.ProfileCapabilities;
import app.network.ProfileManager;
import app.connectivity.profile.AppSettings;
import app.connectivity.profile.ConfigManager;
import app.connectivity.profile.CredentialStore;
import app.preferences.AuthorizationManager;
import app.preferences.ProvisionStatus;
import app.connect.ConnectionManager.SwitchAction;
import app.wifi.connection.WifiNetwork;
import app.autoconnect.Network2;
import app.autoconnect.MobileNetwork;
import app.autoconnect.ConnectionManager;
import app.dns.QoeMetrics;
import app.util.CredentialUtils;
import app.util.MotionDetector;
import app.util.SignalSettings;
import app.util.StringUtils;
import app.core.model.ConnectionMode;
import app.connectivity.bus.EventBus;
import app.events.EventRegistry;
import app.events.EventSubscriber;
import com.sollevel.conn.util.AccessTypeUtil;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMRecordConnectionEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Holds selection state shared between the event listeners and selectNetwork. selectNetwork and
 * onCellularConnectivityChange lock on this instance, while the history map has its own separate
 * lock.
 */
class NetworkSelector
{
    private static String logTag = "OM.SMCNetworkSelector";

    private Context context;

    /**
     * Supplies the active network for the cellular change check and performs the actual connection
     * through connectIfIdle.
     */
    private ConnectionManager networkMonitor;
    private ConnectionMonitor.ScreenStateListener screenStateListener;
    private RecordConnectionListener recordConnectionListener;
    /**
     * Created when the field is initialized, unlike the other listeners, but only registered at
     * the end of the constructor.
     */
    private ProvisionListener provisionListener = new ProvisionListener();
    private ConnectivityListener connectivityListener;

    /**
     * Connection history of the scanned networks, keyed by SSID.
     */
    private NetworkHistory history;
    
    // Set on a cellular connectivity change so that the low QoE networks get unsuspended
    // at the next network selection
    private boolean unsuspendLowQoe;

    /**
     * Starts at construction time. So the constructor's own screen check cannot grant forced
     * AutoConnect unless maxInterscanInterval is negative.
     */
    private long lastSelectionTime = System.currentTimeMillis();

    /**
     * Time delta for granting forced AutoConnect if the screen goes from off to
     * on.
     */
    private long maxInterscanInterval;

    /**
     * Set when the screen turns on more than maxInterscanInterval after the
     * last network selection.
     */
    private boolean screenOnForcedAutoConnect;

    /**
     * Flag to carry information about the availability of credentials - instead
     * of having to write this code again and again
     */
    private boolean credentialsAvailable;

    /**
     * Flag to carry information about whether autoconnect is paused - cleared
     * by pauseAutoConnect
     */
    private boolean autoConnectAllowed;

    /**
     * The profile used to connect
     */
    private Profile activeProfile;

    /**
     * maxInterscanInterval and screenStateListener must be set before onScreenStateChanged runs
     * further down, because that method reads both.
     */
    NetworkSelector(Context c, ConnectionManager ncm,
                    ConnectionMonitor.ScreenStateListener ssl) {
        context = c;
        networkMonitor = ncm;
        screenStateListener = ssl;
        autoConnectAllowed= true;
        unsuspendLowQoe = false;

        Resources r = context.getResources();
        // The resource values are in seconds and become milliseconds here; for example, a
        // relocation_interval of 30 becomes 30000.
        int historyDuration = 1000
                * r.getInteger(R.integer.relocation_interval);
        int signalThreshold = r
                .getInteger(R.integer.min_ac_signal_level);
        int suspendInterval = 1000 * r.getInteger(R.integer.min_ac_dwell);

        maxInterscanInterval = 1000 * r.getInteger(R.integer.max_interscan_interval);

        recordConnectionListener = new RecordConnectionListener();
        connectivityListener = new ConnectivityListener();

        // The history stores its third argument as the connected time that isRecentlyConnected
        // demands, and its first as the idle time after which an unscanned entry is dropped. So
        // min_ac_dwell gates auto-connect and relocation_interval gates removal.
        history = new NetworkHistory(historyDuration, signalThreshold,
                suspendInterval);

        // If the power service is unavailable, the screen check is skipped and
        // screenOnForcedAutoConnect stays false.
        PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);

        if (pm != null) {
            onScreenStateChanged(pm.isScreenOn());
        }

        EventBus.getInstance().subscribe(OMRecordConnectionEvent.class,
                recordConnectionListener);

        EventBus.getInstance().subscribe(OMConnectivityEvent.class,
                connectivityListener);

        // The stored password is cleared before credentialsAvailable is read, so a password
        // removed here already counts as absent.
        clearStoredPasswordIfNeeded();
        credentialsAvailable = CredentialUtils.areCredentialsSet(context);
        ConnectionLog.info(logTag,"cred available=",credentialsAvailable);

        provisionListener.register();
        ConnectionLog.info(logTag, "AutoConnect initialized");
        logAutoConnectState();
    }

    /**
     * Clears the stored password only when account settings are enabled and the credentials were
     * neither auto-assigned nor marked to be remembered; in every other case nothing changes.
     */
    private void clearStoredPasswordIfNeeded() {
        boolean isBroker = AppSettings.getInstance(context).isAccountSettingsEnabled();
        if (!CredentialStore.getInstance(context).isAutoAssignedCredentials() &&
                !CredentialStore.getInstance(context).getRememberpwd() && isBroker)
            CredentialStore.getInstance(context).clearPassword();
    }

    /**
     * Any exception from reading the configuration is logged rather than thrown, so the
     * constructor, uninitialize and the provision callback never fail because of this logging.
     */
    private void logAutoConnectState() {
        try {
            boolean enabled = ConfigManager.getInstance(context).isAutoConnect();
            String tmpAutoConnect = (enabled) ? "enabled" : "disabled";
            ConnectionLog.info(logTag, String.format("AutoConnect = %s", tmpAutoConnect));
        } catch (Exception e) {
            ConnectionLog.error(logTag, e.getMessage());
        }
    }

    /**
     * Runs for each OS-sourced mobile connectivity event and only sets unsuspendLowQoe. The
     * history entries change at the next selectNetwork, which reads and clears the flag under the
     * same lock.
     */
    private void onCellularConnectivityChange() {
        synchronized (this) {
            Network2 newActiveNetwork = networkMonitor.getActiveNetwork();

            // Losing the active network always sets the flag and resets lastMdsNetworkType to 0,
            // so the next mobile network with a nonzero type sets the flag again.
            if (newActiveNetwork == null) {
                unsuspendLowQoe = true;
                lastMdsNetworkType = 0;
                ConnectionLog.info(logTag, "Received cellular connectivity change to nothing, will unsuspend the low QoE networks");
            } else if (newActiveNetwork instanceof MobileNetwork && lastMdsNetworkType != ((MobileNetwork)newActiveNetwork).getMdsNetworkType()) {
                unsuspendLowQoe = true;
                lastMdsNetworkType = ((MobileNetwork)newActiveNetwork).getMdsNetworkType();
                ConnectionLog.info(logTag, String.format("Received cellular connectivity change to %d, will unsuspend the low QoE networks", lastMdsNetworkType));
            }
        }
    }

    /**
     * Only clears autoConnectAllowed. Selection still runs and records history, but connectTo
     * returns early. Within this class, only the constructor sets the flag to true. The log line
     * appears only while AutoConnect is enabled in the configuration.
     */
    protected void pauseAutoConnect()
    {
        if(ConfigManager.getInstance(context).isAutoConnect())
            ConnectionLog.info(logTag, "AutoConnect Paused.");
        autoConnectAllowed=false;   
    }

    /**
     * Dumps every history entry followed by the forced AutoConnect flag, for diagnostics.
     */
    public String toString()
    {
        String s = history.toString();
        s = s + String.format(
                "mScreenOnForcedAutoConnect=%s\n",
                Boolean.valueOf(screenOnForcedAutoConnect));

        return s;
    }

    /**
     * Drops all history, so every SSID restarts at rank 3 with no accumulated connection time.
     * Each must then stay connected long enough again before canAutoConnect allows it.
     */
    void clearHistory()
    {
        history.clear();
    }

    /**
     * Undoes the constructor's subscriptions and the provision registration; the history and the
     * flags are left as they are.
     */
    void uninitialize()
    {
        EventBus.getInstance().unsubscribe(recordConnectionListener);
        EventBus.getInstance().unsubscribe(connectivityListener);
        provisionListener.unregister();
        ConnectionLog.info(logTag, "AutoConnect uninitialized");
        logAutoConnectState();
    }

    /**
     * The network's SSID selects the history entry whose rank the action changes.
     */
    private void recordConnection(WifiNetwork ni,
                                  SwitchAction action, Object objExtra){
        history.applyAction(ni, action, objExtra);
    }

    private class RecordConnectionListener extends
            EventSubscriber<OMRecordConnectionEvent>
    {
        @Override
        public void onEvent(OMRecordConnectionEvent event)
        {
            recordConnection(event.getNetwork(), event.getAction(),
                    event.getExtra());
        }
    }

    /**
     * Ignores null events and events that do not come from the OS, and passes on only mobile
     * network types, so Wi-Fi changes never set the unsuspend flag.
     */
    private class ConnectivityListener extends
            EventSubscriber<OMConnectivityEvent>
    {
        @Override
        public void onEvent(OMConnectivityEvent event)
        {
            if (event == null)
                return;

            if (event.getSource() != OMConnectivityEvent.ConnectivitySource.OS)
                return;

            String networkType = event.getNetworkType();

            if (AccessTypeUtil.isMobileType(networkType))
            {
                NetworkSelector.this.onCellularConnectivityChange();
            }
        }

    }

    /**
     * Forwards the state first, then recomputes screenOnForcedAutoConnect on screen-on; a
     * screen-off keeps the previous value. Example: with a 300000 ms interval and the last
     * selection 400000 ms ago, the flag becomes true.
     */
    void onScreenStateChanged(boolean screenOn)
    {
        screenStateListener.onScreenStateChanged(screenOn);

        if (screenOn)
        {
            // Forced AutoConnect is granted if the last network selection
            // happened longer ago than the maximum interscan interval.
            screenOnForcedAutoConnect = (System.currentTimeMillis()
                    - lastSelectionTime > maxInterscanInterval);

            ConnectionLog.info(logTag, "ScreenOnForcedAutoConnect: ",
                    (screenOnForcedAutoConnect) ? "enabled" : "disabled");
        }
    }

    /**
     * Networks without a per-directory setting are allowed; for a network with one, the
     * directory's own AutoConnect setting decides.
     */
    private boolean isAutoConnectAllowed(WifiNetwork network) {
        boolean autoConnectAllowed = true;

        if (hasDirAutoConnectDefined(network)) {
            autoConnectAllowed = ConfigManager.getInstance(context)
                    .isAutoConnectEnabledinDir(network.getDirID());
        }
        return autoConnectAllowed;
    }

    /**
     * Check for credentials again, in case the autoconnect credentials have changed
     */
    void refreshCredentials() {
        credentialsAvailable = CredentialUtils.areCredentialsSet(context);
    }

    /**
     * A null network counts as having no directory setting.
     */
    private boolean hasDirAutoConnectDefined(WifiNetwork network) {
        boolean response = false;
        if (network != null)
            response = ConfigManager.getInstance(context).isDirAutoConnectDefined(
                    network);
        return response;
    }

    /**
     * Decides whether other should replace the current best. Every comparison is strict, so ties
     * keep base and the earlier scan result wins. Rank must exceed 1, so suspended (1) and
     * disabled (0) networks are never chosen; a null base accepts any network ranked above 1.
     */
    private boolean isBetterNetwork(WifiNetwork other, WifiNetwork base) {
        boolean betterNetwork = false;

        if (other == null) {
            ConnectionLog.debug(logTag,"the network to be compared is null");
            return betterNetwork;
        }

        if (other.getRank() > 1) {
            if (base == null) {
                betterNetwork = true;
            } else {
                // A higher history rank wins outright; for example, rank 3 beats rank 2 whatever
                // the ranking status or signal.
                if (other.getRank() > base.getRank()) {
                    betterNetwork = true;
                } else if (other.getRank() == base.getRank()) {
                    // On equal rank, a ranking status of 50 on exactly one side decides: other
                    // wins if it has it, and base stays if base has it. When both sides have 50,
                    // or both have 1, isHigherRanked decides.
                    if (other.getThemisRankingStatus() == 50
                            || base.getThemisRankingStatus() == 50) {
                        if (other.getThemisRankingStatus() == 50
                                && base.getThemisRankingStatus() == 50) {
                            betterNetwork = isHigherRanked(other, base);
                        } else if (other.getThemisRankingStatus() == 50) {
                            betterNetwork = true;
                        }
                    } else if (other.getThemisRankingStatus() == 1
                            && base.getThemisRankingStatus() == 1) {
                        betterNetwork = isHigherRanked(other, base);
                    } else {
                        // Otherwise a lower priority number wins, and equal priorities fall back
                        // to the stronger signal. For example, priorities 1 against 2 choose
                        // other.
                        if (other.networkRecord.getPriority()
                                == base.networkRecord.getPriority()) {
                            betterNetwork = (other.signalLevel > base.signalLevel);
                        } else
                            betterNetwork = (other.networkRecord.getPriority()
                                    < base.networkRecord.getPriority());
                    }
                }
            }
        }
        return betterNetwork;
    }

    /**
     * Returns 0 when no network qualified and -1 once a network was passed to connectTo, even if
     * connectTo then returned early because AutoConnect was paused or authorization rejected.
     * robotized is passed on as the first-scan flag, which blocks networks that need credentials.
     */
    int selectNetwork(List<WifiNetwork> scanResults,
                      Profile profile, boolean robotized)
    {
        WifiNetwork bestNetwork;

        synchronized (this) {
            activeProfile = profile;

            // The user suspend interval comes from resources in seconds; an active profile's
            // blacklist period replaces it.
            long suspendInterval = 1000 * context.getResources().getInteger(
                    R.integer.autoconnect_user_suspend_interval);

            if (activeProfile != null) {
                suspendInterval = 1000 * activeProfile.getBlackListPeriod();
                if(activeProfile.getIsMotionTrackingEnabled()) {
                    MotionDetector.isMoving();
                }
            }
            // History must be updated before picking, because canAutoConnect reads the connected
            // time and updateRank reads the ranks that updateHistory just changed. scanResults
            // must be non-null here, since updateHistory iterates it. The low-QoE flag is used
            // once and then cleared.
            history.updateHistory(scanResults, suspendInterval, unsuspendLowQoe);
            unsuspendLowQoe = false;

            bestNetwork = pickBestNetwork(scanResults, robotized);

            // lastSelectionTime is updated on both paths; the screen-on check compares against it.
            if (bestNetwork == null) {
                // no connection created
                lastSelectionTime = System.currentTimeMillis();
                return 0;
            }

            connectTo(bestNetwork, ConnectionMode.AUTO_CONN);
        }
        lastSelectionTime = System.currentTimeMillis();
        return -1;
    }

    /**
     * Picks the best auto-connectable network from the scan results.
     */
    private WifiNetwork pickBestNetwork(List<WifiNetwork> scanResults,
                                        boolean firstScan)
    {
        StringBuffer msg = new StringBuffer();
        WifiNetwork bestNetwork = null;
        boolean anyStartedMotionDetection = false;

        if (scanResults != null) {
            for (WifiNetwork scanResult : scanResults) {
                // Unidentified networks get reason 100 and skip every further check. Each
                // identified network calls startDetection again.
                if (!scanResult.isIpassIdentifiedNetwork()) {
                    scanResult.setNoConnectReason(100);
                    continue;
                } else {
                    anyStartedMotionDetection = true;
                    MotionDetector.startDetection(context);
                }

                // Checks run in order: history, signal, motion, directory setting. Failing the
                // signal check sets its code inside passesSignalThreshold, or none when only the
                // plain threshold applied.
                if (history.canAutoConnect(scanResult, firstScan, msg)) {
                    if (passesSignalThreshold(
                            scanResult, SignalSettings.getMinAcSignalLevel())) {
                        // While the device is moving, only networks that move with the device stay
                        // eligible.
                        if (MotionDetector.isMoving() && !scanResult.isMovingNetwork()) {
                            ConnectionLog.info(logTag, "Device is moving but network is not moving with device");
                            scanResult.setNoConnectReason(5);
                        } else if (isAutoConnectAllowed(scanResult)) {
                            // Rank is copied from the history onto the scan result only for
                            // networks that reach the comparison, because isBetterNetwork reads
                            // it.
                            history.updateRank(scanResult);

                            if (isBetterNetwork(scanResult, bestNetwork)) {
                                bestNetwork = scanResult;
                            }
                        } else {
                            scanResult.setNoConnectReason(12);
                        }
                    }
                } else {
                    //we can not auto connet to this network, either too soon or auth not present.
                    //mark it in no connect
                    scanResult.setNoConnectReason(11);
                }
            }
        }

        if (bestNetwork == null) {
            String message = msg.toString();

            if (!StringUtils.isNullOrEmpty(message))
                ConnectionLog.info(logTag,
                        String.format("AutoConnect status :%s", message));

        }
        // Detection is stopped only when no scan result was identified; otherwise it keeps running
        // after selection.
        if (!anyStartedMotionDetection) {
            MotionDetector.stopDetection(context);
        }
        return bestNetwork;
    }

    /**
     * Connect to a network. Called only when the network has been determined to
     * be most desirable in the set of NetworkInfo objects.
     */
    private void connectTo(WifiNetwork ni, ConnectionMode connectionMode)
    {
        // The pause check comes first, then authorization; only the Rejected authorization state
        // blocks, and any other state proceeds.
        if(!autoConnectAllowed)
        {
            ConnectionLog.debug(logTag, "not AutoConnecting (paused)");
            return;
        }

        if (AuthorizationManager.getInstance(context)
                .getAuthorizationResult() == AuthorizationManager.AuthorizationState.Rejected) {

            ConnectionLog.debug(logTag, "authorization failed, not AutoConnecting");

            return;
        }

        ConnectionLog.info(logTag, String.format(
                "initiating AutoConnect to %s rank=%d", ni, ni.getRank()));

        // The managed QoE flag is set only when the profile asks for Wi-Fi QoE checks; nothing
        // here clears it.
        if(activeProfile != null && activeProfile.getIsQoECheckWiFi())
            ni.setManagedQoEFlag(true);

        networkMonitor.connectIfIdle(connectionMode, ni);
    }

    /**
     * Fails only when historic latency is at or above its threshold and the download or upload
     * speed is at or below its own threshold. Example: thresholds of 100 latency, 500 down and 200
     * up against a history of 150, 800 and 150 fail on latency and upload. A latency of 90 would
     * pass whatever the speeds. Missing history or a missing capability always passes.
     */
    private boolean passesHistoricQoE(Profile aProfile, WifiNetwork aNetwork) {
        boolean pass = true;

        ProfileCapabilities aCapability = aProfile.getQoEWiFiParam();
        QoeMetrics themisQoE = aNetwork.getThemisQoE();
        if (themisQoE != null && aCapability != null) {
            if (themisQoE.getLatency() >= aCapability.getLatencyThreshold() &&
                    (themisQoE.getDownloadSpeed() <= aCapability.getDownloadSpeedThreshold() |
                    themisQoE.getUploadSpeed() <= aCapability.getUploadSpeedThreshold()))
            {
                ConnectionLog.info(logTag, String.format("Historic QoE check failed " +
                        "because required latency= %d, downloadRate=%d, uploadRate=%d " +
                        " is better quality than historic latency= %d, " +
                        "downloadRate=%d, uploadRate=%d of network= %s",
                        aCapability.getLatencyThreshold(),
                        aCapability.getDownloadSpeedThreshold(),
                        aCapability.getUploadSpeedThreshold(),
                        themisQoE.getLatency(),themisQoE.getDownloadSpeed(),
                        themisQoE.getUploadSpeed(),aNetwork.getSSID()));

                aNetwork.setNoConnectReason(6);

                pass=false;
            }
        }

        return pass;
    }

    /**
     * is the network's signal good enough?
     */
    private boolean passesSignalThreshold(WifiNetwork network, int threshold){

        boolean passesThreshold = true;

        try {
            ProfileManager profileManager = AppServices.getSMCPreferenceProfileManager();
            if (profileManager != null ) {

                Profile currentProfile = profileManager.getActive();
                if (currentProfile != null) {

                    // Example: a signal level of -80 against a profile threshold of -75 fails with
                    // reason 1.
                    if (network.getSignalLevel() < currentProfile.getDefaultConnectRSSIThreshold()) {
                        ConnectionLog.info(logTag, String.format(
                                "Network signal level =%d is lower than minimum connect signal level",
                                network.getSignalLevel()));

                        network.setNoConnectReason(1);

                        return false;
                    }

                    // Check with Themis to see if we can connect with this network
                    if (!network.hasEmptyThemisNetworksResponse()
                            && currentProfile.getMinConnectRanking() > network.getBestThemisPredictedSuccess()) {
                        ConnectionLog.warn(logTag,
                                String.format("For current network predicted success =%d is lower than minimum connect ranking",
                                        network.getBestThemisPredictedSuccess()));

                        network.setNoConnectReason(9);

                        return false;
                    }
                    if (currentProfile.getIsQoECheckWiFi()) {
                        passesThreshold = passesHistoricQoE(currentProfile, network);
                    }
                } else
                    passesThreshold = true;
            } else if (network.getSignalLevel() < threshold) {
                ConnectionLog.info(logTag, String.format(
                        "Network signal level =%d is lower than minimum connect signal level of %d",
                        network.getSignalLevel(),threshold));
                passesThreshold = false;
            }
        } catch (ConnectionException e) {
            ConnectionLog.error(logTag, "Exception occurred: ", e.toString());
            passesThreshold = false;
        }

        return passesThreshold;
    }

    /**
     * Higher predicted success wins first; on a tie, the lower priority number wins, then the
     * stronger signal. Example: success 80 against 70 picks other whatever the priority; 70
     * against 70 with priorities 2 against 1 keeps base.
     */
    private boolean isHigherRanked (WifiNetwork other, WifiNetwork base) {
        boolean otherRanked = false;

        /* Themis predicted success goes before friendliness */
        if (other.getBestThemisPredictedSuccess()
                == base.getBestThemisPredictedSuccess()) {
            /* Prefer higher ranked friendly SSIDs */
            if (other.networkRecord.getPriority()
                    == base.networkRecord.getPriority()) {
                /* Prefer the stronger of two friendly SSIDs */
                otherRanked = (other.signalLevel > base.signalLevel);
            } else
                otherRanked = (other.networkRecord.getPriority()
                        < base.networkRecord.getPriority());
        } else
            otherRanked = (other.getBestThemisPredictedSuccess()
                    > base.getBestThemisPredictedSuccess());

        return otherRanked;
    }

    /**
     * Single-letter form keeps the per-network status line built in canAutoConnect short.
     */
    private String flagString(boolean f)
    {
        return (f) ? "t" : "f";
    }

    /**
     * Per-SSID state. Rank 3 is the default and the promoted level, 1 means suspended and 0
     * disabled. The methods below keep ranks between 0 and 3, and pickBestNetwork only uses ranks
     * above 1.
     */
    private class HistoryEntry
    {
        private int rank;

        /**
         * Whether this network was suspended for performing worse than cellular.
         */
        private boolean suspended;

        /**
         * Set by every rank change except the two unsuspend steps; updateSuspension measures the
         * suspend interval from it.
         */
        private long lastChangeTime;

        /**
         * Time of the last scan update for this network.
         */
        private long lastUpdate;

        /**
         * The ssid associated with this HistoryEntry.
         */
        private String ssid;

        /**
         * Duration this network is connected to, since this entry was created.
         */
        private long connectedDuration = CONNECTION_TIME_NONE;

        /**
         * Constant for "no connection time has been accumulated".
         */
        private static final long CONNECTION_TIME_NONE = -1000;

        /**
         * Duration this network is disconnected, since this entry was created.
         */
        private long downtime = CONNECTION_TIME_NONE;

        public HistoryEntry(String network, int rank)
        {
            this.ssid = network;
            this.rank = rank;
            this.suspended = false;
            this.lastChangeTime = System.currentTimeMillis();
        }

        /**
         * Formats a millisecond timestamp as minutes and seconds only, in the default time zone,
         * so hours and dates are dropped.
         */
        private String formatTime(long time)
        {
            String s = "mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(s);
            return sdf.format(Long.valueOf(time));
        }

        /**
         * Rank never drops below 1 here. A demoted rank 2 becomes 1 and then recovers through
         * updateSuspension like any suspended entry.
         */
        public void demote()
        {
            lastChangeTime = System.currentTimeMillis();
            if (rank > 1) { rank = rank - 1; }

            ConnectionLog.info(logTag, "demote " + ssid + " " + Integer.toString(rank));
        }

        /**
         * Rank 0 is not raised by updateSuspension or onConnectivityChange, so only a promote
         * action or removal of the entry re-enables it.
         */
        public void disable()
        {
            lastChangeTime = System.currentTimeMillis();
            rank = 0;
            ConnectionLog.info(logTag, "disable " + ssid + " " + Integer.toString(rank));
        }

        /**
         * Raises only entries that are both flagged suspended and at rank 1, to rank 2, and leaves
         * lastChangeTime unchanged.
         */
        public void onConnectivityChange()
        {
            if (suspended && rank == 1)
            {
                ConnectionLog.info(logTag, "unsuspending because of connectivity change" + ssid);

                rank++;
            }
        }

        /**
         * Promotion always jumps to rank 3, from any level including disabled.
         */
        public void promote()
        {
            lastChangeTime = System.currentTimeMillis();
            rank = 3;
            ConnectionLog.info(logTag, "promote " + ssid + " " + Integer.toString(rank));
        }

        /**
         * Resets lastChangeTime so the suspend interval counts from this action.
         */
        public void suspend()
        {
            lastChangeTime = System.currentTimeMillis();
            rank = 1;
            ConnectionLog.info(logTag, "suspend " + ssid + " " + Integer.toString(rank));
        }

        public String toString()
        {
            String s = String.format("%d s=%s r=%s dac=%d dfac=%d %s",
                    this.rank,
                    formatTime(this.lastUpdate),
                    formatTime(this.lastChangeTime),
                    connectedDuration / 1000, downtime / 1000,
                    this.ssid);
            return s;
        }

        /**
         * The first connected scan starts the count at 0, and later connected scans add the time
         * since the previous scan. Example: connected scans at 0, 10000 and 25000 ms give 0, 10000
         * and 25000. A scan below the threshold resets the count, and lastUpdate always advances.
         */
        void updateConnectionTime(long when, boolean connected) {
            if (connected) {
                if (connectedDuration == CONNECTION_TIME_NONE) {
                    connectedDuration = 0;
                } else {
                    connectedDuration += (when - lastUpdate);
                }
            } else {
                // Not connected - reset the accumulated connection time
                connectedDuration = CONNECTION_TIME_NONE;
            }
            lastUpdate = when;
        }

        /**
         * Example: after the scans traced above, isConnectedFor(20000) is true only after the
         * third scan.
         */
        boolean isConnectedFor(long duration) {
            return connectedDuration >= duration;
        }

        /**
         * Entries not seen in the current scan have a lastUpdate older than when, so their
         * connected time resets. Rank 1 rises to 2 once more than suspendInterval has passed since
         * the last rank change.
         */
        boolean updateSuspension(long when, long suspendInterval,
                                 long removalInterval)
        {

            if (this.lastUpdate != when)
            {
                connectedDuration = CONNECTION_TIME_NONE;
                downtime = CONNECTION_TIME_NONE;
            }

            if (rank == 1 && when - lastChangeTime > suspendInterval)
            {
                ConnectionLog.info(logTag, "unsuspending " + ssid);
                rank++;
            }

            // Example: with a 600000 ms removal interval, an entry last scanned 700000 ms ago is
            // removed.
            boolean shouldRemove = when - lastUpdate > removalInterval;
            return shouldRemove;
        }
    }

    /**
     * Maps SSID to HistoryEntry. lock guards the map itself, while entries returned by entryFor
     * are read and changed outside it.
     */
    private class NetworkHistory
    {
        private final Object lock = new Object();

        private HashMap<String, HistoryEntry> entries;

        /**
         * Minimum signal that network must emit to be "connected".
         */
        private int signalThreshold;

        /**
         * This is the cool down time for connections, it basically specifies
         * the time we will wait for allowing reconnection to that given network.
         * A typical connection from scan can be: Scan received -> Attempt conn
         * -> conn fail -> scan -> attempt conn etc. etc. This would not give WM
         * enough time to properly attempt connection to the given network and
         * checking whether it has appropriate IGW.
         */
        private long historyDuration;

        /**
         * Used by updateHistory as the idle time after which unscanned entries are removed.
         */
        private long maxIdleTime;

        public NetworkHistory(long historyDuration, int signalThreshold,
                              long maxIdleTime)
        {
            this.entries = new HashMap<String, HistoryEntry>();
            this.signalThreshold = signalThreshold;

            // historyDuration receives the third argument and maxIdleTime receives the first.
            this.historyDuration = maxIdleTime;
            this.maxIdleTime = historyDuration;
        }

        /**
         * Set the rank on ScanResults using entries in this history
         */
        private void updateRank(WifiNetwork scanResult)
        {
            // Creates a rank-3 entry when the SSID has none.
            HistoryEntry entry = entryFor(scanResult.ssid);
            scanResult.setRank(entry.rank);
        }

        public String toString()
        {
            StringBuffer sb = new StringBuffer(512);

            sb.append("### SMCNetworkSelector history\n");
            Collection<HistoryEntry> entryValues;
            synchronized (lock) {
                // Copies the values under the lock so that formatting runs without holding it.
                entryValues = new ArrayList<HistoryEntry>(entries.values());
            }
            for (HistoryEntry he : entryValues )
            {
                sb.append(he.toString());
                sb.append("\n");
            }
            return sb.toString();
        }

        private void applyAction(WifiNetwork network,
                                 SwitchAction anAction, Object objExtra)
        {
            // Networks without an SSID are logged and ignored, leaving the history unchanged.
            if (!network.ssidDefined())
            {
                ConnectionLog.warn(
                        logTag, "recordConnectionEvent: ssid not defined");
                return;
            }
            HistoryEntry entry = entryFor(network.ssid);
            switch (anAction)
            {
                case PROMOTE:
                    entry.promote();
                    break;
                case DEMOTE:
                    entry.demote();
                    break;
                case SUSPEND:
                    // Only an Integer extra equal to 22 marks the entry for cellular-change
                    // recovery; the rank drops to 1 either way.
                    if (objExtra != null  && objExtra instanceof Integer && ((Integer)objExtra).intValue() == 22) {
                        entry.suspended = true;
                        ConnectionLog.info(logTag, "Mark the network as low performing because of QoE less than cellular");
                    }
                    entry.suspend();
                    break;
                case DISABLE:
                    entry.disable();
                    break;
            }

            ConnectionLog.info(logTag, "Network:  " + network.ssid +
                    " Action:  " + anAction.toString() + " New Rank:  " + entry.rank);

        }

        /**
         * Our scan results may have changed. Bring the history up-to-date with
         * the list of current connections.
         */
        private void updateHistory(List<WifiNetwork> scanResults, long suspendInterval, boolean unsuspendLowQoe)
        {
            /* Conditionally update the timestamp on radios we scanned */
            long now = System.currentTimeMillis();
            // Every scanned SSID gets an entry, created at rank 3 if new, and counts as connected
            // only when its signal is strictly above signalThreshold.
            for (WifiNetwork scanResult : scanResults)
            {
                HistoryEntry entry = entryFor(scanResult.ssid);
                entry.updateConnectionTime(now,
                        (scanResult.signalLevel > this.signalThreshold));
            }

            // Iterator.remove lets entries be dropped while walking the map. An entry raised by
            // the cellular change is not raised again by the timer in the same pass, because it is
            // no longer at rank 1.
            synchronized (lock) {
                /* Have we moved past the suspension time since last scan? */
                Iterator<HistoryEntry> iterator = entries.values().iterator();
                while (iterator.hasNext())
                {
                    HistoryEntry entry = iterator.next();
                    if (unsuspendLowQoe) {
                        entry.onConnectivityChange();
                    }
                    if (entry.updateSuspension(now, suspendInterval,
                            maxIdleTime))
                    {
                        iterator.remove();
                    }
                }
            }
        }


        /**
         * The connected time must reach historyDuration; canAutoConnect uses this as its first
         * gate.
         */
        private boolean isRecentlyConnected(WifiNetwork scanResult)
        {
            HistoryEntry entry = entryFor(scanResult.ssid);
            return entry.isConnectedFor(this.historyDuration);
        }

        /**
         * A network passes when it has been connected long enough, is marked auto-connectable, and
         * either needs no username and password or has credentials available outside the first
         * scan.
         */
        private boolean canAutoConnect(WifiNetwork scanResult, boolean isFirstScan, StringBuffer auxInfo)
        {
            boolean wellConnected = isRecentlyConnected(scanResult);
            boolean canAutoConnect = scanResult.isAutoConnectable();
            boolean needCredentials = scanResult
                    .requiresUsernamePassword();
            // Precedence groups credentialsAvailable && !isFirstScan before the ||. Example:
            // credentials needed and available, but on the first scan, gives false.
            boolean can = (wellConnected && canAutoConnect
                    && (!needCredentials || credentialsAvailable && !isFirstScan));

            /*
             * For a network that is not preferred, the Themis ranking status
             * decides whether we may auto connect
             */
            if (can && !scanResult.isPreferred()) {

                int themisRankingStatus = scanResult.getThemisRankingStatus();

                // Status 50 and 100 pass this step, and status 1 passes only with a non-empty
                // ranking response. Any other status fails with reason 13.
                if (themisRankingStatus != 50 &&
                        themisRankingStatus != 100
                        ) {
                    if (themisRankingStatus != 1
                            || scanResult.hasEmptyThemisNetworksResponse()) {
                        scanResult
                                .setNoConnectReason(13);
                        can = false;
                    }
                }

                // For status 50 with a usable response, an empty or non-auto-connectable response
                // fails without setting a reason code here.
                if (can && themisRankingStatus == 50 &&
                        scanResult.canUseThemisResponse())
                {
                    if ((scanResult.hasEmptyThemisNetworksResponse() ||
                            !scanResult.hasAutoConnectableThemisResponse()))
                        can = false;
                    if (!scanResult.isIpassIdentifiedNetwork()) {
                        scanResult.setNoConnectReason(100);
                    }
                }
            }

            // The status line lists the result, recently connected, auto-connectable, signal,
            // authentication support, preferred, credentials available, credentials needed, first
            // scan and ranking status, in that order.
            if (auxInfo != null && scanResult.isIpassIdentifiedNetwork()) {
                String result = String.format(
                        " %s = %s(%s,%s,%s,%s,%s,%s,%s,%s,%s)",
                        scanResult.getSSID(), can, flagString(wellConnected),
                        flagString(canAutoConnect),
                        Integer.valueOf(scanResult.signalLevel),
                        flagString(scanResult.supportsAuthentication()),
                        flagString(scanResult.isPreferred()),
                        flagString(credentialsAvailable),
                        flagString(needCredentials),
                        flagString(isFirstScan),
                        Integer.valueOf(scanResult.getThemisRankingStatus()));
                auxInfo.append(result);
            }
            return can;
        }

        private void clear()
        {
            synchronized (lock) {
                ConnectionLog.info(logTag, "flushing NetworkInfo cache");
                entries.clear();
            }
        }

        /**
         * Lookup and insert happen under one lock, so concurrent callers asking for a new SSID get
         * the same entry.
         */
        private HistoryEntry entryFor(String ssid)
        {
            HistoryEntry entry;
            synchronized (lock) {
                entry = this.entries.get(ssid);
                if (entry == null)
                {
                    entry = new HistoryEntry(ssid, 3);
                    entries.put(ssid, entry);
                }
            }
            return entry;
        }

    }  // end class NetworkHistory

    /**
     * Re-reads credential availability only after a successful provisioning completion; other
     * states and results are ignored.
     */
    private class ProvisionListener implements EventRegistry.Callback {

        private EventRegistry eventRegistry = new EventRegistry();

        @Override
        public void onProvisionCallback(OMProvisionEvent event) {
            ProvisionStatus.OperationState operationState = event.getOperationState();
            ProvisionStatus.Result result = event.getResult();
            if (operationState == ProvisionStatus.OperationState.PROVISION_COMPLETED &&
                    result == ProvisionStatus.Result.SUCCESS ) {
                ConnectionLog.info(logTag, "provision completed event received, will use "
                        + "latest AutoConnect properties");
                credentialsAvailable = CredentialUtils.areCredentialsSet(context);
                ConnectionLog.info(logTag,"cred available=",credentialsAvailable);

                logAutoConnectState();
            }
        }

        private void register() {
            eventRegistry.register(this);
        }

        private void unregister() {
            eventRegistry.unregister();
        }
    }

    /**
     * Last mobile network type seen. It starts at 0 and is read and written only in
     * onCellularConnectivityChange, under this instance's lock.
     */
    private int lastMdsNetworkType;
}
