package app.events;

/**
 * Receives the events of one class from EventBus2 while it is attached.
 *
 * @param <T> the event class given to the constructor
 */
public abstract class EventListener<T> {
    private final Class<T> eventClass;

    public EventListener(Class<T> eventClass) {
        this.eventClass = eventClass;
    }

    public abstract void onEvent(T event);

    /** Hands the event on when it is of this listener's class. */
    void deliver(Object event) {
        if (eventClass.isInstance(event)) onEvent(eventClass.cast(event));
    }
}
