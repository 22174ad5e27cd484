/*
 * Turns fused location updates into two kinds of events: an app-open location, and entry into or
 * exit from a frequent location where the device stays. After connect(), updates arrive at high
 * accuracy with no interval, and the best fix near the first one in place and time is reported as
 * the app-open location. Once a fix leaves that area or a minute passes, the client reconnects for
 * balanced one-minute updates, and each fix goes to checkFrequentLocation. That method groups
 * overlapping fixes, reports entry after five minutes and exit when a fix no longer overlaps the
 * group.
 */
package com.calrario.geowavesdk;

import android.app.Application;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LocationManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private LocationManagerListener locationManagerListener;
    private GoogleApiClient googleApiClient;
    /**
     * Best fix for this session; null until the first update and again after disconnect().
     */
    private Location appOpenLocation;
    /**
     * Picks the request made in onConnected and the branch taken in onLocationChanged; set by
     * connect() and cleared when switching to balanced mode.
     */
    private boolean usingHighAccuracy;
    /**
     * True between the entry and exit events of the current group.
     */
    private boolean isInsideFrequentLocation;
    /**
     * Fixes of the current group, oldest first; a new fix joins only if it overlaps every fix
     * already in it.
     */
    private List<Location> frequentLocations;

    protected LocationManager(Application application, LocationManagerListener inputLocationManagerListener) {
        if (application == null || inputLocationManagerListener == null) {
            if (application == null) {
                Geowave.logMessageWithLevel("LocationManager: Construction aborted due to NULL Application argument", Log.INFO);
            }
            if (inputLocationManagerListener == null) {
                Geowave.logMessageWithLevel("LocationManager: Construction aborted due to NULL LocationManagerListener argument", Log.INFO);
            }
            return;
        }

        locationManagerListener = inputLocationManagerListener;

        appOpenLocation = null;
        usingHighAccuracy = true;
        isInsideFrequentLocation = false;
        frequentLocations = new ArrayList<>();

        try {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(application);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            builder.addApi(LocationServices.API);
            googleApiClient = builder.build();
            Geowave.logMessageWithLevel("LocationManager: Built Google Api Client", Log.VERBOSE);
        } catch(Exception exception) {
            Geowave.logMessageWithLevel("LocationManager: Exception while Building Google Api Client -> Exception: "+exception, Log.ERROR);
        }
    }

    public void onConnected(Bundle bundle) {
        Geowave.logMessageWithLevel("LocationManager: Connected", Log.VERBOSE);

        if (usingHighAccuracy) {
            // An interval of 0 asks for updates as fast as the provider gives them.
            requestLocationUpdates(0, LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
        else {
            requestLocationUpdates(60000, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }
    }

    public void onConnectionSuspended(int cause) {
        Geowave.logMessageWithLevel("LocationManager: Connection Suspended", Log.INFO);
    }

    public void onConnectionFailed(ConnectionResult result) {
        Geowave.logMessageWithLevel("LocationManager: Connection Failed -> ConnectionResult: "+result, Log.ERROR);
    }


    public void onLocationChanged(Location location) {
        // The first fix is always accepted. Later ones replace it only in high-accuracy mode if
        // they overlap it, report a smaller accuracy radius and come less than a whole minute
        // after it; toMinutes truncates, so 59 s gives 0. Accepted fixes are reported with appOpen
        // true.
        if (appOpenLocation == null || (usingHighAccuracy && locationsIntersect(location, appOpenLocation) && location.getAccuracy() < appOpenLocation.getAccuracy() && TimeUnit.MILLISECONDS.toMinutes(location.getTime() - appOpenLocation.getTime()) < 1)) {
            appOpenLocation = location;
            locationManagerListener.onLocationChanged(location, true);
        }
        else if (usingHighAccuracy && (locationsIntersect(location, appOpenLocation) == false || TimeUnit.MILLISECONDS.toMinutes(location.getTime() - appOpenLocation.getTime()) >= 1)) {
            usingHighAccuracy = false;

            checkFrequentLocation(appOpenLocation);

            googleApiClient.disconnect();
            // Reconnecting is what applies the new mode, since updates are requested only in
            // onConnected.
            googleApiClient.connect();
        }
        else if (usingHighAccuracy == false) {
            checkFrequentLocation(location);
        }
    }

    protected void connect() {
        if (googleApiClient != null) {
            // Resetting to high accuracy makes each new session start with the app-open phase.
            usingHighAccuracy = true;
            googleApiClient.connect();
        }
    }

    protected void disconnect() {
        if (googleApiClient != null) {
            googleApiClient.disconnect();
            // Clearing it makes the next session's first fix count as the app-open location again.
            appOpenLocation = null;
        }
    }

    protected Location getLastLocation() {
        if (googleApiClient != null) {
            try {
                return LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            } catch (Exception exception) {
                Geowave.logMessageWithLevel("LocationManager: Exception while Getting Last Location -> Exception: " + exception, Log.ERROR);
            }
        }
        else
        {
            Geowave.logMessageWithLevel("LocationManager: GetLastLocation aborted due to NULL Google Api Client", Log.INFO);
        }

        return null;
    }

    /**
     * The same value is used as both the normal and fastest interval; on failure the client is
     * disconnected, which also clears appOpenLocation.
     */
    private void requestLocationUpdates(long interval, int priority) {
        try {
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setInterval(interval);
            locationRequest.setFastestInterval(interval);
            locationRequest.setPriority(priority);
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            Geowave.logMessageWithLevel("LocationManager: Requested Location Updates", Log.VERBOSE);
        } catch (Exception exception) {
            Geowave.logMessageWithLevel("LocationManager: Exception while Requesting Location Updates -> Exception: "+exception, Log.ERROR);
            disconnect();
            Geowave.logMessageWithLevel("LocationManager: Disconnected", Log.VERBOSE);
        }
    }

    /**
     * True only if the fix overlaps every fix in the list; an empty list gives true, so the first
     * fix of a new group never triggers a reset.
     */
    private boolean locationsIntersect(Location testLocation, List<Location> testingLocations) {
        for (Location testingLocation : testingLocations) {
            if (locationsIntersect(testLocation, testingLocation) == false) {
                return false;
            }
        }

        return true;
    }

    /**
     * Two fixes overlap when their distance is at most the sum of their accuracy radii; e.g. radii
     * of 20 m and 30 m overlap up to 50 m apart.
     */
    private boolean locationsIntersect(Location firstLocation, Location secondLocation) {
        if (firstLocation.distanceTo(secondLocation) <= firstLocation.getAccuracy()+secondLocation.getAccuracy()) {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * A fix that does not fit the group closes it, firing exit if it had been entered, and starts
     * a new group with itself; entry is checked after every fix.
     */
    private void checkFrequentLocation(Location location) {
        Geowave.logMessageWithLevel("LocationManager: Checking Frequent Location -> Location: " + location, Log.VERBOSE);

        // If the testing location does not fit into the previous locations intersection
        if (locationsIntersect(location, frequentLocations) == false) {
            // If the user is currently inside frequent location
            if (isInsideFrequentLocation) {
                // Arrival is the oldest fix's time and departure the newest fix still in the
                // group, not the fix that broke it.
                long arrivalDateTime = frequentLocations.get(0).getTime();
                long departureDateTime = frequentLocations.get(frequentLocations.size() - 1).getTime();

                locationManagerListener.onExitedFrequentLocation(getAverageFrequentLocation(), new Date(arrivalDateTime), new Date(departureDateTime));

                // Update current frequent location boolean
                isInsideFrequentLocation = false;
            }

            // Clear current frequent locations array
            frequentLocations.clear();

            // Simulate that a new location has been obtained
            locationManagerListener.onLocationChanged(location, false);
        }

        // Add the testing location to the current frequent locations array
        frequentLocations.add(location);

        // Check if user has been in the current frequent location for at least 5 minutes
        Location firstFrequentLocation = frequentLocations.get(0);
        Location lastFrequentLocation = frequentLocations.get(frequentLocations.size()-1);

        // Entry fires once per group when the span from first to newest fix reaches 300 seconds;
        // e.g. overlapping fixes at 0, 60, 120, 180, 240 and 300 s fire on the sixth. The first
        // fix is reported, not an average.
        if (TimeUnit.MILLISECONDS.toSeconds(lastFrequentLocation.getTime()-firstFrequentLocation.getTime()) >= 300 && isInsideFrequentLocation == false) {
            // Update current frequent location boolean
            isInsideFrequentLocation = true;

            locationManagerListener.onEnteredFrequentLocation(firstFrequentLocation, new Date(firstFrequentLocation.getTime()));
        }
    }

    /**
     * Weighted mean where each fix weighs maxAccuracy + 1 minus its own accuracy, so tighter fixes
     * count more. Example: accuracies 10 and 30 give weights 21 and 1; latitudes 0 and 22 give
     * (0*21 + 22*1) / 22 = 1.
     */
    private Location getAverageFrequentLocation() {
        Location averageLocation = new Location("");

        float accSum = 0;
        double latSum = 0;
        double lngSum = 0;
        float weightSum = 0;

        float maxAccuracy = frequentLocations.get(0).getAccuracy();
        for (Location frequentLocation : frequentLocations) {
            if (frequentLocation.getAccuracy() > maxAccuracy) {
                maxAccuracy = frequentLocation.getAccuracy();
            }
        }

        // Adding 1 keeps every weight at least 1, so weightSum stays positive for a non-empty
        // group.
        maxAccuracy += 1;

        for (Location frequentLocation : frequentLocations) {
            accSum += frequentLocation.getAccuracy() * (maxAccuracy-frequentLocation.getAccuracy());
            latSum += frequentLocation.getLatitude() * (maxAccuracy-frequentLocation.getAccuracy());
            lngSum += frequentLocation.getLongitude() * (maxAccuracy-frequentLocation.getAccuracy());
            weightSum += (maxAccuracy-frequentLocation.getAccuracy());
        }

        averageLocation.setAccuracy(accSum/weightSum);
        averageLocation.setLatitude(latSum/weightSum);
        averageLocation.setLongitude(lngSum/weightSum);

        return averageLocation;
    }

    /**
     * appOpen separates app-open fixes from those re-reported when a new frequent-location group
     * starts.
     */
    protected interface LocationManagerListener {
        void onLocationChanged(Location location, boolean appOpen);
        void onEnteredFrequentLocation(Location location, Date arrivalDate);
        void onExitedFrequentLocation(Location location, Date arrivalDate, Date departureDate);
    }
}
