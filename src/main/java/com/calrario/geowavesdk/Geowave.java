/*
 * Keeps one process-wide SDK instance, built from the app's string resources gw_app_id,
 * gw_sender_id and gw_api_url, that owns the managers watching the app's lifecycle, location and
 * notifications. Those managers call back into the instance through their listener interfaces, and
 * each callback turns its event into a flat map of strings (app id, handset id, run id, UTC date
 * and event fields) that sendReport hands to an HttpRequestTask for apiUrl plus an endpoint path.
 * Activities register through initWithActivity and leave through destroyActivity, and the static
 * start and accessor methods do nothing useful until an instance exists.
 */
package com.calrario.geowavesdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The SDK's front: initialises the managers and reports what they detect to the Geowave server
 */
public class Geowave implements ApplicationManager.ApplicationManagerListener,
        LocationManager.LocationManagerListener, NotificationManager.NotificationManagerListener {
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                         VARIABLES                                         //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private static final String TAG = "Geowave";

    /**
     * Assigned by the constructor itself, so the most recently built Geowave replaces any earlier
     * one; every static method checks it for null first.
     */
    protected static Geowave instance;
    /**
     * Static and outside the instance, so enableDebugMessages works before initialisation.
     */
    private static boolean debugMessages = false;

    private Application application;
    private String appId;
    private String senderId;
    private String apiUrl;
    /**
     * Null until the first onApplicationStarted, so reports sent before then carry a null RunID.
     */
    private String runId;
    /**
     * Read only when building the session-start report, where it decides whether PushToken is
     * included.
     */
    private boolean usingPushNotifications;
    /**
     * Pairs connect with disconnect: startUsingLocationServices connects only while this is false
     * and destroyActivity disconnects only while it is true.
     */
    private boolean locationConnected;
    /**
     * Each activity appears at most once; when destroyActivity empties the list, location updates
     * stop.
     */
    private List<Activity> activities;

    protected DeviceManager deviceManager;
    private ApplicationManager applicationManager;
    private NotificationManager notificationManager;
    private MessageCentreManager messageCentreManager;
    /**
     * Built by the first startUsingLocationServices and null until then, which getLastLocation
     * checks.
     */
    private LocationManager locationManager;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                           SETUP, RESET, STARTUP AND SHUTDOWN                              //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private Geowave(Application application) {
        instance = this;
        this.application = application;
        // getSetting gives null for a resource that isn't defined, so a missing setting leaves its
        // field null instead of failing here.
        appId = getSetting(application, "gw_app_id");
        senderId = getSetting(application, "gw_sender_id");
        apiUrl = getSetting(application, "gw_api_url");
        activities = new ArrayList<>();

        deviceManager = new DeviceManager(application);
        applicationManager = new ApplicationManager(application, this);
        notificationManager = new NotificationManager(this);
        // Built after deviceManager because it takes the handset UDID from it.
        messageCentreManager = new MessageCentreManager(deviceManager.getHandsetUdid(), appId);
    }

    /**
     * Starts Geowave for an activity; the first call of an application builds the managers. Every call
     * checks whether the activity was opened from a notification.
     */
    public static void initWithActivity(Activity activity) {
        if (activity == null) {
            logMessageWithLevel("Geowave: InitWithActivity aborted due to NULL Activity argument", Log.WARN);
            return;
        }

        // A new instance is also built when the activity belongs to a different Application
        // object; the constructor assigns instance, so instance.appId below reads the new one,
        // which starts with an empty activity list and no location manager.
        if (instance == null || instance.application != activity.getApplication()) {
            new Geowave(activity.getApplication());
            logMessageWithLevel("Geowave: Initialised -> AppID: " + instance.appId, Log.DEBUG);
        }

        // Keeps each activity listed once, so a single destroyActivity removes it.
        if (!instance.activities.contains(activity)) {
            instance.activities.add(activity);
        }

        // Runs on every call, not only the first, so each activity passed in is checked, with the
        // current time as the open date.
        instance.notificationManager.checkNotificationOpened(activity, new Date(), true);
    }

    /**
     * The counterpart of initWithActivity: location updates stop when no initialised activity is left
     */
    public static void destroyActivity(Activity activity) {
        // Without an instance there is nothing registered to release.
        if (instance == null) {
            return;
        }

        instance.activities.remove(activity);

        // With two activities registered, destroying one leaves one, so location stays connected;
        // only emptying the list disconnects it.
        if (instance.activities.isEmpty() && instance.locationConnected) {
            instance.locationManager.disconnect();
            instance.locationConnected = false;
            logMessageWithLevel("Geowave: Stopped Location Services", Log.DEBUG);
        }
    }

    public static void startUsingLocationServices() {
        if (instance == null) {
            logMessageWithLevel("Geowave: StartUsingLocationServices aborted: Geowave is not initialised", Log.WARN);
            return;
        }

        if (instance.locationManager == null) {
            instance.locationManager = new LocationManager(instance.application, instance);
        }

        // The flag is set before connecting, so repeated calls connect once; after destroyActivity
        // clears it, a later call reconnects the existing manager.
        if (!instance.locationConnected) {
            instance.locationConnected = true;
            instance.locationManager.connect();
        }
    }

    public static void startUsingPushNotifications() {
        if (instance == null) {
            logMessageWithLevel("Geowave: StartUsingPushNotifications aborted: Geowave is not initialised", Log.WARN);
            return;
        }

        // Takes effect at the next onApplicationStarted; a session that has already started gets
        // no push token.
        instance.usingPushNotifications = true;
    }

    public static void enableDebugMessages() {
        debugMessages = true;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                        ACCESSORS                                          //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static void logMessageWithLevel(String message, int level) {
        // All SDK logging passes here, so nothing is printed until enableDebugMessages; level is
        // an android.util.Log priority such as Log.DEBUG.
        if (debugMessages) {
            Log.println(level, TAG, message);
        }
    }

    public static String getSenderIdStatic() {
        // Null before initialisation, and also when the gw_sender_id resource is absent.
        return instance == null ? null : instance.senderId;
    }

    public static Location getLastLocation() {
        if (instance == null || instance.locationManager == null) {
            return null;
        }

        // Null before initialisation or before location services were first started.
        return instance.locationManager.getLastLocation();
    }

    /**
     * The Message Centre's campaigns for this handset and app; reaches the network, so not on the main thread
     */
    public static MessageCentre getMessageCentre(boolean forceRefresh) {
        if (instance == null) {
            logMessageWithLevel("Geowave: GetMessageCentre aborted: Geowave is not initialised", Log.WARN);
            return null;
        }

        // onNotificationOpened calls setForceRefresh(true) on this same manager, alongside the
        // flag passed here.
        return instance.messageCentreManager.getMessageCentre(forceRefresh);
    }

    protected String getAppId() {
        return appId;
    }

    protected String getApiUrl() {
        return apiUrl;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                        REPORTS                                            //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public void onApplicationStarted(Date startDate, String runId, Location lastHighAccLoc) {
        // Stored before the report is built, so this report and every later one carry the new run
        // id.
        this.runId = runId;

        HashMap<String, String> body = newReport(startDate);
        body.put("AdvertisingID", deviceManager.getAdvertisingId());
        body.put("HasLimitedAd", deviceManager.getHasLimitedAd());
        body.put("PreviousAdvertisingID", deviceManager.getPreviousAdvertisingId());
        body.put("AppVersion", deviceManager.getAppVersion());
        body.put("DeviceModel", deviceManager.getDeviceModel());
        body.put("PlatformID", deviceManager.getPlatformId());
        body.put("SystemVersion", deviceManager.getSystemVersion());
        // Only when startUsingPushNotifications ran before this session started.
        if (usingPushNotifications) {
            body.put("PushToken", deviceManager.getPushToken());
        }
        // A null lastHighAccLoc leaves out the location fields entirely.
        putLocation(body, lastHighAccLoc);
        sendReport("/api/session/start", body);
    }

    public void onApplicationStopped(Date stopDate) {
        sendReport("/api/session/stop", newReport(stopDate));
        // The stop report goes first; the last location passed on is null when location services
        // were never started.
        notificationManager.checkNotificationClosed(getLastLocation());
    }

    public void onLocationChanged(Location location, boolean appOpen) {
        // Dated by the fix's own time in milliseconds since the epoch, not by when this callback
        // runs.
        HashMap<String, String> body = newReport(new Date(location.getTime()));
        body.put("AppOpen", String.valueOf(appOpen));
        putLocation(body, location);
        sendReport("/api/location", body);
    }

    public void onEnteredFrequentLocation(Location location, Date arrivalDate) {
        HashMap<String, String> body = newReport(arrivalDate);
        putLocation(body, location);
        sendReport("/api/frequentlocation/enter", body);
    }

    public void onExitedFrequentLocation(Location location, Date arrivalDate, Date departureDate) {
        // Dated at departure, with the arrival time in its own ArrivalDate field; both are UTC
        // strings.
        HashMap<String, String> body = newReport(departureDate);
        body.put("ArrivalDate", formatDate(arrivalDate));
        putLocation(body, location);
        sendReport("/api/frequentlocation/exit", body);
    }

    public void onNotificationOpened(NotificationManager.Notification notification) {
        sendNotificationReport("/api/notification/open", notification);
        messageCentreManager.setForceRefresh(true);
    }

    public void onNotificationClosed(NotificationManager.Notification notification) {
        sendNotificationReport("/api/notification/close", notification);
    }

    private void sendNotificationReport(String path, NotificationManager.Notification notification) {
        HashMap<String, String> body = newReport(notification.getDate());
        // Every body value is a String, so the campaign id is sent as its decimal text.
        body.put("CampaignID", String.valueOf(notification.getCampaignId()));
        putLocation(body, notification.getLocation());
        sendReport(path, body);
    }

    private HashMap<String, String> newReport(Date date) {
        HashMap<String, String> body = new HashMap<>();
        body.put("AppID", appId);
        body.put("HandsetUDID", deviceManager.getHandsetUdid());
        // HashMap accepts the null runId that is present before the first session start.
        body.put("RunID", runId);
        body.put("Date", formatDate(date));
        return body;
    }

    private void sendReport(String path, HashMap<String, String> body) {
        // Printed at verbose level and only with debug messages on; the map's toString lists every
        // field.
        logMessageWithLevel("Geowave: Reporting " + path + " -> " + body, Log.VERBOSE);
        // The full URL is apiUrl followed by a path such as /api/location, so an apiUrl ending in
        // a slash would give a doubled slash.
        new HttpRequestTask(apiUrl + path, body);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                        UTILITIES                                          //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private static void putLocation(HashMap<String, String> body, Location location) {
        // A null location leaves out all three fields rather than sending empty ones.
        if (location != null) {
            body.put("Latitude", String.valueOf(location.getLatitude()));
            body.put("Longitude", String.valueOf(location.getLongitude()));
            body.put("Accuracy", String.valueOf(location.getAccuracy()));
        }
    }

    private static String formatDate(Date date) {
        // UTC with a literal Z, so 14:05:09 on a device in a UTC+2 zone is written as 12:05:09Z;
        // Locale.US keeps the digits ASCII whatever the device locale.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(date);
    }

    private static String getSetting(Context context, String name) {
        // getIdentifier returns 0 when the app package has no string of that name; that case gives
        // null instead of throwing Resources.NotFoundException.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                               STRUCTURES AND ENUMERATIONS                                 //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static class MessageCentre {
        /**
         * Initialised here, so getCampaigns never returns null.
         */
        private List<Campaign> campaigns = new ArrayList<>();

        public void addCampaign(Campaign campaign) { campaigns.add(campaign); }
        /**
         * Returns the list itself, so a caller's changes to it change this MessageCentre.
         */
        public List<Campaign> getCampaigns() { return campaigns; }

        public static class Campaign {
            private int id;
            private List<Payload> payload;
            private Date date;
            private String url;
            private String message;
            private boolean open;
            private boolean advert;

            public void setId(int id) { this.id = id; }
            public int getId() { return id; }
            public void setPayload(List<Payload> payload) { this.payload = payload; }
            public List<Payload> getPayload() { return payload; }
            public void setDate(Date date) { this.date = date; }
            public Date getDate() { return date; }
            public void setUrl(String url) { this.url = url; }
            public String getUrl() { return url; }
            public void setMessage(String message) { this.message = message; }
            public String getMessage() { return message; }
            /**
             * Setter overloads named like the getters: the boolean argument sets the flag.
             */
            public void isOpen(boolean open) { this.open = open; }
            public boolean isOpen() { return open; }
            public void isAdvert(boolean advert) { this.advert = advert; }
            public boolean isAdvert() { return advert; }

            /**
             * One field name and value pair carried by a campaign.
             */
            public static class Payload {
                private String field;
                private String value;

                public void setField(String field) { this.field = field; }
                public String getField() { return field; }
                public void setValue(String value) { this.value = value; }
                public String getValue() { return value; }
            }
        }
    }
}
