/*
 * Tracks whether the device is moving in a static flag that isMoving reads. startDetection
 * subscribes once to OMActivityUpdateEvent and starts the OS plug-in's activity detection, and
 * each update then sets the flag from the activity's type and confidence. stopDetection
 * unsubscribes, clears the flag and stops detection. Each of the two calls does nothing when
 * detection is already in the requested state.
 */
package app.util;

import android.content.Context;

import app.connectivity.bus.EventBus;
import app.core.util.DetectedActivity2;
import app.events.EventSubscriber;

import com.sollevel.events.OMActivityUpdateEvent;

/**
 * Tells auto-connect whether the device is moving, from the activity updates (OMActivityUpdateEvent)
 * received while detection is on.
 */
public class MotionDetector {

    private static final String TAG = "OM.MotionDetector";
    /** Activity types of Play services' DetectedActivity that mean moving, and the confidence needed. */
    private static final int IN_VEHICLE = 0;
    private static final int ON_BICYCLE = 1;
    private static final int ON_FOOT = 2;
    private static final int WALKING = 7;
    private static final int RUNNING = 8;
    private static final int MIN_CONFIDENCE = 50;

    private static EventSubscriber<OMActivityUpdateEvent> subscriber;
    /**
     * The flag is written in the event callback and read by isMoving without the class lock, so
     * volatile makes each new value visible to readers.
     */
    private static volatile boolean moving = false;

    public static boolean isMoving() {
        return moving;
    }

    public static synchronized void startDetection(Context context) {
        if (subscriber != null)
            return;
        subscriber = new EventSubscriber<OMActivityUpdateEvent>() {
            @Override
            public void onEvent(OMActivityUpdateEvent event) {
                DetectedActivity2 activity = event.getDetectedActivity();
                // Each update replaces the flag outright. A null activity, a non-moving type or a
                // confidence below 50 gives false, so WALKING reported at 49 reads as not moving.
                moving = activity != null && isMovingType(activity.getType())
                        && activity.getConfidence() >= MIN_CONFIDENCE;
                Logger2.d(TAG, "moving=", moving);
            }
        };
        EventBus.getInstance().subscribe(OMActivityUpdateEvent.class, subscriber);
        com.sollevel.osplugin.activity.ActivityDetection.getInstance(context).startDetection();
    }

    public static synchronized void stopDetection(Context context) {
        if (subscriber == null)
            return;
        EventBus.getInstance().unsubscribe(subscriber);
        // Clearing the field lets a later startDetection subscribe again. moving is reset because
        // this subscriber receives no further updates.
        subscriber = null;
        moving = false;
        com.sollevel.osplugin.activity.ActivityDetection.getInstance(context).stopDetection();
    }

    private static boolean isMovingType(int type) {
        return type == IN_VEHICLE || type == ON_BICYCLE || type == ON_FOOT || type == WALKING || type == RUNNING;
    }
}
