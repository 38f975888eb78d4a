package app.network;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.autoconnect.ConnectionManager;
import app.connectivity.bus.EventBus;
import app.connectivity.profile.AppSettings;
import app.connectivity.profile.ConfigManager;
import app.core.util.BackgroundTask;
import app.preferences.PreferenceProfileManager;
import app.preferences.ProvisionStatus;
import app.preferences.ProvisionUtil;
import app.util.Logger2;

import com.sollevel.events.OMProvisionEvent;
import com.sollevel.osplugin.OsPluginInitializer;

/**
 * The SDK's entry point. initialize starts the SDK's parts; the other calls reach the started
 * SDK and throw ConnectionException before initialize has run.
 */
public final class AppServices {

    private static final String TAG = "OM.AppServices";
    /** Activation state of an activated app (see AppSettings.getAppActivatedState). */
    private static final int ACTIVATED = 2;
    private static final int SUSPENDED = 3;

    private static Context appContext;
    private static ConnectionManager connectionManager;
    private static PreferenceProfileManager profileManager;

    private AppServices() {
    }

    /**
     * Starts the SDK, once: the configuration (the shipped profile is installed on first use and
     * the preference profiles read), the OS plug-in receivers, the connection engine, the public
     * facade (with its auto-connect policy), the client initializer, and then, when a profile is
     * present, a provision of it, on which the client (policies, usage, SQM when activated), the
     * Wi-Fi stack, SmartConnect, the QoE monitor and auto-connect start; last the SDK analytics.
     */
    public static synchronized void initialize(String sdkKey, Context context) throws ConnectionException {
        if (context == null)
            throw new ConnectionException("No context to initialize the SDK with");
        if (appContext != null)
            return;
        appContext = context.getApplicationContext();
        Logger2.i(TAG, "initialize");

        ConfigManager.getInstance(appContext);
        AppSettings.getInstance(appContext).setSDKKey(sdkKey);
        profileManager = new PreferenceProfileManager(appContext);
        OsPluginInitializer.getInstance(appContext);
        app.connect.ConnectionManager.getInstance(appContext);
        EventBus.getInstance().subscribe(com.sollevel.events.OMFindThemisStatusEvent.class, new app.dns.themis.ThemisStatusFinder(appContext));
        connectionManager = ConnectionManager.getInstance(appContext);
        // the client comes up on the start-up provision, as after an activation
        app.preferences.ClientInitializer.getInstance(appContext, null);
        provision(true);
        analytics.AnalyticsService.getInstance().initialize(appContext, new analytics.AnalyticsTracker(appContext, false));
    }

    /**
     * Hands the installed profile to every part that waits for a provision; the Wi-Fi stack scans
     * periodically, so the network list follows the networks around.
     */
    private static void provision(boolean startUp) {
        if (ProvisionUtil.isNonEmptyProfilePresent(appContext)) {
            EventBus.getInstance().broadcast(new OMProvisionEvent(ProvisionStatus.OperationState.PROVISION_COMPLETED,
                    ProvisionStatus.Result.SUCCESS, startUp, true));
        } else {
            Logger2.e(TAG, "No profile to provision");
        }
    }

    private static void checkInitialized() throws ConnectionException {
        if (appContext == null)
            throw new ConnectionException("AppServices.initialize has not been called");
    }

    public static Context getApplicationContext() throws ConnectionException {
        checkInitialized();
        return appContext;
    }

    public static ConnectionManager getConnectionManager() throws ConnectionException {
        checkInitialized();
        return connectionManager;
    }

    public static ProfileManager getSMCPreferenceProfileManager() throws ConnectionException {
        checkInitialized();
        return profileManager;
    }

    public static boolean isSuspended() throws ConnectionException {
        checkInitialized();
        return AppSettings.getInstance(appContext).isSuspended();
    }

    /** Stops connecting, scanning and reporting until resume; the state survives a restart. */
    public static synchronized void suspend() throws ConnectionException {
        checkInitialized();
        AppSettings settings = AppSettings.getInstance(appContext);
        if (!settings.isSuspended()) {
            settings.setPreSuspensionState(settings.getAppActivatedState());
            settings.setActivatedState(SUSPENDED);
        }
        Logger2.i(TAG, "suspend");
        connectionManager.onSuspendState();
    }

    public static void resume() throws ConnectionException {
        resume(false);
    }

    /**
     * Ends a suspension. activated: the account was (re)activated meanwhile, so the app returns to
     * the activated state rather than to the state it had before the suspension.
     */
    public static synchronized void resume(boolean activated) throws ConnectionException {
        checkInitialized();
        AppSettings settings = AppSettings.getInstance(appContext);
        if (settings.isSuspended())
            settings.setActivatedState(activated ? ACTIVATED : settings.getPreSuspensionState());
        Logger2.i(TAG, "resume, activated=", activated);
        connectionManager.onResumeState();
        // The parts stopped by suspend start again on the provision.
        provision(false);
    }

    /**
     * Zips the SDK's log files (in the background) and tells the callback where the zip is.
     */
    public static void extractLogs(final LogExtractionCallback callback) throws ConnectionException {
        checkInitialized();
        if (callback == null)
            throw new ConnectionException("No callback for the logs");
        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                File zip = new File(new File(appContext.getCacheDir(), "logs"), "sdk-logs.zip");
                try {
                    zipLogs(new File(appContext.getFilesDir(), "jsonlog"), zip);
                    callback.onLogExtracted(true, zip.getAbsolutePath());
                } catch (IOException e) {
                    Logger2.e(TAG, "extractLogs: ", e.toString());
                    callback.onLogExtracted(false, null);
                }
            }
        }, "AppServices.extractLogs").start();
    }

    private static void zipLogs(File logDir, File zip) throws IOException {
        zip.getParentFile().mkdirs();
        File[] logs = logDir.listFiles();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            if (logs == null)
                return;
            byte[] buffer = new byte[8192];
            for (File log : logs) {
                if (!log.isFile())
                    continue;
                out.putNextEntry(new ZipEntry(log.getName()));
                try (FileInputStream in = new FileInputStream(log)) {
                    int n;
                    while ((n = in.read(buffer)) > 0)
                        out.write(buffer, 0, n);
                }
                out.closeEntry();
            }
        }
    }
}
