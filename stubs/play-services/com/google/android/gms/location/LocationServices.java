/*
 * Stand-in for Google Play services' LocationServices (stubs/play-services): the location API
 * token and the fused location provider, which hands on to Android's LocationManager.
 */
package com.google.android.gms.location;

public final class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {}
}
