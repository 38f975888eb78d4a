/*
 * Keeps one UploadManager per application context and has its SqmUploader send the queued records.
 * getInstance builds a new manager whenever the passed context's application context differs from
 * the stored one. initialize subscribes to OMConnectivityEvent on the EventBus at most once per
 * instance; after that, each CONNECTED or ONLINE event calls startUpload. Every initialize call
 * also starts an upload right away.
 */
package app.sqm.upload;

import android.content.Context;

import app.connectivity.bus.EventBus;
import app.connectivity.model.ConnectionState;
import app.events.EventSubscriber;
import app.util.Logger2;

import com.sollevel.events.OMConnectivityEvent;

/**
 * Sends the queued SQM connection records: once when started, and again each time a network comes
 * up (records written while offline wait in their queue folder).
 */
public class UploadManager
{
    private static final String TAG = "OM.UploadManager";
    private static UploadManager instance;
    private final Context context;
    private final SqmUploader uploader;
    private boolean initialized;

    public static synchronized UploadManager getInstance(Context context)
    {
        // The application contexts are compared by identity, so a call with any Activity of the
        // same app reuses the instance.
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new UploadManager(context.getApplicationContext());
        return instance;
    }

    private UploadManager(Context context)
    {
        this.context = context;
        uploader = new SqmUploader(context);
    }

    public synchronized void initialize()
    {
        if (!initialized)
        {
            // The flag is set before subscribing, so a repeated call never adds a second
            // subscriber, while the upload below still runs on every call.
            initialized = true;
            Logger2.i(TAG, "initialize");
            EventBus.getInstance().subscribe(OMConnectivityEvent.class, new EventSubscriber<OMConnectivityEvent>()
            {
                @Override
                public void onEvent(OMConnectivityEvent event)
                {
                    if (event.getConnectionState() == ConnectionState.CONNECTED || event.getConnectionState() == ConnectionState.ONLINE)
                        startUpload();
                }
            });
        }
        startUpload();
    }

    public void startUpload()
    {
        uploader.startUpload();
    }
}
