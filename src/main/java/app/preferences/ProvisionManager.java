/*
 * Runs one profile provisioning at a time. doProvision builds the request URL under the instance
 * lock, marks the manager busy and starts a worker thread. The worker refills the update folder
 * through ResourceDownloader and maps failures to ProvisionStatus results. On success it lets
 * ProfileDownloader install the files; busy is cleared on a failed download or from the install
 * callback.
 */
package app.preferences;

import android.content.Context;

import app.activation.ActivationType;
import app.connectivity.bus.EventBus;
import app.connectivity.profile.AppSettings;
import app.connectivity.profile.ConfigManager;
import app.core.connectivity.ResourceDownloader;
import app.core.preferences.ProfileDownloader;
import app.core.util.ProfileDirectory;
import app.util.Logger2;
import app.util.StringUtils;

import com.sollevel.events.OMProvisionEvent;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Provisions the client with another profile: downloads it (zip) from the profile update service
 * for a profile id and pin, and hands it to ProfileDownloader to install. Progress and outcome go
 * out as OMProvisionEvents: DOWNLOADED_RESOURCES, then PROVISION_COMPLETED with the result.
 */
public class ProvisionManager {
    private static final String TAG = "OM.ProvisionManager";
    private static final String UPDATE_DIR = "Profile_update";
    private static ProvisionManager instance;
    /**
     * Application context, so the singleton does not hold on to an Activity.
     */
    private final Context context;
    /**
     * Guarded by this object's lock: set in doProvision, and cleared only on a download failure or
     * when the install callback runs.
     */
    private boolean busy;

    /** What doProvision did with the request. */
    public enum ProvisionStatus {
        STATUS_PROVISION_IN_PROGRESS,
        STATUS_BUSY,
        STATUS_NOT_POSSIBLE
    }

    private ProvisionManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ProvisionManager getInstance(Context context) {
        if (instance == null)
            instance = new ProvisionManager(context);
        return instance;
    }

