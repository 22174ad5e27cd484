/*
 * Tracks when the app as a whole moves between foreground and background by registering for every
 * activity's lifecycle callbacks and counting started activities. Started activities are added to
 * a list and stopped ones removed. The first start while the app is not in the foreground fires
 * onApplicationStarted with a fresh random run id, and the stop that empties the list fires
 * onApplicationStopped. A class-level lock guards the list, the foreground flag and the latest
 * activity, and the listener is called outside it. A null argument leaves everything unregistered.
 */
package com.calrario.geowavesdk;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ApplicationManager implements Application.ActivityLifecycleCallbacks {
    private ApplicationManagerListener applicationManagerListener;
    /**
     * Last started activity; cleared only when that same instance is destroyed.
     */
    private Activity activity;
    /**
     * True from the first start until the stop that leaves no started activity; it turns the
     * per-activity events into one app-level start and one stop.
     */
    private boolean wasForeground;
    /**
     * Holds one entry per start call; an activity started twice without a stop appears twice,
     * since add allows duplicates, and remove drops one entry at a time.
     */
    private List<Activity> runningActivities;

    protected ApplicationManager(Application application, ApplicationManagerListener inputApplicationManagerListener) {
        if (application == null || inputApplicationManagerListener == null) {
            if (application == null) {
                Geowave.logMessageWithLevel("ApplicationManager: Construction aborted due to NULL Application argument", Log.INFO);
            }
            if (inputApplicationManagerListener == null) {
                Geowave.logMessageWithLevel("ApplicationManager: Construction aborted due to NULL ApplicationManagerListener argument", Log.INFO);
            }
            return;
        }

        applicationManagerListener = inputApplicationManagerListener;

        activity = null;
        wasForeground = false;
        runningActivities = new ArrayList<>();

        try
        {
            application.registerActivityLifecycleCallbacks(this);
            Geowave.logMessageWithLevel("ApplicationManager: Registered Activity Lifecycle Callbacks", Log.VERBOSE);
        }
        catch(Exception exception)
        {
            Geowave.logMessageWithLevel("ApplicationManager: Exception while Registering Activity Lifecycle Callbacks -> Exception: "+exception, Log.ERROR);
        }
    }

    public void onActivityCreated(Activity activity, Bundle bundle) {}

    public void onActivityStarted(Activity activity) {
        boolean enteredForeground = false;

        // The lock is the class object, so it is shared by every instance.
        synchronized (ApplicationManager.class)
        {
            runningActivities.add(activity);
            this.activity = activity;

            if (!wasForeground)
            {
                wasForeground = true;
                enteredForeground = true;
            }
        }

        // The listener runs after the lock is released; null is passed for the location.
        if (enteredForeground) {
            applicationManagerListener.onApplicationStarted(new Date(), UUID.randomUUID().toString(), null);
        }
    }

    public void onActivityResumed(Activity activity) {}

    public void onActivityPaused(Activity activity) {}

    public void onActivityStopped(Activity activity) {
        boolean backgrounded = false;

        synchronized (ApplicationManager.class)
        {
            // Stops for activities this object never saw start are ignored, so they cannot end the
            // foreground period.
            if (runningActivities.contains(activity)) {
                runningActivities.remove(activity);

                if (wasForeground)
                {
                    // Example: A starts (list A, start event), B starts (A, B), A stops (B, no
                    // event), B stops (empty, stop event).
                    if (runningActivities.size() == 0) {
                        wasForeground = false;
                        backgrounded = true;
                    }
                }
            }
        }

        if (backgrounded) {
            applicationManagerListener.onApplicationStopped(new Date());
        }
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    public void onActivityDestroyed(Activity activity)
    {
        synchronized (ApplicationManager.class)
        {
            if (this.activity == activity) {
                this.activity = null;
            }
        }
    }

    protected interface ApplicationManagerListener {
        void onApplicationStarted(Date startDate, String runId, Location lastHighAccLoc);
        void onApplicationStopped(Date stopDate);
    }
}
