package com.sollevel.conn.util;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Runs the job NetworkRequestBlockedState schedules while the device dozes: once the system lets
 * the job run (a network is available again) it sends the local "smc.intent.action.DEFERREDJOB"
 * broadcast, on which the blocked connection is retried.
 */
public class DeferredJobService extends JobService {
    public static final String ACTION_DEFERRED_JOB = "smc.intent.action.DEFERREDJOB";

    @Override
    public boolean onStartJob(JobParameters params) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_DEFERRED_JOB));
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
