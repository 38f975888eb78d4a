package speedtest;

import android.os.AsyncTask;

import app.util.Logger2;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A speed-test transfer run on its own thread, so the runner's probes and downloads run in
 * parallel. The result (a TaskCallback) is reported on the main thread; a cancelled task reports
 * nothing unless it says otherwise.
 */
abstract class NetworkTask<Params, Progress, Result extends TaskCallback> extends AsyncTask<Params, Progress, Result>
{
    private static final Executor executor = Executors.newCachedThreadPool();

    /**
     * Starts the task for its parameter; null when it cannot be started. Varargs, so that the
     * caller builds the parameter array with its real type.
     */
    @SuppressWarnings( "unchecked" )
    NetworkTask<Params, Progress, Result> executeOnExecutor( Params... params )
    {
        try
        {
            executeOnExecutor( executor, params );
            return this;
        }
        catch ( RuntimeException e )
        {
            Logger2.e( "OM.SMCSpeedTest", "task not started: ", e.getMessage() );
            return null;
        }
    }

    /** Closes the task's connection so that a blocked transfer ends. */
    abstract void doCleanUp();

    @Override
    protected void onPostExecute( Result result )
    {
        if ( result != null )
            result.report();
    }
}
