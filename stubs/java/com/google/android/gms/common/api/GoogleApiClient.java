// Stand-in for Google Play services (com.google.android.gms:play-services-base/-location), which
// needs Google Play services on the device: same package, names and signatures as the parts this
// app uses. Location comes from Android's own LocationManager.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

/** Connects at once (reported on the main thread) when the device has location services. */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
    private boolean connected;

    GoogleApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        handler.post(() -> {
            if (connected) return;
            // Success here depends only on the device having a LocationManager, as this stub's
            // GoogleApiAvailability decides, not on Play services being installed and current.
            int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            if (code == ConnectionResult.SUCCESS) {
                connected = true;
                for (ConnectionCallbacks c : new ArrayList<>(callbacks)) c.onConnected(null);
            } else {
                for (OnConnectionFailedListener l : new ArrayList<>(failedListeners)) l.onConnectionFailed(new ConnectionResult(code));
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public void registerConnectionCallbacks(ConnectionCallbacks listener) {
        if (!callbacks.contains(listener)) callbacks.add(listener);
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
        callbacks.remove(listener);
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        if (!failedListeners.contains(listener)) failedListeners.add(listener);
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.remove(listener);
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        /**
         * The Api is ignored in this stub, so every client connects the same way, unlike Play
         * services, where a client offers only the APIs added to its builder.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(context);
            client.callbacks.addAll(callbacks);
            client.failedListeners.addAll(failedListeners);
            return client;
        }
    }
}
