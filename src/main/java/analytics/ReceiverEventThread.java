/*
 * Starting this thread also calls registerReceivers once the handler thread and its handler exist.
 */
package analytics;

public abstract class ReceiverEventThread extends EventHandlerThread {

    public ReceiverEventThread(String name) {
        super(name);
    }

    public void start() {
        super.start();
        registerReceivers();
    }

    protected abstract void registerReceivers();
}
