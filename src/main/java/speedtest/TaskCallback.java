package speedtest;

/**
 * The result of a finished network task: the call that reports it to the task's listener. It is
 * run on the main thread, so the runner's completion handlers never run at the same time.
 */
interface TaskCallback
{
    void report();
}
