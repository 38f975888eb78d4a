/*
 * Event-bus subscriber that turns each location request event into settings on the shared
 * LocationClient and then registers the client for updates. The event's intervals and update flags
 * pass straight through, while the priority is always set to balanced power accuracy.
 */
package com.sollevel.osplugin;

import android.content.Context;

import app.connectivity.model.LocationPriority;
import app.events.EventSubscriber;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.osplugin.location.LocationClient;

public class LocationRequestListener extends EventSubscriber<OMLocationRequestEvent>
{

    private Context appContext;

    LocationRequestListener(Context context)
    {
        appContext = context;
    }

    @Override
    public void onEvent(OMLocationRequestEvent event)
    {
        // A null event is ignored and leaves the client unchanged.
        if( event != null ) {

            long fastestInterval = event.getFastestInterval();

            long interval = event.getInterval();

            float smallestDisplacement = event.getDisplacement();

            boolean monoUpdate = event.isMonoUpate();

            // Update the LocationClient singleton with the new intervals but use BALANCED power
            // method, and determine if we should start the location updates.
            LocationClient client = LocationClient.getInstance(appContext);
            // A zero or negative displacement leaves the client's previous smallest displacement
            // in place.
            if(smallestDisplacement > 0) {
                client.setSmallestDisplacement(smallestDisplacement);
            }
            // Both intervals are applied as given, with no range check.
            client.setFastestInterval(fastestInterval);
            client.setInterval(interval);
            client.setPriority(LocationPriority.PRIORITY_BALANCED_POWER_ACCURACY);
            client.register(monoUpdate, event.isForceUpdate());

        }
    }
}
