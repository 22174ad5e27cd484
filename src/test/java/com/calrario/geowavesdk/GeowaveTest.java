/*
 * Runs the Geowave SDK inside the app's main activity under Robolectric, against a StandInServer
 * that records the requests it receives. Before each test the secure ANDROID_ID is set to a fresh
 * random UUID. awaitRequests counts only requests that carry that HandsetUDID, so reports from
 * other tests are ignored. Reports arrive asynchronously, so the helpers poll the server instead
 * of asserting at once. The tests cover session start and stop, app-open and frequent-location
 * reports, notification open and close, the cached message centre, resending a refused report, and
 * the notification web page.
 */
package com.calrario.geowavesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.calrario.freshstamp.MainActivity;
import com.calrario.freshstamp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import standin.StandInServer;

/** The Geowave SDK inside the app, reporting to the Geowave server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GeowaveTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates one instance per test, so each test has its own handset ID.
     */
    private final String handsetUdid = UUID.randomUUID().toString();
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Written before any activity starts, so requests from this test carry this HandsetUDID.
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, handsetUdid);
        server = new StandInServer(StandInServer.DEFAULT_PORT, Paths.get("stubs", "data"));
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
        // The message-centre test changes the default zone for the whole JVM, and later tests
        // would inherit it without this reset.
        TimeZone.setDefault(null); // back to the machine's own zone
    }

    /** Waits for the stand-in to receive this handset's requests to a path, and answers them all. */
    private List<Map<String, String>> awaitRequests(String path, int count) throws InterruptedException {
        // Polls every 50 ms. After 10 s it stops waiting and asserts the count with the path as
        // the message. Getting more matching requests than expected also fails, which lets tests
        // check that a report was sent only once.
        for (int wait = 0; ; wait += 50) {
            List<Map<String, String>> received = new java.util.ArrayList<>();
            for (Map<String, String> request : server.getRequests()) {
                if (request.get("path").equals(path) && handsetUdid.equals(request.get("HandsetUDID"))) received.add(request);
            }
            if (received.size() >= count || wait > 10000) {
                assertEquals(path, count, received.size());
                return received;
            }
            Thread.sleep(50);
        }
    }

    private Map<String, String> awaitRequest(String path) throws InterruptedException {
        return awaitRequests(path, 1).get(0);
    }

    private static Location location(String provider, double latitude, double longitude, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(20);
        location.setTime(time);
        // Elapsed realtime is the same millisecond time in nanoseconds, for example 10 000 ms
        // becomes 10 000 000 000 ns.
        location.setElapsedRealtimeNanos(time * 1000000);
        return location;
    }

    private static void simulate(ShadowLocationManager locationManager, Location location) {
        locationManager.simulateLocation(location);
        // Idles the main looper, so the fix is handled before the next step.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theLauncherReportsTheSessionStartAndStop() throws Exception {
        // A push token from an earlier run is stored before launch, and the start report must
        // still carry a PushToken.
        Utilities.putPreference("GWPushToken", "token-of-an-earlier-run", application);
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();

        Map<String, String> start = awaitRequest("/api/session/start");
        assertEquals("1001", start.get("AppID"));
        assertEquals("2", start.get("PlatformID"));
        assertEquals("35", start.get("SystemVersion"));
        assertEquals("1 (1.0)", start.get("AppVersion"));
        assertNotNull(start.get("PushToken"));
        assertNotNull(start.get("RunID"));

        // An activity opened over the launcher without stopping it, as a translucent one is, then closed
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
        // Stopping the launcher sends the session stop, which carries the same RunID as the start.
        launcher.pause().stop();
        assertEquals(start.get("RunID"), awaitRequest("/api/session/stop").get("RunID"));
    }

    @Test
    public void theLauncherReportsTheAppOpenLocationThenFrequentLocations() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLocationManager locationManager = shadowOf((android.location.LocationManager) application.getSystemService(Context.LOCATION_SERVICE));
        long now = System.currentTimeMillis();

        // The first fix is reported with AppOpen true and is kept as Geowave's last location.
        simulate(locationManager, location("gps", 38.7107, -9.1366, now));
        Map<String, String> appOpen = awaitRequest("/api/location");
        assertEquals("true", appOpen.get("AppOpen"));
        assertEquals("38.7107", appOpen.get("Latitude"));
        assertEquals(38.7107, Geowave.getLastLocation().getLatitude(), 0);

        // A fix elsewhere ends the app-open location: balanced accuracy from then on
        simulate(locationManager, location("gps", 38.75, -9.20, now + 10000));
        // The gps request is removed and a single network request replaces it.
        assertTrue(locationManager.getLocationRequests("gps").isEmpty());
        assertEquals(1, locationManager.getLocationRequests("network").size());

        // Two network fixes at nearly the same place, 2 and 6 minutes after launch, lead to an
        // enter report for that place.
        simulate(locationManager, location("network", 38.7107, -9.1366, now + 120000));
        simulate(locationManager, location("network", 38.7108, -9.1366, now + 360000));
        Map<String, String> entered = awaitRequest("/api/frequentlocation/enter");
        assertEquals("38.7107", entered.get("Latitude"));

        // A fix far away at 10 minutes leads to an exit report whose ArrivalDate equals the enter
        // report's Date, and to a second location report with AppOpen false.
        simulate(locationManager, location("network", 38.80, -9.30, now + 600000));
        Map<String, String> exited = awaitRequest("/api/frequentlocation/exit");
        assertEquals(entered.get("Date"), exited.get("ArrivalDate"));
        Map<String, String> left = awaitRequests("/api/location", 2).get(1);
        assertEquals("false", left.get("AppOpen"));
        assertEquals("38.8", left.get("Latitude"));

        // The last activity leaving stops the location updates
        launcher.pause().stop().destroy();
        assertTrue(locationManager.getLocationRequests("network").isEmpty());
    }

    @Test
    public void locationServicesBeforeInitOnlyLog() {
        // Clearing the static instance models a call made before initialisation. The call must
        // neither create an instance nor leave a last location.
        Geowave.instance = null;
        Geowave.startUsingLocationServices();

        assertNull(Geowave.instance);
        assertNull(Geowave.getLastLocation());
    }

    @Test
    public void aNotificationOpensItsPageOnceAndIsReportedOpenedThenClosed() throws Exception {
        Intent fromNotification = new Intent(application, MainActivity.class)
                .putExtra("gwCampaignID", "7")
                .putExtra("gwURL", "https://freshstamp.example/offers?c=@CampaignID&h=@HandsetUDID&a=@AppID&ad=@AdvertisingID&lat=@Latitude");
        // Launching with the campaign ID and the URL in the intent makes the launcher start
        // WebViewManager itself.
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class, fromNotification).setup();

        Intent page = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(WebViewManager.class.getName(), page.getComponent().getClassName());
        // CampaignID, HandsetUDID and AppID are filled into the URL, while the AdvertisingID and
        // Latitude placeholders stay as written.
        assertEquals("https://freshstamp.example/offers?c=7&h=" + handsetUdid + "&a=1001&ad=@AdvertisingID&lat=@Latitude",
                page.getStringExtra("gwURL"));
        assertEquals("7", awaitRequest("/api/notification/open").get("CampaignID"));

        // The same campaign again: no second page
        Geowave.initWithActivity(Robolectric.buildActivity(MainActivity.class, fromNotification).get());
        assertNull(shadowOf(launcher.get()).getNextStartedActivity());

        launcher.pause().stop();
        assertEquals("7", awaitRequest("/api/notification/close").get("CampaignID"));
        // awaitRequests fails on a second match, so this proves the open was reported only once.
        awaitRequests("/api/notification/open", 1);
    }

    @Test
    public void theMessageCentreAnswersThisAppsCampaignsCachedUntilRefreshed() throws Exception {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        // The default zone is switched after launch, so the date check shows that campaign dates
        // are absolute instants.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));

        Geowave.MessageCentre messageCentre = Geowave.getMessageCentre(false);
        assertEquals(2, messageCentre.getCampaigns().size());
        Geowave.MessageCentre.Campaign offer = messageCentre.getCampaigns().get(0);
        assertEquals(7, offer.getId());
        assertEquals(Instant.parse("2026-11-30T09:00:00Z").toEpochMilli(), offer.getDate().getTime());
        assertEquals("DOUBLE-STAMP", offer.getPayload().get(0).getValue());
        assertFalse(offer.isOpen());
        // The second campaign is an advert, and its payload is null rather than empty.
        assertTrue(messageCentre.getCampaigns().get(1).isAdvert());
        assertNull(messageCentre.getCampaigns().get(1).getPayload());

        // With false, the second call returns the same object and the server sees a single
        // messagecentre request.
        assertSame(messageCentre, Geowave.getMessageCentre(false));
        awaitRequests("/api/messagecentre", 1);

        // Opening campaign 7 from a notification refreshes the message centre
        Geowave.initWithActivity(Robolectric.buildActivity(MainActivity.class,
                new Intent(application, MainActivity.class).putExtra("gwCampaignID", "7")).get());
        awaitRequest("/api/notification/open");
        // Opening campaign 7 marks it open and leads to a second messagecentre request.
        assertTrue(Geowave.getMessageCentre(false).getCampaigns().get(0).isOpen());
        assertEquals(2, awaitRequests("/api/messagecentre", 2).size());
    }

    @Test
    public void aReportTheServerRefusesIsSentAgainWithTheNextOne() throws Exception {
        Robolectric.setupActivity(MainActivity.class);
        // Only HandsetUDID is sent, so awaitRequests can match these requests to this test.
        HashMap<String, String> refused = new HashMap<>();
        refused.put("HandsetUDID", handsetUdid);

        // Constructing the task is enough to send the request. The next report is sent only after
        // the first has reached the server.
        new HttpRequestTask("http://localhost:" + StandInServer.DEFAULT_PORT + "/refused", refused);
        awaitRequest("/refused");
        new HttpRequestTask("http://localhost:" + StandInServer.DEFAULT_PORT + "/api/location", refused);

        awaitRequest("/api/location");
        // The refused report reaches the server a second time after the next report has been sent.
        awaitRequests("/refused", 2);
    }

    @Test
    public void theNotificationPageShowsTheHostAppsHeaderAndHandsOnMarketLinks() {
        String url = "https://freshstamp.example/offers";
        WebViewManager page = Robolectric.buildActivity(WebViewManager.class,
                new Intent(application, WebViewManager.class).putExtra("gwURL", url)).setup().get();
        // The page is walked by position. The header holds the image and then the Cancel button.
        // The body holds the progress container and then a container whose second child is the
        // WebView.
        ViewGroup screen = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup header = (ViewGroup) screen.getChildAt(0);
        ViewGroup body = (ViewGroup) screen.getChildAt(1);
        Button cancel = (Button) header.getChildAt(1);
        WebView webView = (WebView) ((ViewGroup) body.getChildAt(1)).getChildAt(1);

        assertEquals(R.drawable.gw_header, shadowOf(((ImageView) header.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals("Cancel", cancel.getText().toString());
        assertEquals(0xFF2E7D32, cancel.getCurrentTextColor());
        assertTrue(((ViewGroup) body.getChildAt(0)).getChildAt(0) instanceof ProgressBar);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The page's own URL stays in the WebView (false). A market: link returns true and is
        // started as an ACTION_VIEW intent instead.
        assertFalse(client.shouldOverrideUrlLoading(webView, url));
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=com.calrario.freshstamp"));
        Intent market = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.calrario.freshstamp", market.getDataString());

        client.onPageFinished(webView, url);
        // Finishing the load hides the progress container.
        assertEquals(View.GONE, body.getChildAt(0).getVisibility());
        cancel.performClick();
        // Cancel finishes the page.
        assertTrue(page.isFinishing());
    }
}
