package app.events;

/** The network in use changed. */
public class NetworkChangeEvent extends DispatchableEvent {
}
