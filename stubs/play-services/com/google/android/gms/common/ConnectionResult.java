/*
 * Stand-in for Google Play services' ConnectionResult (stubs/play-services): the outcome of a
 * failed GoogleApiClient connection. Only what the Geowave SDK and this stand-in use.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + errorCode + "}";
    }
}
