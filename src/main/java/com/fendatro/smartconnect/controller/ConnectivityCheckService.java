/*
 * A JobScheduler job that SmcController schedules on SDK 24 and above: each start stores its
 * parameters, broadcasts an OMConnectivityCheckEvent on the EventBus and reports the job finished
 * straight away, with no reschedule requested.
 */
package com.fendatro.smartconnect.controller;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.connectivity.bus.EventBus;
import app.util.Logger2;

import com.sollevel.events.OMConnectivityCheckEvent;

public class ConnectivityCheckService extends JobService {

	JobParameters			jobParameters;
	private static String	logTag	= "ConnectivityCheckService";

	public ConnectivityCheckService() {

	}

	private void runConnectivityCheck() {
		EventBus.getInstance().broadcast(new OMConnectivityCheckEvent());
		jobFinished();
	}

	public void jobFinished() {
		Logger2.i(logTag, "jobFinished...");
		// false tells JobScheduler this run completed; the periodic schedule continues as normal.
		jobFinished(jobParameters, false);
	}

	@Override
	public boolean onStartJob(JobParameters param) {
		Logger2.i(logTag, "onStartJob...");
		// Must be stored before the next call, which ends by passing these parameters to
		// jobFinished.
		this.jobParameters = param;
		runConnectivityCheck();
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters param) {
		return true;
	}
}
