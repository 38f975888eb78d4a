// Stand-in for Google Play services activity recognition (com.google.android.gms:play-services-location),
// which needs Google Play services on the device: same package, names and signatures as the parts
// the SDK uses. There is no recognizer here: requests are kept, and a result reaches the
// requester only when something sends its PendingIntent an intent carrying one.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class ActivityRecognition {
    public static final Api API = new Api("ActivityRecognition.API");
    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();

    public static class ActivityRecognitionApi {
        /** Requested update interval (ms) per PendingIntent. */
        private final Map<PendingIntent, Long> requests = new HashMap<>();

        public synchronized void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
            if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
            requests.put(callbackIntent, detectionIntervalMillis);
        }

        public synchronized void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            requests.remove(callbackIntent);
        }
    }
}
