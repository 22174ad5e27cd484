/*
 * Stand-in for Google Play services' GooglePlayServicesNotAvailableException (stubs/play-services):
 * thrown where a service of the Google Play services app is asked for and not there.
 */
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
