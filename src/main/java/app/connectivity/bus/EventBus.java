package app.connectivity.bus;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import app.events.EventSubscriber;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's in-process event bus. Subscribers register for an event class; a broadcast event
 * reaches every subscriber of its class. {@link #broadcast} delivers on the bus's own handler
 * thread, {@link #broadcastOnMainThread} on the main looper. A subscriber removed with
 * {@link #unsubscribe} gets no further events, including ones already queued.
 */
public class EventBus {
    private static EventBus instance;

    private final Map<Class<?>, List<EventSubscriber<?>>> subscribers = new ConcurrentHashMap<>();
    private final Handler busHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private EventBus() {
        HandlerThread thread = new HandlerThread("OM.EventBus");
        thread.start();
        busHandler = new Handler(thread.getLooper());
    }

    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public <T> void subscribe(Class<T> eventClass, EventSubscriber<? super T> subscriber) {
        if (eventClass == null || subscriber == null) return;
        List<EventSubscriber<?>> list = subscribers.get(eventClass);
        if (list == null) {
            subscribers.putIfAbsent(eventClass, new CopyOnWriteArrayList<EventSubscriber<?>>());
            list = subscribers.get(eventClass);
        }
        if (!list.contains(subscriber)) list.add(subscriber);
    }

    /** Removes the subscriber from every event class it was subscribed to. */
    public void unsubscribe(EventSubscriber<?> subscriber) {
        if (subscriber == null) return;
        for (List<EventSubscriber<?>> list : subscribers.values()) {
            list.remove(subscriber);
        }
    }

    public void broadcast(Object event) {
        post(busHandler, event);
    }

    public void broadcastOnMainThread(Object event) {
        post(mainHandler, event);
    }

    private void post(Handler handler, final Object event) {
        if (event == null) return;
        final List<EventSubscriber<?>> list = subscribers.get(event.getClass());
        if (list == null) return;
        for (final EventSubscriber<?> subscriber : list) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Skipped if unsubscribed after the event was queued.
                    if (list.contains(subscriber)) deliver(subscriber, event);
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    private static void deliver(EventSubscriber<?> subscriber, Object event) {
        ((EventSubscriber<Object>) subscriber).onEvent(event);
    }
}
