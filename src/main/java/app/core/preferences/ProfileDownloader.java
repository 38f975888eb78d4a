package app.core.preferences;

import android.content.Context;
import android.os.Handler;

import app.connectivity.bus.EventBus;
import app.connectivity.profile.ConfigManager;
import app.preferences.ProvisionStatus;
import app.util.Logger2;

import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMReplaceProfileEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Installs a downloaded profile: the files a download left in the private Profile_update folder
 * are copied into the installed profile's folder, the configuration is reloaded, and the
 * provision is announced (OMProvisionEvent PROVISION_COMPLETED) after the caller's callback.
 * One install runs at a time, on a background thread.
 */
public class ProfileDownloader {
    private static final String TAG = "OM.ProfileDownloader";
    /** Handler message of the activation: post-activation progress. */
    private static final int MSG_PROGRESS = 3;
    private static final String DESCRIPTOR = "Profile.xml";
    private static ProfileDownloader instance;
    private final Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Future<?> pending;

    public interface DownloadCallback {
        void onDownloadFail();

        void onDownloadSucess();
    }

    private ProfileDownloader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ProfileDownloader getInstance(Context context) {
        if (instance == null)
            instance = new ProfileDownloader(context);
        return instance;
    }

    /** Cancels an install that has not started yet. */
    public synchronized void abortDownloadIfInProgress() {
        if (pending != null && !pending.isDone()) {
            Logger2.i(TAG, "aborting the pending profile install");
            pending.cancel(false);
        }
    }

    /**
     * directory/policy/profile: which resources the download held (a profile needs its
     * descriptor); startUp is handed on in the provision events; update: the download came from the
     * update service rather than an activation (only logged). handler (may be null) receives the
     * progress message; callback (may be null) the outcome.
     */
    public synchronized void processDownloadedData(final boolean directory, final boolean policy,
            final boolean profile, final boolean startUp, final Handler handler, final boolean update,
            final DownloadCallback callback) {
        pending = executor.submit(new Runnable() {
            @Override
            public void run() {
                Logger2.i(TAG, "installing downloaded profile: directory=", directory, " policy=", policy,
                        " profile=", profile, " update=", update);
                if (handler != null)
                    handler.sendEmptyMessage(MSG_PROGRESS);
                ProvisionStatus.Result result = install(profile);
                // the caller (an activation) stores its outcome first, so the provision's
                // listeners see the activated state
                if (callback != null) {
                    if (result == ProvisionStatus.Result.SUCCESS)
                        callback.onDownloadSucess();
                    else
                        callback.onDownloadFail();
                }
                EventBus.getInstance().broadcast(new OMProvisionEvent(
                        ProvisionStatus.OperationState.PROVISION_COMPLETED, result, startUp));
            }
        });
    }

    private ProvisionStatus.Result install(boolean profile) {
        File source = context.getDir("Profile_update", Context.MODE_PRIVATE);
        if (profile && !new File(source, DESCRIPTOR).isFile()) {
            Logger2.e(TAG, "downloaded profile has no ", DESCRIPTOR);
            return ProvisionStatus.Result.SERVER_ERROR;
        }
        ConfigManager config = ConfigManager.getInstance(context);
        File target = config.getLocationDir(ConfigManager.ConfigLocation.AppProfile);
        try {
            if (!target.isDirectory() && !target.mkdirs())
                throw new IOException("cannot create " + target);
            File[] files = source.listFiles();
            if (files != null) {
                // the descriptor last: its presence marks a complete install
                for (File file : files)
                    if (!file.getName().equals(DESCRIPTOR))
                        copyTree(file, new File(target, file.getName()));
                File descriptor = new File(source, DESCRIPTOR);
                if (descriptor.isFile())
                    copyTree(descriptor, new File(target, DESCRIPTOR));
            }
        } catch (IOException e) {
            Logger2.e(TAG, "profile install failed: ", e.getMessage());
            return ProvisionStatus.Result.SERVER_ERROR;
        }
        config.reloadProfile();
        EventBus.getInstance().broadcast(new OMReplaceProfileEvent());
        return ProvisionStatus.Result.SUCCESS;
    }

    private static void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            if (!to.isDirectory() && !to.mkdirs())
                throw new IOException("cannot create " + to);
            File[] children = from.listFiles();
            if (children != null)
                for (File child : children)
                    copyTree(child, new File(to, child.getName()));
            return;
        }
        InputStream in = new FileInputStream(from);
        OutputStream out = null;
        try {
            out = new FileOutputStream(to);
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;)
                out.write(buf, 0, n);
        } finally {
            in.close();
            if (out != null)
                out.close();
        }
    }
}
