/*
 * Tests the store page opened from the main activity's menu. The page fills list_button with
 * buttons, and each button starts an intent that depends on the kind of its entry. Helpers find a
 * button by its exact text and capture the intent its click started, unwrapping a chooser to the
 * intent it offers. The tests cover the e-mail, web, maps and phone buttons, the phone permission
 * request, and a location with no image, phone or e-mail.
 */
package com.calrario.freshstamp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrario.freshstamp.MainActivity;
import com.calrario.freshstamp.R;
import com.calrario.freshstamp.utilities.Utilities;
import com.calrario.freshstamp.webview.FullWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store page of the map feature, opened from the launcher's menu. */
@RunWith(RobolectricTestRunner.class)
public class MapInfoActivityTest {

    private MapInfoActivity openFromLauncher() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        shadowOf(launcher).clickMenuItem(R.id.action_store_info);
        // The page is built from the intent the menu click started, so it gets exactly the extras
        // the main activity put there.
        return Robolectric.buildActivity(MapInfoActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    private static Button button(MapInfoActivity store, String text) {
        LinearLayout buttons = (LinearLayout) store.findViewById(R.id.list_button);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((Button) buttons.getChildAt(i)).getText().toString().equals(text)) return (Button) buttons.getChildAt(i);
        }
        // Fails the test when no button has exactly this text.
        throw new AssertionError("no button " + text);
    }

    /** Clicks a button and answers the intent it starts (a chooser's answers its target). */
    private static Intent click(MapInfoActivity store, String text) {
        button(store, text).performClick();
        Intent started = shadowOf(store).getNextStartedActivity();
        // For a chooser, the intent under EXTRA_INTENT is returned, so the tests check the real
        // target.
        return Intent.ACTION_CHOOSER.equals(started.getAction()) ? (Intent) started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
    }

    @Test
    public void storePageShowsTheLocationAndItsButtons() {
        MapInfoActivity store = openFromLauncher();

        assertEquals("Our coffee shop in the Baixa, open every day from 8:00 to 20:00.",
                ((TextView) store.findViewById(R.id.textContent)).getText().toString());
        assertEquals(R.drawable.store_front,
                shadowOf(((ImageView) store.findViewById(R.id.storeImage)).getDrawable()).getCreatedFromResId());
        assertEquals(6, ((LinearLayout) store.findViewById(R.id.list_button)).getChildCount());

        Intent email = click(store, "baixa@freshstamp.example");
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:baixa@freshstamp.example", email.getDataString());
        assertEquals("Question about FreshStamp", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void eachUrlButtonActsByItsType() {
        MapInfoActivity store = openFromLauncher();

        Intent web = click(store, "Website");
        assertEquals(FullWebView.class.getName(), web.getComponent().getClassName());
        // A web URL opens FullWebView with the URL in the appSplashUrl extra.
        assertEquals("https://freshstamp.example/baixa", web.getStringExtra("appSplashUrl"));

        Intent mail = click(store, "Write to the shop");
        assertEquals("mailto:orders@freshstamp.example", mail.getDataString());

        Intent maps = click(store, "Directions");
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // Directions give an ACTION_VIEW intent whose data is the geo: URI.
        assertEquals("geo:38.7107,-9.1366?q=FreshStamp+Coffee", maps.getDataString());

        // With CALL_PHONE granted, the call button starts ACTION_CALL directly instead of asking
        // for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Intent call = click(store, "Call the shop");
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel: +351210000001", call.getDataString());
        // Trace for "+351 210 000 001" with phone numbers off: it is not an e-mail address. It has
        // no scheme, its host reads as "", and its path doesn't start with /maps. The phone check
        // is skipped, so the result falls through to WebURL.
        assertEquals("WebURL", Utilities.verifyURLTypeIsValidOne("+351 210 000 001", false));
    }

    @Test
    public void callingWithoutThePhonePermissionAsksForIt() {
        MapInfoActivity store = openFromLauncher();

        // The button labelled with the number itself, tapped while CALL_PHONE isn't granted.
        button(store, "+351 210 000 000").performClick();

        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(store).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void aLocationWithoutImagePhoneOrEmailShowsOnlyItsUrls() {
        // Built directly rather than from the menu. mParam1 2 and infoID 1 select the location
        // under test.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapInfoActivity.class)
                .putExtra("mParam1", 2).putExtra("infoID", 1);
        MapInfoActivity store = Robolectric.buildActivity(MapInfoActivity.class, intent).setup().get();

        // With no image, phone or e-mail, the image view has no drawable and a single URL button
        // remains.
        assertNull(((ImageView) store.findViewById(R.id.storeImage)).getDrawable());
        assertEquals(1, ((LinearLayout) store.findViewById(R.id.list_button)).getChildCount());
        assertEquals("Ferry times", ((Button) ((LinearLayout) store.findViewById(R.id.list_button)).getChildAt(0)).getText().toString());
    }
}
