// Stand-in for Google Play services (com.google.android.gms:play-services-base/-location), which
// needs Google Play services on the device: same package, names and signatures as the parts this
// app uses. Location comes from Android's own LocationManager.
package com.google.android.gms.common.api;

/** Names one service a GoogleApiClient connects to. */
public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
