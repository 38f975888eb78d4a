package app.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Synchronous listener bus: dispatchEvent hands the event, on the caller's thread, to every
 * attached listener whose event class it is an instance of.
 */
public class EventBus2 {
    private static EventBus2 instance;
    private final List<EventListener<?>> listeners = new CopyOnWriteArrayList<>();

    public static synchronized EventBus2 getInstance() {
        if (instance == null) instance = new EventBus2();
        return instance;
    }

    public void attachListener(EventListener<?> listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    /** Detaching null or a listener that is not attached does nothing. */
    public void detachListener(EventListener<?> listener) {
        if (listener != null) listeners.remove(listener);
    }

    /** The code is the sender's tag for the event; delivery goes by the event's class alone. */
    public void dispatchEvent(DispatchableEvent event, int code) {
        if (event == null) return;
        for (EventListener<?> listener : listeners) listener.deliver(event);
    }
}
