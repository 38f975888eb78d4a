package app.events;

/**
 * Receives the events of one type from the EventBus it is subscribed on.
 *
 * @param <T> the event class given to {@code EventBus.subscribe}
 */
public abstract class EventSubscriber<T> {
    public abstract void onEvent(T event);
}
