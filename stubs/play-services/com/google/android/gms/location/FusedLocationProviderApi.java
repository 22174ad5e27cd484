/*
 * Stand-in for Google Play services' fused location provider (stubs/play-services). It hands on to
 * Android's own android.location.LocationManager: the GPS provider for high accuracy, the network
 * provider otherwise.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public final class FusedLocationProviderApi {
    private static final String[] PROVIDERS = {
            android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER};

    FusedLocationProviderApi() {}

    /** The newest location that the device's providers know, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        checkConnected(client);
        Location lastLocation = null;
        for (String provider : PROVIDERS) {
            Location location = client.getLocationManager().getLastKnownLocation(provider);
            if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                lastLocation = location;
            }
        }
        return lastLocation;
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        checkConnected(client);
        String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? android.location.LocationManager.GPS_PROVIDER
                : android.location.LocationManager.NETWORK_PROVIDER;
        android.location.LocationListener updates = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        };
        // Each request replaces the client's previous listener here, whereas Play services keeps
        // every registered listener until it is removed.
        client.setLocationUpdates(updates);
        // Updates come at the request's fastest interval with no distance filter; Play services
        // aims for the request's interval instead.
        client.getLocationManager().requestLocationUpdates(provider, request.getFastestInterval(), 0, updates, Looper.getMainLooper());
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }
}
