/*
 * Tracks notifications opened through launch intents and reports them to a listener.
 * checkNotificationOpened reads the gwCampaignID extra from the activity's intent and records a
 * Notification with the given date. When a gwURL extra is present, it opens WebViewManager on that
 * URL after substituting placeholders, then calls onNotificationOpened. checkNotificationClosed
 * later empties the recorded list, stamping each entry with the passed location and calling
 * onNotificationClosed for it. The list is the only state the two paths share, so each recorded
 * notification is reported as closed once, at the next close check.
 */
package com.calrario.geowavesdk;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Processes opening and closing of notifications
 */
public class NotificationManager {
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                   INTERFACE VARIABLES                                     //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    protected interface NotificationManagerListener {
        /**
         * Called after an opened notification has been recorded and any web view has been
         * launched.
         */
        void onNotificationOpened(Notification notification);
        /**
         * Called once per recorded notification, after its location has been set.
         */
        void onNotificationClosed(Notification notification);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                         VARIABLES                                         //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private List<Notification> notifications;
    /**
     * Left null when the constructor receives null.
     */
    private NotificationManagerListener notificationManagerListener;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                           SETUP, RESET, STARTUP AND SHUTDOWN                              //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Constructor to initialize the Notification Manager
     *
     * @param listener Interface variable to return callbacks of notifications opening/closing
     */
    protected NotificationManager(NotificationManagerListener listener) {
        notifications = new ArrayList<>();

        if (listener != null)
            notificationManagerListener = listener;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                     CHECK NOTIFICATIONS                                   //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Checks if a notification was opened
     *
     * @param activity Calling activity to collect intent information and launch the web view
     * @param date Date of notification opening
     * @param checkDuplicates Skips the notification if one with the same campaign ID was already opened
     */
    protected void checkNotificationOpened(final Activity activity, Date date, boolean checkDuplicates) {
        // An exception thrown before the add, such as a gwCampaignID that isn't an integer, is
        // logged and leaves nothing recorded or reported.
        try {
            Bundle extras = activity.getIntent().getExtras();
            if (extras != null && extras.getString("gwCampaignID") != null) {
                boolean processNotification = true;
                Notification notification = new Notification(Integer.parseInt(extras.getString("gwCampaignID")), date);

                // Duplicates are judged by campaign ID against notifications not yet closed, since
                // checkNotificationClosed removes them; the loop keeps scanning after a match, but
                // the outcome is the same.
                if (checkDuplicates) {
                    for (Notification openedNotification : notifications) {
                        if (openedNotification.campaignId == notification.campaignId) {
                            processNotification = false;
                        }
                    }
                }

                if (processNotification) {
                    Geowave.logMessageWithLevel("Notification Opened -> Extras: " + extras, Log.VERBOSE);
                    notifications.add(notification);

                    // An absent or empty gwURL still records and reports the notification but
                    // opens no page.
                    if (extras.getString("gwURL") != null && !extras.getString("gwURL").isEmpty()) {
                        final Intent webIntent = new Intent(activity, WebViewManager.class);
                        String url = extras.getString("gwURL");

                        // Swap the variables in the URL
                        if (Geowave.instance.deviceManager.getAdvertisingId() != null) {
                            url = url.replace("@AdvertisingID", Geowave.instance.deviceManager.getAdvertisingId());
                        }
                        if (Geowave.instance.getAppId() != null) {
                            url = url.replace("@AppID", Geowave.instance.getAppId());
                        }
                        url = url.replace("@CampaignID", String.valueOf(notification.campaignId));
                        url = url.replace("@HandsetUDID", Geowave.instance.deviceManager.getHandsetUdid());
                        if (Geowave.getLastLocation() != null) {
                            url = url.replace("@Latitude", String.valueOf(Geowave.getLastLocation().getLatitude()));
                            url = url.replace("@Longitude", String.valueOf(Geowave.getLastLocation().getLongitude()));
                        }

                        // WebViewManager reads the finished URL back from this same gwURL extra.
                        webIntent.putExtra("gwURL", url);
                        activity.startActivity(webIntent);
                    }

                    notificationManagerListener.onNotificationOpened(notification);
                }
            }
        } catch (Exception ex) {
            Geowave.logMessageWithLevel("NotificationManager: Exception while Checking Notification Opened -> Exception: " + ex, Log.ERROR);
        }
    }

    /**
     * Checks if a notification was closed
     *
     * @param location Last processed location of the user
     */
    protected void checkNotificationClosed(Location location) {
        // Iterates over a copy, so removing from notifications does not disturb the loop; every
        // entry is removed and reported with the same location, leaving the list empty.
        List<Notification> existingNotifications = new ArrayList<>(notifications);
        Iterator<Notification> iter = existingNotifications.iterator();
        while (iter.hasNext()) {
            Notification notification = iter.next();
            notifications.remove(notification);
            notification.location = location;
            notificationManagerListener.onNotificationClosed(notification);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                               STRUCTURES AND ENUMERATIONS                                 //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    protected class Notification {
        private int campaignId;
        /**
         * The date passed to checkNotificationOpened, not read from the intent.
         */
        private Date date;
        /**
         * Null until checkNotificationClosed sets it just before the closed callback.
         */
        private Location location;

        /**
         * Private, yet reachable from the enclosing NotificationManager, which creates every
         * instance.
         */
        private Notification(int campaignId, Date date) {
            this.campaignId = campaignId;
            this.date = date;
            this.location = null;
        }

        protected int getCampaignId() { return campaignId; }
        protected Date getDate() { return date; }
        protected Location getLocation() { return location; }
    }
}
