package app.events;

import app.connectivity.bus.EventBus;

import com.sollevel.events.OMProvisionEvent;

/**
 * Hands the OMProvisionEvents of the EventBus to one registered callback, until unregister.
 */
public class EventRegistry {
    /** Receives provisioning results. */
    public interface Callback {
        void onProvisionCallback(OMProvisionEvent event);
    }

    private EventSubscriber<OMProvisionEvent> subscriber;

    /** Replaces any callback registered before. */
    public synchronized void register(final Callback callback) {
        unregister();
        subscriber = new EventSubscriber<OMProvisionEvent>() {
            @Override
            public void onEvent(OMProvisionEvent event) {
                callback.onProvisionCallback(event);
            }
        };
        EventBus.getInstance().subscribe(OMProvisionEvent.class, subscriber);
    }

    public synchronized void unregister() {
        if (subscriber != null) {
            EventBus.getInstance().unsubscribe(subscriber);
            subscriber = null;
        }
    }
}
