/*
 * Stand-in for Google Play services' AdvertisingIdClient (stubs/play-services). The advertising id
 * belongs to an ad service, which is not rebuilt here: it always answers that the service is not
 * available.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public final class AdvertisingIdClient {
    private AdvertisingIdClient() {}

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
    }

    public interface Info {
        String getId();
        boolean isLimitAdTrackingEnabled();
    }
}
