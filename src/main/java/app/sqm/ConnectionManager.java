/*
 * Bridges the event bus to one ConnectionRecorder. After initReceiver every connection result is
 * passed on, while progress events are filtered down to disconnects; uninitReceiver removes both
 * listeners. The singleton builds its recorder from the first context given and ignores later
 * contexts.
 */
package app.sqm;

import android.content.Context;

import app.connectivity.bus.EventBus;
import app.core.model.ConnectionStatus;
import app.events.EventSubscriber;
import app.sqm.upload.ConnectionRecorder;

import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMConnectionResultEvent;

/** The SQM receiver: while registered, connection results and disconnects become SQM records. */
public class ConnectionManager
{
    private static ConnectionManager instance;
    private final ConnectionRecorder recorder;

    private final EventSubscriber<OMConnectionResultEvent> resultSubscriber = new EventSubscriber<OMConnectionResultEvent>()
    {
        @Override
        public void onEvent(OMConnectionResultEvent event)
        {
            // Every result event, connected or failed, goes on; the recorder itself skips
            // non-Wi-Fi networks.
            recorder.onConnectionResult(event);
        }
    };

    private final EventSubscriber<OMConnectionProgressEvent> progressSubscriber = new EventSubscriber<OMConnectionProgressEvent>()
    {
        @Override
        public void onEvent(OMConnectionProgressEvent event)
        {
            // Only DISCONNECTED progress reaches the recorder; every other status is dropped.
            if (event.getStatus() == ConnectionStatus.DISCONNECTED)
                recorder.onDisconnected(event);
        }
    };

    public static synchronized ConnectionManager getInstance(Context context)
    {
        if (instance == null)
            instance = new ConnectionManager(context);
        return instance;
    }

    private ConnectionManager(Context context)
    {
        recorder = new ConnectionRecorder(context);
    }

    /**
     * Pair with uninitReceiver; the listeners are fields so the same instances can later be
     * unsubscribed.
     */
    public void initReceiver()
    {
        EventBus.getInstance().subscribe(OMConnectionResultEvent.class, resultSubscriber);
        EventBus.getInstance().subscribe(OMConnectionProgressEvent.class, progressSubscriber);
    }

    public void uninitReceiver()
    {
        EventBus.getInstance().unsubscribe(resultSubscriber);
        EventBus.getInstance().unsubscribe(progressSubscriber);
    }
}
