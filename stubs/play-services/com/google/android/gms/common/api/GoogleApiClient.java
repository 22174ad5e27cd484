/*
 * Stand-in for Google Play services' GoogleApiClient (stubs/play-services). The real client binds
 * to the Google Play services app, which can't run here; this one "connects" to Android's own
 * android.location.LocationManager: connect() posts onConnected (or onConnectionFailed when the
 * device has no location service), disconnect() stops the location updates it handed on.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> connectionFailedListeners;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;
    private LocationListener locationUpdates;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        connectionCallbacks = builder.connectionCallbacks;
        connectionFailedListeners = builder.connectionFailedListeners;
    }

    /**
     * Connecting here only checks for Android's location service, whereas Play services'
     * GoogleApiClient binds to the Google Play services app.
     */
    public void connect() {
        if (connected) {
            return;
        }
        if (getLocationManager() == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnConnectionFailedListener listener : connectionFailedListeners) {
                        listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                    }
                }
            });
            return;
        }
        connected = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    return;
                }
                for (ConnectionCallbacks callbacks : connectionCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
        setLocationUpdates(null);
    }

    public boolean isConnected() {
        return connected;
    }

    /** The device's location service that this client hands on to. */
    public LocationManager getLocationManager() {
        // getLocationManager and setLocationUpdates exist only in this stub; Play services'
        // GoogleApiClient has neither.
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Replaces the Android listener that receives this client's location updates (null: none). */
    public void setLocationUpdates(LocationListener listener) {
        if (locationUpdates != null) {
            getLocationManager().removeUpdates(locationUpdates);
        }
        locationUpdates = listener;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> connectionFailedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The api argument is ignored in this stub, whereas the real Builder records each API
         * added.
         */
        public Builder addApi(Object api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            connectionCallbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            connectionFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
