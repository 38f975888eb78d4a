/*
 * Wraps one Google Analytics Tracker that callers use to send screen-view hits carrying custom
 * dimensions and event hits. The constructor picks the tracking ID, installs a crash reporter and
 * optionally turns on automatic activity tracking. After that, each send method builds and sends
 * one hit. The tracker and context are static, so constructing another instance replaces them for
 * every instance.
 */
package analytics;

import android.content.Context;

import app.connectivity.util.Branding;
import app.util.Logger2;

import com.google.android.gms.analytics.ExceptionReporter;
import com.pridevo.unifi.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

public class AnalyticsTracker {
	private static String tag = "OM.ClientTracker";
	private static Tracker tracker = null;
	protected static Context appContext;

	public AnalyticsTracker(Context context, boolean bEnableAutoActivityReports) {
		appContext = context;
		GoogleAnalytics gaInstance = GoogleAnalytics.getInstance(context);

		// set Google tracking ID
		if (!Branding.isBranded(context)) {
			tracker = gaInstance.newTracker(appContext.getResources().getString(R.string.ga_trackingId));
		} else {
			tracker = gaInstance.newTracker(appContext.getResources().getString(R.string.sdk_trackerId));
		}

		installExceptionReporter();

		if (bEnableAutoActivityReports) {
			tracker.enableAutoActivityTracking(true);
		}
	}

	private void installExceptionReporter() {
		try {
			// Wraps the current default handler so that uncaught exceptions are reported to the
			// tracker and then passed on; setup errors are only logged.
			ExceptionReporter exceptionReporter = new ExceptionReporter(tracker, Thread.getDefaultUncaughtExceptionHandler(), appContext);
			exceptionReporter.setExceptionParser(new TrackerExceptionParser());
			Thread.setDefaultUncaughtExceptionHandler(exceptionReporter);
		} catch (Exception e) {
			Logger2.e(tag, e.getMessage());
		}
	}

	public void sendCustomDimension(int customDimIndex, String customDim) {
		tracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(customDimIndex, customDim).build());
	}

	/**
	 * Sends an event hit with one custom dimension; setValue takes the Long unboxed, so a null
	 * value throws a NullPointerException.
	 */
	public void sendCustomDimensionWithEvent(int customDimIndex, String customDim, String category, String action, String label, Long value) {
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value)
						.setCustomDimension(customDimIndex, customDim).build());
	}

	/**
	 * The same unboxing applies here, so value must not be null.
	 */
	public void sendEvent(String category, String action, String label, Long value) {
		tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
	}

	/**
	 * Each map key is used as a custom dimension index on the hit. An IllegalStateException is logged,
	 * and that hit is not sent.
	 */
	public void sendCustomDimension(Map<Integer, String> customDimMap) {
		try {
			HitBuilders.HitBuilder<HitBuilders.ScreenViewBuilder> builder = new HitBuilders.ScreenViewBuilder();
			// An empty map still sends a screen view with no dimensions.
			for (Map.Entry<Integer, String> e : customDimMap.entrySet()) {
				builder.setCustomDimension(e.getKey(), e.getValue());
			}
			tracker.send(builder.build());
		} catch (IllegalStateException e) {
			Logger2.e(tag, e.getMessage());
		}
	}
}
