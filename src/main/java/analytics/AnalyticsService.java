/*
 * Runs one background handler thread that turns event-bus events into analytics work. initialize
 * stores the context and tracker and starts the thread, whose start creates the handler and then
 * subscribes one listener for each of twelve event classes. The listeners re-post their events
 * onto this thread's queue. onEvent then runs on that thread and routes each event to a
 * connection, profile, Themis or ACA handler, or applies the Google Analytics opt-out setting
 * itself. Because every event passes through one looper, events are handled one at a time in
 * posting order.
 */
package analytics;

import android.content.Context;

import app.analytics.handlers.AcaEventHandler;
import app.analytics.handlers.ConnectionEventHandler;
import app.analytics.handlers.ProfileEventHandler;
import app.analytics.handlers.ThemisEventHandler;

import app.connectivity.bus.EventBus;
import app.events.EventSubscriber;
import app.util.Logger2;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.sollevel.aca.OMAcaStateChangeEvent;
import com.sollevel.events.OMActivationEvent;
import com.sollevel.events.OMAppOptOutEvent;
import com.sollevel.events.OMClientIDReceivedEvent;
import com.sollevel.events.OMConnectionAnalyticsBaseEvent;
import com.sollevel.events.OMConnectionCaptchaEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMPreConnectEvent;
import com.sollevel.events.OMPreferredNetworksEvent;
import com.sollevel.events.OMProfileChangeEvent;
import com.sollevel.events.OMReplaceProfileEvent;
import com.sollevel.events.OMThemisFalsePositiveResponseEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.ThemisProbeEvent;
import com.sollevel.events.OMUpdateNetworkEvent;

/**
 * The name passed to super is also used as the log tag shared by all event threads.
 */
public class AnalyticsService extends ReceiverEventThread {
    private Context context;
    private AnalyticsTracker analyticsTracker;
    private static AnalyticsService instance = null;

    private AnalyticsService() {
        super("CoreTrackerService");
    }

    /**
     * Lazily creates the one instance on the first call; creating it does not start the thread,
     * which waits for initialize.
     */
    public static AnalyticsService getInstance() {
        if (instance == null) {
            instance = new AnalyticsService();
        }
        return instance;
    }

    /**
     * The fields are set before start so that handlers called from onEvent see this context and
     * tracker; until start has created the handler, postEvent returns false and the event is lost.
     */
    public void initialize(Context context, AnalyticsTracker analyticsTracker) {
        this.context = context;
        this.analyticsTracker = analyticsTracker;
        super.start();
    }

    @Override
    protected void onEvent(OMEvent msg) {
        // Null messages are also filtered by the base class before dispatch, so this guards direct
        // callers.
        if (null == msg)
            return;

        // An exception from any handler is logged here rather than thrown, so one failing event
        // does not end the looper thread and stop later events.
        try {
            // Branches are tried in order and the first match wins; an event that fits no test is
            // dropped without a log entry.
            if (msg instanceof OMConnectionAnalyticsBaseEvent || msg instanceof OMPreferredNetworksEvent) {
                ConnectionEventHandler.getInstance(context, analyticsTracker).handleEvent(msg);
            } else if (msg instanceof OMProfileChangeEvent) {
                ProfileEventHandler.getInstance(context, analyticsTracker).handleEvent(msg);
            } else if (msg instanceof OMAppOptOutEvent) {
                // Opt-out is applied directly on this thread rather than through a handler.
                setAppOptOut(((OMAppOptOutEvent) msg).getAppOptOut());
            } else if (msg instanceof OMClientIDReceivedEvent) {
                // Client ID events go to the same profile handler as profile changes.
                ProfileEventHandler.getInstance(context, analyticsTracker).handleEvent(msg);
            } else if (msg instanceof OMThemisFindAPResponseEvent || msg instanceof OMThemisFalsePositiveResponseEvent
                    || msg instanceof ThemisProbeEvent) {
                ThemisEventHandler.getInstance(context, analyticsTracker).handleEvent(msg);
            } else if (msg instanceof OMAcaStateChangeEvent) {
                // The ACA handler is the only one obtained without the context.
                AcaEventHandler.getInstance(analyticsTracker).handleEvent(msg);
            }
        } catch (Exception e) {
            Logger2.e(tag, "Failed to send Analytics Tracker data ", e.getMessage());
        }
    }

