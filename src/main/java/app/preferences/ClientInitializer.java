package app.preferences;

import android.content.Context;

import app.alert.AlertManager;
import app.connectivity.profile.AppSettings;
import app.connectivity.profile.ConfigManager;
import app.connectivity.profile.IpassNwListCache;
import app.events.EventRegistry;
import app.policy.AuthServiceRegistry;
import app.sqm.ConnectionManager;
import app.sqm.RecordManager;
import app.sqm.upload.UploadManager;
import app.core.usage.UsageDatabase;
import app.connectivity.util.Branding;
import app.util.LogInitializer;
import app.util.LogWriter;
import app.util.Logger2;
import app.util.StringUtils;

import com.sollevel.aca.AcaMigrationManager;
import com.sollevel.auth.IseelAccessHelper;
import com.sollevel.auth.fhis.data.FhisDatabase;
import com.sollevel.demeter.UsageManager;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.jsonlog.JsonLogger;
import com.sollevel.jsonlog.LogUploader;

/**
 * Initializes client components once provisioning has completed successfully.
 */
public class ClientInitializer extends ProvisionListener {

    private Context context;
    private AlertManager handler;
    /**
     * Set once the one-time setup in activate has run; later successful provisions repeat only the
     * policies and the SQM steps.
     */
    boolean initialized = false;
    private String logTag = "OM.ClientInitializer";
    private static ClientInitializer instance;
    private AuthServiceRegistry sdkManager;
    private EventRegistry eventRegistry = new EventRegistry();
    private RecordManager recordManager;

    /**
     * Registers with its own event registry. The handler given on first creation is kept for the
     * life of the instance.
     */
    private ClientInitializer(Context context, AlertManager handler) {
        this.context = context;
        this.eventRegistry.register(this);
        this.handler = handler;
        this.sdkManager = AuthServiceRegistry.getInstance();
        this.sdkManager.setContext(context);
        new JsonLogger(this.context);
        LogUploader.getInstance(this.context);
        // the iSEEL check, before the provision that reads its profile values
        IseelAccessHelper.getInstance(this.context).initialize(this.context);
    }

    public static ClientInitializer getInstance(Context context, AlertManager handler) {
        if (instance == null)
            instance = new ClientInitializer(context, handler);

        return instance;
    }

    /**
     * Throws until the two-argument getInstance has created the instance.
     */
    public static ClientInitializer getInstance() throws Exception {
        if (instance == null) {
            throw new Exception("ClientInitializer is not initialized");
        }
        return instance;
    }

    /**
     * Runs the one-time initialization, fetches the FHIS list and, when the app is activated, starts
     * SQM reporting.
     */
    private void activate() {

        // Read on every call, outside the one-time block, so the SQM steps follow the current
        // activation state; only state 2 starts them.
        boolean sendSQM = (AppSettings.getInstance(context).getAppActivatedState() == 2);
        if (false == initialized) {
            Logger2.i(logTag, "activate");

            if (null == recordManager)
                recordManager = new RecordManager(context);

            // Called to create each singleton (AcaMigrationManager also takes the handler); the
            // returned instances are not kept.
            ConnectionManager.getInstance(context);
            UsageDatabase.getInstance(context);
            AcaMigrationManager.getInstance(context).setCallback(handler);
            IpassNwListCache.getInstance(context).initialize();
            AuthorizationManager.getInstance(context, handler);
            // Initialize the Demeter
            UsageManager um = UsageManager.getInstance(context);
            um.initialize(false);

            initialized = true;
        }
        // the policies of the profile just provisioned
        AuthServiceRegistry.getInstance().initialize(context, handler);
        // the FHIS list of the profile's SQM service serves FHIS logins, with or without an account
        FhisDatabase.getInstance(context).update();
        Logger2.i(logTag, String.format("sendSQM=%s", sendSQM));
        Logger2.i(logTag, "SDK version:", Branding.getSDKVersion());
        if (sendSQM) {
            // Log setup is skipped when the pre-suspension state is 2; the receiver, upload and
            // client record steps still run.
            if (AppSettings.getInstance(context).getPreSuspensionState() != 2) {
                LogInitializer.init(context);
            }
            ConnectionManager.getInstance(context).initReceiver();
            UploadManager.getInstance(context).initialize();
            if (null != recordManager)
                recordManager.sendClientRecord();
        }
    }

    @Override
    public void onProvisionCallback(OMProvisionEvent event) {

        // Only a completed, successful provision calls activate. The log-file entry is skipped for
        // startup events.
        boolean isSuccess = isProvisionSuccessful(event.getOperationState(), event.getResult());
        if (isSuccess) {
            // Log provision completed message to log file
            if (!event.isStartUp()) {
                String profileId = StringUtils.null2Empty(ConfigManager.getInstance(context).getProfileID());
                String profileVersion = StringUtils.null2Empty(ConfigManager.getInstance(context).getProfileVersion());
                LogWriter.log(logTag, "Provision Completed. ProfileId :  ", profileId, " Profile Version : ",
                        profileVersion);
            }
            activate();
        }
        super.onProvisionCallback(event);
    }

    public void onResumeState() {
        ConnectionManager cm = ConnectionManager.getInstance(context);
        cm.initReceiver();
    }

    public void onSuspendState() {
        ConnectionManager cm = ConnectionManager.getInstance(context);
        cm.uninitReceiver();
    }

}
