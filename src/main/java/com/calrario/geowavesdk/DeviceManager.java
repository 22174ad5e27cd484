/*
 * Gathers device identifiers: the advertising id and its limit-ad-tracking flag, the previous
 * advertising id, a push token, the app version, model, Android id and SDK level. Construction
 * seeds the cached values from stored preferences and starts the background task at once. Until
 * doInBackground fetches fresh values from Play Services and writes them back, the getters return
 * the stored ones. The fields written in the background are volatile so getters on other threads
 * see the update. A null context aborts construction and the task is never started.
 */
package com.calrario.geowavesdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class DeviceManager extends AsyncTask<Void, Void, Void> {
    private static final String PLATFORM_ID = "2";
    private Context context;
    private volatile String advertisingId;
    private volatile boolean hasLimitedAd;
    /**
     * Read once from preferences at construction and not refreshed here, so it holds the id saved
     * before an earlier change, not a change found by this run.
     */
    private String previousAdvertisingId;
    private volatile String pushToken;

    protected DeviceManager(Context inputContext) {
        if (inputContext == null) {
            Geowave.logMessageWithLevel("DeviceManager: Construction aborted due to NULL Context argument", Log.INFO);
            return;
        }

        context = inputContext;
        advertisingId = Utilities.getPreferenceString("GWAdvertisingId", inputContext);
        hasLimitedAd = Utilities.getPreferenceBoolean("GWHasLimitedAd", inputContext);
        previousAdvertisingId = Utilities.getPreferenceString("GWPreviousAdvertisingId", inputContext);
        pushToken = Utilities.getPreferenceString("GWPushToken", inputContext);
        // Runs on the serial executor, so it queues behind other tasks there, including the HTTP
        // tasks.
        executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (context == null) {
            Geowave.logMessageWithLevel("DeviceManager: DoInBackground aborted due to NULL Context", Log.INFO);
            return null;
        }

        try {
            // getAdvertisingIdInfo blocks, which is why it runs here off the main thread.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            advertisingId = adInfo.getId();
            hasLimitedAd = adInfo.isLimitAdTrackingEnabled();
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | IOException | NullPointerException exception) {
            Geowave.logMessageWithLevel("DeviceManager: Exception while Getting Advertising Id Info -> Exception: "+exception, Log.INFO);
            advertisingId = null;
            hasLimitedAd = false;
        }

        try {
            InstanceID instanceid = InstanceID.getInstance(context);
            pushToken = instanceid.getToken(Geowave.getSenderIdStatic(),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        } catch (IOException exception) {
            Geowave.logMessageWithLevel("DeviceManager: Exception while Getting Token -> Exception: "+exception, Log.INFO);
            pushToken = null;
        }

        // When a fetched id differs from the stored one, the stored one is saved as previous
        // first; e.g. stored A, fetched B gives previous A and current B. A null id skips this
        // step and null is then passed as the current id.
        if (advertisingId != null) {
            if (!advertisingId.equals(Utilities.getPreferenceString("GWAdvertisingId", context))) {
                Utilities.putPreference("GWPreviousAdvertisingId", Utilities.getPreferenceString("GWAdvertisingId", context), context);
            }
        }

        Utilities.putPreference("GWAdvertisingId", advertisingId, context);
        Utilities.putPreference("GWHasLimitedAd", hasLimitedAd, context);
        Utilities.putPreference("GWPushToken", pushToken, context);

        Geowave.logMessageWithLevel("DeviceManager: Got Device Information -> AdvertisingId: " + advertisingId + "; HandsetUdid: " + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "; PushToken: " + pushToken, Log.VERBOSE);
        return null;
    }

    protected String getAdvertisingId() {
        return advertisingId;
    }

    /**
     * Returns the flag as the text "true" or "false" instead of a boolean.
     */
    protected String getHasLimitedAd() {
        return hasLimitedAd ? "true" : "false";
    }

    protected String getPreviousAdvertisingId() {
        return previousAdvertisingId;
    }

    protected String getAppVersion() {
        String appVersion = null;

        if (context != null) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // Example: versionCode 12 and versionName 1.4 give "12 (1.4)".
                appVersion = String.valueOf(packageInfo.versionCode) + " (" + packageInfo.versionName + ")";
            } catch (PackageManager.NameNotFoundException exception) {
                // Not logged; the app version stays null
            }
        }
        else
        {
            Geowave.logMessageWithLevel("DeviceManager: GetAppVersion aborted due to NULL Context", Log.INFO);
        }

        return appVersion;
    }

    /**
     * Joins the capitalized manufacturer and model with a space, dropping whichever is null or
     * empty; if both are missing the result is null.
     */
    protected String getDeviceModel() {
        String manufacturer = this.capitalizeString(Build.MANUFACTURER);
        String model = this.capitalizeString(Build.MODEL);
        String deviceModel;

        if (manufacturer != null) {
            if (model != null) {
                deviceModel = manufacturer + " " + model;
            }
            else
            {
                deviceModel = manufacturer;
            }
        }
        else
        {
            if (model != null) {
                deviceModel = model;
            }
            else
            {
                deviceModel = null;
            }
        }

        return deviceModel;
    }

    protected String getHandsetUdid() {
        String handsetUdid;

        if (context != null) {
            handsetUdid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        else
        {
            Geowave.logMessageWithLevel("DeviceManager: GetHandsetUDID aborted due to NULL Context", Log.INFO);
            handsetUdid = null;
        }

        return handsetUdid;
    }

    protected String getPlatformId() {
        return PLATFORM_ID;
    }

    protected String getPushToken() {
        return pushToken;
    }

    protected String getSystemVersion() {
        // SDK level as text, e.g. "23".
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * Upper-cases only the first character and keeps the rest as is, e.g. "abc" gives "Abc"; null
     * or empty input returns null.
     */
    private String capitalizeString(String text) {
        String capitalizedString;

        if (text != null && text.length() > 0) {
            char firstCharacter = Character.toUpperCase(text.charAt(0));
            capitalizedString = firstCharacter + text.substring(1);
        }
        else
        {
            capitalizedString = null;
        }

        return capitalizedString;
    }
}
