// Stand-in for Google Play services (com.google.android.gms:play-services-base/-location), which
// needs Google Play services on the device: same package, names and signatures as the parts this
// app uses. Location comes from Android's own LocationManager.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
