package app.core.util;

/** A detected user activity (Play services DetectedActivity type) and its confidence (0-100). */
public class DetectedActivity2 {
    private final int type;
    private final int confidence;

    public DetectedActivity2(int type, int confidence) {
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
