package app.util;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs posted events one after another on its own thread, in the order they were posted.
 * Subclasses handle them in onEvent.
 */
public abstract class AsyncEventRunner {

    /** An event for the runner; the name is used in the log. */
    public static class AsyncEvent {
        private final String name;

        public AsyncEvent(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private final String name;
    private final LinkedBlockingQueue<AsyncEvent> queue = new LinkedBlockingQueue<AsyncEvent>();
    private Thread thread;
    private boolean eventLogging = true;

    protected AsyncEventRunner(String name) {
        this.name = name;
    }

    /** Starts the runner's thread; later calls do nothing. */
    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    AsyncEvent event;
                    try {
                        event = queue.take();
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (eventLogging) {
                        Logger2.d(name, "event ", event.getName());
                    }
                    try {
                        onEvent(event);
                    } catch (RuntimeException e) {
                        Logger2.e(name, "event ", event.getName(), " failed: ", e.toString());
                    }
                }
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    public void setEventLoggingEnabled(boolean enabled) {
        eventLogging = enabled;
    }

    public void postEvent(AsyncEvent event) {
        queue.add(event);
    }

    protected abstract void onEvent(AsyncEvent event);
}
