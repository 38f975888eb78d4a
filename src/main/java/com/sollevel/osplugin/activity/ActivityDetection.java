/*
 * Runs Google Play Services activity recognition and republishes each result on the app's
 * EventBus. The process-wide ActivityDetection instance builds a GoogleApiClient in
 * startDetection. Once the asynchronous connect completes, onConnected requests periodic updates,
 * delivered through a PendingIntent to ActivityDetectionService, which converts each result into
 * an OMActivityUpdateEvent. stopDetection removes the updates using the same PendingIntent and
 * disconnects, and the started flag keeps start and stop paired.
 */
package com.sollevel.osplugin.activity;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.pridevo.unifi.R;
import app.core.util.DetectedActivity2;
import app.util.Logger2;
import app.connectivity.bus.EventBus;
import app.connectivity.profile.AppSettings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.sollevel.events.OMActivityUpdateEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to start Google Play Activity Detection Service. 
 */
public class ActivityDetection implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Static and null until the first startDetection; each start replaces it with a new client.
     */
    private static GoogleApiClient googleApiClient;
    private final Context context;
    /**
     * The resource value is in seconds, so for example 30 becomes 30000 ms.
     */
    private final int detectionIntervalMillis;
    private boolean started;
    private static ActivityDetection instance;
    /**
     * Set in onConnected and reused by stopDetection, because removing updates needs the same
     * PendingIntent that requested them.
     */
    private PendingIntent pendingIntent;

    private ActivityDetection(Context context)
    {
        this.context = context;
        this.detectionIntervalMillis = (context.getResources().getInteger(R.integer.activity_detection_interval)) * 1000;
    }

    /**
     * Check if GoogleApiService is connected or not
     * @return phone connected/disconnected Google API status
     */
    private boolean isConnected()
    {
        // Any exception from the client is logged and reported as not connected. That includes the
        // NullPointerException thrown before startDetection has built one.
        boolean connected = false;
        try
        {
            connected = googleApiClient.isConnected();
        }
        catch (Exception e)
        {
            Logger2.e("OM.ActivityDetection", e.getMessage());
        }

        return connected;
    }

    /**
     * The context passed on the first call is kept for the life of the instance; later contexts
     * are ignored.
     */
    public static ActivityDetection getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ActivityDetection(context);
        }
        return instance;
    }

    @Override
    public void onConnected(Bundle connextionHint)
    {
        // The connection should be established at this point
        Logger2.i("OM.ActivityDetection", "Connected!!");
        try
        {
            if (isConnected())
            {
                Intent intent = new Intent(context, ActivityDetectionService.class);
                // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on every
                // connect, updating it rather than creating a second one.
                pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // request for detection
                ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(googleApiClient, detectionIntervalMillis, pendingIntent);
            }
        }
        catch (Exception e)
        {
            Logger2.e("OM.ActivityDetection", e.getMessage());
        }
    }


    @Override
    public void onConnectionSuspended(int cause)
    {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
    }

    /* start detection */
    public synchronized boolean startDetection()
    {
        // Runs only while not started and when the app's activated state equals 2; otherwise it
        // returns false and builds no client.
        boolean ret = false;
        // only start the receive if app is activated
        if (!started && AppSettings.getInstance(context).getAppActivatedState() == 2)
        {
            try
            {
                googleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(ActivityRecognition.API).build();
                // connect returns before the connection exists, and the update request happens
                // later in onConnected, so true here only means connecting began.
                googleApiClient.connect();
                Logger2.i("OM.ActivityDetection", "Starting ActivityDetection!");
                started = true;
                ret = true;
            }
            catch (Exception e)
            {
                Logger2.e("OM.ActivityDetection", e.getMessage());
            }
        }
        return ret;

    }

    /* stop detection */
    public synchronized boolean stopDetection()
    {
        boolean ret = false;
        if (started)
        {
            try
            {
                // Updates are removed only on a connected client, but disconnect still runs. If
                // any call throws, false is returned and started stays true.
                if (isConnected())
                {
                    ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleApiClient, pendingIntent);
                }
                googleApiClient.disconnect();
                Logger2.i("OM.ActivityDetection", "Stopping ActivityDetection");
                started = false;
                ret = true;
            }
            catch (Exception e)
            {
                Logger2.e("OM.ActivityDetection", e.getMessage());
            }
        }
        return ret;
    }

    /*
     * class to receive activity detection service response
     */
    public static class ActivityDetectionService extends IntentService
    {
        public ActivityDetectionService()
        {
            super("OM.ActivityDetectionService");
        }

        @Override
        protected void onHandleIntent(Intent intent)
        {
            try
            {
                // Intents without a recognition result are ignored.
                if (ActivityRecognitionResult.hasResult(intent))
                {
                    ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                    DetectedActivity mostProbableActivity = result.getMostProbableActivity();
                    List<DetectedActivity> probableActivities = result.getProbableActivities();
                    Logger2.i("OM.ActivityDetectionService", result.toString());
                    // broadcast event
                    DetectedActivity2 mpa = new DetectedActivity2(mostProbableActivity.getType(), mostProbableActivity.getConfidence());
                    List<DetectedActivity2> pas = new ArrayList<DetectedActivity2>();
                    // Each Play Services DetectedActivity is copied into a DetectedActivity2 with
                    // the same type and confidence, keeping list order.
                    for (int i = 0; i < probableActivities.size(); i++)
                    {
                        DetectedActivity da = probableActivities.get(i);
                        DetectedActivity2 pa = new DetectedActivity2(da.getType(), da.getConfidence());
                        pas.add(pa);
                    }
                    // The last argument converts the result's elapsed-realtime stamp to wall-clock
                    // time. With currentTimeMillis 1,000,000, elapsedRealtime 50,000 and a result
                    // stamp of 47,000, it gives 1,000,000 - 3,000 = 997,000.
                    OMActivityUpdateEvent e = new OMActivityUpdateEvent(mpa, pas, result.getTime(), (System.currentTimeMillis() - (SystemClock.elapsedRealtime() - result.getElapsedRealtimeMillis())));
                    EventBus.getInstance().broadcast(e);
                }
            }
            catch (Exception e)
            {
                // Any failure while handling one intent is logged, and that result is dropped.
                Logger2.e("OM.ActivityDetectionService", e.getMessage());
            }
        }
    }

}
