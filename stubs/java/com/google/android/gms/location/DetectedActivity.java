// Stand-in for Google Play services activity recognition (com.google.android.gms:play-services-location),
// which needs Google Play services on the device: same package, names and signatures as the parts
// the SDK uses. There is no recognizer here: requests are kept, and a result reaches the
// requester only when something sends its PendingIntent an intent carrying one.
package com.google.android.gms.location;

public class DetectedActivity implements java.io.Serializable {
    private final int type;
    private final int confidence;

    public DetectedActivity(int type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    public int getType() {
        return type;
    }

    public int getConfidence() {
        return confidence;
    }
}
