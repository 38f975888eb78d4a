package app.core.util;

/** Runs a job once on its own (named) background thread. */
public class BackgroundTask extends Thread {
    public BackgroundTask(Runnable job) {
        super(job);
    }

    public BackgroundTask(Runnable job, String name) {
        super(job, name);
    }
}
