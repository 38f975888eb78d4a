package analytics;

import com.google.android.gms.analytics.ExceptionParser;

/** Describes a crash for its exception hit: thread, exception, message and the frame it came from. */
public class TrackerExceptionParser implements ExceptionParser {
	@Override
	public String getDescription(String threadName, Throwable t) {
		StackTraceElement[] trace = t.getStackTrace();
		return String.format("%s: %s: %s%s", threadName, t.getClass().getName(), t.getMessage(),
				trace.length > 0 ? " at " + trace[0] : "");
	}
}
