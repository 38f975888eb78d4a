package app.ads.identifier.client;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import app.util.Logger2;

/**
 * Reads the device's advertising id from Google Play services, keeping the last answer for a
 * while. Reads block, so they must not run on the main thread.
 */
public class AdvertisingIdProvider {
    private static final String TAG = "OM.AdvertisingIdProvider";
    private static AdvertisingIdProvider instance;
    private final ContextProvider contextProvider;
    private AdIdInfo cached;

    /** The advertising id and whether the user limited ad tracking, as read at readTime. */
    public static final class AdIdInfo {
        private final String id;
        private final boolean limitAdTracking;
        private final long readTime;

        AdIdInfo(String id, boolean limitAdTracking, long readTime) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
            this.readTime = readTime;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }

    private AdvertisingIdProvider(ContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    /** Null when the provider gives no Context. */
    public static synchronized AdvertisingIdProvider getInstance(ContextProvider contextProvider) {
        if (!(contextProvider.getContext() instanceof Context))
            return null;
        if (instance == null)
            instance = new AdvertisingIdProvider(contextProvider);
        return instance;
    }

    /** The id read at most maxAgeMs ago, else a fresh read (the last one read if that fails; null if none). */
    public synchronized AdIdInfo getAdvertisingIdInfo(long maxAgeMs) {
        long now = System.currentTimeMillis();
        if (cached != null && now - cached.readTime <= maxAgeMs)
            return cached;
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo((Context) contextProvider.getContext());
            cached = new AdIdInfo(info.getId(), info.isLimitAdTrackingEnabled(), now);
        } catch (Exception e) {
            Logger2.e(TAG, "advertising id not available: ", e.getMessage());
        }
        return cached;
    }
}