    @Override
    protected void registerReceivers() {
        // This runs from start after the handler exists, so each subscriber's postEvent finds a
        // handler; each event class gets its own subscriber instance.
        EventBus.getInstance().subscribe(OMActivationEvent.class, new ActivationSubscriber());
        EventBus.getInstance().subscribe(OMAppOptOutEvent.class, new AppOptOutSubscriber());
        EventBus.getInstance().subscribe(OMConnectionCaptchaEvent.class, new ConnectionCaptchaSubscriber());
        EventBus.getInstance().subscribe(OMPreConnectEvent.class, new PreConnectSubscriber());
        EventBus.getInstance().subscribe(OMPreferredNetworksEvent.class, new PreferredNetworksSubscriber());
        EventBus.getInstance().subscribe(OMUpdateNetworkEvent.class, new UpdateNetworkSubscriber());
        EventBus.getInstance().subscribe(OMReplaceProfileEvent.class, new ReplaceProfileSubscriber());
        EventBus.getInstance().subscribe(OMClientIDReceivedEvent.class, new ClientIdSubscriber());
        EventBus.getInstance().subscribe(OMAcaStateChangeEvent.class, new AcaStateChangeSubscriber());
        EventBus.getInstance().subscribe(OMThemisFindAPResponseEvent.class, new ThemisFindApSubscriber());
        EventBus.getInstance().subscribe(OMThemisFalsePositiveResponseEvent.class, new ThemisFalsePositiveSubscriber());
        EventBus.getInstance().subscribe(ThemisProbeEvent.class, new ThemisProbeSubscriber());
    }

    /**
     * Each forwarding subscriber hands its event to postEvent, which moves the processing from the
     * publishing thread onto this service's thread.
     */
    private class ActivationSubscriber extends EventSubscriber<OMActivationEvent> {
        @Override
        public void onEvent(OMActivationEvent event) {
            postEvent(event);
        }
    }

    private class AppOptOutSubscriber extends EventSubscriber<OMAppOptOutEvent> {
        @Override
        public void onEvent(OMAppOptOutEvent event) {
            postEvent(event);
        }
    }

    private class UpdateNetworkSubscriber extends EventSubscriber<OMUpdateNetworkEvent> {
        @Override
        public void onEvent(OMUpdateNetworkEvent event) {
            postEvent(event);
        }
    }

    private class ReplaceProfileSubscriber extends EventSubscriber<OMReplaceProfileEvent> {
        @Override
        public void onEvent(OMReplaceProfileEvent event) {
            postEvent(event);
        }
    }

    private class PreferredNetworksSubscriber extends EventSubscriber<OMPreferredNetworksEvent> {

        @Override
        public void onEvent(OMPreferredNetworksEvent event) {
            postEvent(event);
        }
    }

    private class ConnectionCaptchaSubscriber extends EventSubscriber<OMConnectionCaptchaEvent> {
        @Override
        public void onEvent(OMConnectionCaptchaEvent event) {
        }
    }


    private class PreConnectSubscriber extends EventSubscriber<OMPreConnectEvent> {
        @Override
        public void onEvent(OMPreConnectEvent event) {
            postEvent(event);
        }
    }

    private class ClientIdSubscriber extends EventSubscriber<OMClientIDReceivedEvent> {

        @Override
        public void onEvent(OMClientIDReceivedEvent event) {
            postEvent(event);
        }
    }

    private class AcaStateChangeSubscriber extends EventSubscriber<OMAcaStateChangeEvent> {
        @Override
        public void onEvent(OMAcaStateChangeEvent event) {
            postEvent(event);
        }
    }

    private class ThemisFindApSubscriber extends EventSubscriber<OMThemisFindAPResponseEvent> {
        @Override
        public void onEvent(OMThemisFindAPResponseEvent omThemisFindAPResponseEvent) {
            postEvent(omThemisFindAPResponseEvent);
        }
    }

    private class ThemisFalsePositiveSubscriber extends EventSubscriber<OMThemisFalsePositiveResponseEvent> {
        @Override
        public void onEvent(OMThemisFalsePositiveResponseEvent omThemisFalsePositiveResponseEvent) {
            postEvent(omThemisFalsePositiveResponseEvent);
        }
    }

    private class ThemisProbeSubscriber extends EventSubscriber<ThemisProbeEvent> {

        @Override
        public void onEvent(ThemisProbeEvent event) {
            postEvent(event);
        }
    }

    /*
        Set to TRUE to disable Google Analytics (GA)
        Set to FALSE to enable Google Analytics (GA)
     */
    protected void setAppOptOut(boolean bAppOptOut) {
        // Nothing changes when the stored setting already equals the request, so repeated opt-out
        // events cause no extra dispatch.
        Logger2.d(tag, "OptOut=", Boolean.toString(bAppOptOut));

        GoogleAnalytics gAInstance = GoogleAnalytics.getInstance(context);
        if (gAInstance.getAppOptOut() != bAppOptOut) {
            gAInstance.setAppOptOut(bAppOptOut);
            if (bAppOptOut) {
                // A negative local dispatch period stops automatic sending of queued hits while
                // the app is opted out.
                gAInstance.setLocalDispatchPeriod(-1);
            } else {
                // On opting back in, hits already queued are sent first, and then automatic
                // sending resumes every 60 seconds.
                gAInstance.dispatchLocalHits();
                gAInstance.setLocalDispatchPeriod(60);
            }
        }
    }
}
