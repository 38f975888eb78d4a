package app.events;

/** An event sent through EventBus2. */
public class DispatchableEvent {
}
