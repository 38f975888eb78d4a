// Stand-in for Google Play services activity recognition (com.google.android.gms:play-services-location),
// which needs Google Play services on the device: same package, names and signatures as the parts
// the SDK uses. There is no recognizer here: requests are kept, and a result reaches the
// requester only when something sends its PendingIntent an intent carrying one.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.List;

public class ActivityRecognitionResult implements java.io.Serializable {
    static final String EXTRA = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";
    private final List<DetectedActivity> probableActivities;
    private final long time;
    private final long elapsedRealtimeMillis;

    public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time, long elapsedRealtimeMillis) {
        this.probableActivities = probableActivities;
        this.time = time;
        this.elapsedRealtimeMillis = elapsedRealtimeMillis;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.getSerializableExtra(EXTRA) instanceof ActivityRecognitionResult;
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA) : null;
    }

    /** The activity with the highest confidence (the first of equals). */
    public DetectedActivity getMostProbableActivity() {
        DetectedActivity best = null;
        for (DetectedActivity a : probableActivities)
            if (best == null || a.getConfidence() > best.getConfidence()) best = a;
        return best;
    }

    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }

    public long getTime() {
        return time;
    }

    public long getElapsedRealtimeMillis() {
        return elapsedRealtimeMillis;
    }

    @Override
    public String toString() {
        return "ActivityRecognitionResult [probableActivities=" + probableActivities.size() + ", timeMillis=" + time + "]";
    }
}
