/*
 * Carries one detected activity, a list of other probable activities and two long times, a
 * detection time and an elapsed real-time value, each returned exactly as passed in. The list is
 * held by reference, so changes the sender makes to it afterwards show through
 * getProbableActivities.
 */
package com.sollevel.events;

import app.core.util.DetectedActivity2;

import java.util.List;

public class OMActivityUpdateEvent extends OMEvent {

    private DetectedActivity2 detectedActivity;
    private List<DetectedActivity2> probableActivities;
    private long detectionTime;
    private long elapsedRealTimeMillis;

    public OMActivityUpdateEvent(DetectedActivity2 activity, List<DetectedActivity2> otherActivities, long detectionTime, long elapsedRealTimeMillis) {
        this.detectedActivity = activity;
        this.probableActivities = otherActivities;
        this.detectionTime = detectionTime;
        this.elapsedRealTimeMillis = elapsedRealTimeMillis;
    }

    public DetectedActivity2 getDetectedActivity() {return detectedActivity;}
    public long getDetectionTime() { return detectionTime; }
    public long getElapsedRealTimeMillis() { return elapsedRealTimeMillis; }
    public List<DetectedActivity2> getProbableActivities() {return probableActivities; }

}