    /**
     * Starts provisioning profileId (with its pin) in the background. companyId and serverUrl
     * (the update service URL) may be null: the profile's own are used.
     */
    public synchronized ProvisionStatus doProvision(String profileId, String pin, String companyId, boolean testProfile,
            String serverUrl, final boolean startUp, ActivationType activationType) {
        // A second request while one runs is refused, not queued.
        if (busy)
            return ProvisionStatus.STATUS_BUSY;
        if (StringUtils.isNullOrEmpty(profileId))
            return ProvisionStatus.STATUS_NOT_POSSIBLE;
        ConfigManager config = ConfigManager.getInstance(context);
        final String url;
        try {
            String clientId = AppSettings.getInstance(context).getClientID();
            // Example: serverUrl S, client id "c 1", profile 42, a null pin, a null companyId and
            // a profile company X give S?id=c+1&profileid=42&pin=&companyid=X. With a null
            // serverUrl the profile's update URL forms the start, and the pin and company parts
            // are appended to it.
            String base = serverUrl != null
                    ? serverUrl + "?id=" + URLEncoder.encode(clientId, "UTF-8") + "&profileid=" + URLEncoder.encode(profileId, "UTF-8")
                    : config.getUpdateUrl(clientId, profileId, "0", testProfile);
            String company = companyId != null ? companyId : StringUtils.null2Empty(config.getCompanyID());
            url = base + "&pin=" + URLEncoder.encode(StringUtils.null2Empty(pin), "UTF-8")
                    + "&companyid=" + URLEncoder.encode(company, "UTF-8");
        } catch (IOException e) {
            // Any IOException while building the URL ends here, before busy is set, so a later
            // call can still start.
            return ProvisionStatus.STATUS_NOT_POSSIBLE;
        }
        Logger2.i(TAG, "provisioning profile ", profileId, " (", activationType, ")");
        // Set before the thread starts, inside the synchronized method, so no second call can slip
        // between the check and the start.
        busy = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                provision(url, startUp);
            }
        }, TAG).start();
        return ProvisionStatus.STATUS_PROVISION_IN_PROGRESS;
    }

    private void provision(String url, boolean startUp) {
        // Written fully qualified because the nested ProvisionStatus enum hides the
        // app.preferences.ProvisionStatus class of the same name; null means the files were
        // downloaded and unpacked.
        app.preferences.ProvisionStatus.Result failure = download(url);
        if (failure != null) {
            // Cleared before the broadcast so a listener that retries on PROVISION_COMPLETED is
            // not told STATUS_BUSY.
            synchronized (this) {
                busy = false;
            }
            Logger2.e(TAG, "provision failed: ", failure);
            broadcast(app.preferences.ProvisionStatus.OperationState.PROVISION_COMPLETED, failure, startUp);
            return;
        }
        // Only the download stage is announced here, with result NONE; this class sends no
        // PROVISION_COMPLETED on success.
        broadcast(app.preferences.ProvisionStatus.OperationState.DOWNLOADED_RESOURCES,
                app.preferences.ProvisionStatus.Result.NONE, startUp);
        // the install runs on ProfileDownloader's thread; busy lasts until it has ended
        ProfileDownloader.getInstance(context).processDownloadedData(false, false, true, startUp, null, true,
                new ProfileDownloader.DownloadCallback() {
                    @Override
                    public void onDownloadFail() {
                        installEnded();
                    }

                    @Override
                    public void onDownloadSucess() {
                        installEnded();
                    }
                });
    }

    /**
     * Runs from the ProfileDownloader callback on either outcome, freeing the manager for the next
     * doProvision.
     */
    private synchronized void installEnded() {
        busy = false;
    }

    /**
     * Deactivates the client (activation state 0). clearCredentials: also forget the account;
     * stopServices: stop connecting and scanning (as AppServices.suspend); nextIntent (may be
     * null): the screen to start next.
     */
    public void deactivate(boolean clearCredentials, boolean stopServices, android.content.Intent nextIntent) {
        Logger2.i(TAG, "deactivate, clearCredentials=", clearCredentials, " stopServices=", stopServices);
        AppSettings.getInstance(context).setActivatedState(0);
        if (clearCredentials) {
            app.connectivity.profile.CredentialStore store = app.connectivity.profile.CredentialStore.getInstance(context);
            store.setCredentials("", "", "", true);
            store.clearPassword();
        }
        if (stopServices) {
            try {
                // getConnectionManager throws ConnectionException when the SDK cannot serve, for
                // example before initialization; it is only logged, so the next screen still
                // starts.
                app.network.AppServices.getConnectionManager().onSuspendState();
            } catch (app.network.ConnectionException e) {
                Logger2.e(TAG, e.getMessage());
            }
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because the application context, not an Activity,
        // starts the screen.
        if (nextIntent != null)
            context.startActivity(nextIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Fetches and unpacks the profile into the update folder; null on success, else the failure. */
    private app.preferences.ProvisionStatus.Result download(String url) {
        try {
            ProfileDirectory dir = new ProfileDirectory(context.getDir(UPDATE_DIR, Context.MODE_PRIVATE).toString());
            // The folder is emptied and recreated so files from an earlier run cannot mix with the
            // new profile.
            dir.delete();
            dir.mkdirs();
        } catch (IOException e) {
            Logger2.e(TAG, e.getMessage());
            return app.preferences.ProvisionStatus.Result.SERVER_ERROR;
        }
        ResourceDownloader downloader = new ResourceDownloader(context, UPDATE_DIR);
        // A completed download that fails to unpack still counts as SERVER_ERROR.
        if (downloader.downloadToInternalMemory(url))
            return downloader.deCompressResource() ? null : app.preferences.ProvisionStatus.Result.SERVER_ERROR;
        // Failed downloads map by response code: -1 to NO_INTERNET_CONNECTION, 404 to
        // INVALID_PROFILEID, 403 to INVALID_PIN and 409 to INVALID_PROFILE_MODE; any other code,
        // such as 500, maps to SERVER_ERROR.
        switch (downloader.getResponseCode()) {
        case -1:
            return app.preferences.ProvisionStatus.Result.NO_INTERNET_CONNECTION;
        case 404:
            return app.preferences.ProvisionStatus.Result.INVALID_PROFILEID;
        case 403:
            return app.preferences.ProvisionStatus.Result.INVALID_PIN;
        case 409:
            return app.preferences.ProvisionStatus.Result.INVALID_PROFILE_MODE;
        default:
            return app.preferences.ProvisionStatus.Result.SERVER_ERROR;
        }
    }

    private static void broadcast(app.preferences.ProvisionStatus.OperationState state,
            app.preferences.ProvisionStatus.Result result, boolean startUp) {
        EventBus.getInstance().broadcast(new OMProvisionEvent(state, result, startUp));
    }
}
