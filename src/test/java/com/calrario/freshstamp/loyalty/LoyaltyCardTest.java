/*
 * Drives the main activity's stamp card through Robolectric, from the Scan button through the
 * permission requests and QRCodeScanner back to the stored count and the stamp views. Each test
 * starts a fresh activity. The helpers read two SharedPreferences files directly: "redeem" holds
 * the stamp count and "lastTimeStamp" the minute of the last shop scan. scan() plays both sides of
 * the scanner exchange. It captures the intent the card started, builds the scanner from it, feeds
 * it a decoded code and, only if the scanner finishes, delivers the scanner's result back to the
 * card.
 */
package com.calrario.freshstamp.loyalty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import com.calrario.freshstamp.MainActivity;
import com.calrario.freshstamp.R;
import com.calrario.freshstamp.camera.QRCodeScanner;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** Collecting and redeeming stamps on the launcher's card. */
@RunWith(RobolectricTestRunner.class)
public class LoyaltyCardTest {
    private ActivityController<MainActivity> launcher;
    private MainActivity activity;
    private Context context;

    @Before
    public void startLauncher() {
        context = org.robolectric.RuntimeEnvironment.getApplication();
        // setup() takes the activity to resumed, so the card is laid out before any click.
        launcher = Robolectric.buildActivity(MainActivity.class).setup();
        activity = launcher.get();
    }

    private void grantPermissions() {
        // Scan asks for the camera and then location before opening the scanner, so every test
        // that expects the scanner grants both first.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private Button button() {
        return (Button) activity.findViewById(R.id.btnRegister);
    }

    private int savedStamps() {
        // The file and the key are both named "redeem". A missing value reads as 0 stamps.
        return context.getSharedPreferences("redeem", 0).getInt("redeem", 0);
    }

    private String lastStampTime() {
        // null means that no shop scan has been recorded.
        return context.getSharedPreferences("lastTimeStamp", 0).getString("lastTimeStamp", null);
    }

    /** Presses Scan, hands the scanner the code it reads, and its answer back to the card. */
    private QRCodeScanner scan(String code) {
        button().performClick();
        Intent scannerIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(QRCodeScanner.class.getName(), scannerIntent.getComponent().getClassName());
        QRCodeScanner scanner = Robolectric.buildActivity(QRCodeScanner.class, scannerIntent).setup().get();
        scanner.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        // Only a finishing scanner has a result to return. For an unmatched code the scanner stays
        // open and the card receives nothing.
        if (scanner.isFinishing()) {
            shadowOf(activity).receiveResult(scannerIntent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        }
        return scanner;
    }

    private int filledStamps() {
        return filledStamps(activity);
    }

    static int filledStamps(Activity activity) {
        int filled = 0;
        for (int row : new int[] {R.id.lLayUp, R.id.lLayDown}) {
            LinearLayout stamps = (LinearLayout) activity.findViewById(row);
            for (int i = 0; i < stamps.getChildCount(); i++) {
                // A stamp counts as filled only when its background was created from
                // stamp_checked. Any other background counts as empty.
                if (shadowOf(stamps.getChildAt(i).getBackground()).getCreatedFromResId() == R.drawable.stamp_checked) filled++;
            }
        }
        return filled;
    }

    @Test
    public void scanningTheShopCodeAddsAStampAndRecordsTheTime() {
        grantPermissions();
        // The time is stored to the minute. The assertion accepts the minute before the scan or
        // the current one, so crossing a minute boundary mid-test doesn't fail it.
        SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String before = minutes.format(new Date());
        scan("FRESHSTAMP-SHOP-CODE");

        assertEquals(1, savedStamps());
        assertEquals(1, filledStamps());
        assertTrue(lastStampTime().equals(before) || lastStampTime().equals(minutes.format(new Date())));
        assertEquals("Scan", button().getText().toString());
    }

    @Test
    public void scanAsksForTheCameraThenTheLocationPermission() {
        button().performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Once the camera is granted, the next click moves on to the location request.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA);
        button().performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void tooSoonAfterTheLastStampWarnsAndOpensNoScanner() {
        grantPermissions();
        scan("FRESHSTAMP-SHOP-CODE");
        // Clears the toasts from the first scan, so the latest toast is the one the second click
        // shows.
        ShadowToast.reset();

        button().performClick();

        // No started activity means that the scanner was never opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.str_time_between_stamps_warning), ShadowToast.getTextOfLatestToast());
        assertEquals(1, savedStamps());
    }

    @Test
    public void aStampOlderThanTheMinimumTimeAllowsTheNextScan() {
        grantPermissions();
        // A stamp two hours old, written in the same minute format, has to be past the minimum
        // gap, because the scan is accepted.
        String twoHoursAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() - 2 * 3600000));
        context.getSharedPreferences("lastTimeStamp", 0).edit().putString("lastTimeStamp", twoHoursAgo).commit();

        scan("FRESHSTAMP-SHOP-CODE");

        assertEquals(1, savedStamps());
    }

    @Test
    public void theMasterCodeAddsAStampWithoutRecordingTheTime() {
        grantPermissions();
        scan("FRESHSTAMP-MASTER-CODE");

        assertEquals(1, savedStamps());
        // The master code leaves lastTimeStamp unset.
        assertNull(lastStampTime());
    }

    @Test
    public void anyOtherCodeKeepsScanning() {
        grantPermissions();
        QRCodeScanner scanner = scan("SOME-OTHER-SHOP");

        // An unmatched code leaves the scanner running, and no stamp is saved.
        assertFalse(scanner.isFinishing());
        assertEquals(0, savedStamps());
    }

    @Test
    public void theLastStampTurnsTheButtonToRedeemAndRedeemEmptiesTheCard() {
        grantPermissions();
        // Five saved stamps plus one scan fill all six.
        context.getSharedPreferences("redeem", 0).edit().putInt("redeem", 5).commit();
        scan("FRESHSTAMP-MASTER-CODE");
        assertEquals(6, filledStamps());
        assertEquals("Redeem", button().getText().toString());

        button().performClick();
        // Runs the tasks pending on the main looper before the toast, the count and the views are
        // checked.
        ShadowLooper.idleMainLooper();

        assertEquals(activity.getString(R.string.str_loyalty_thank_you), ShadowToast.getTextOfLatestToast());
        assertEquals(0, savedStamps());
        assertEquals(0, filledStamps());
        assertEquals("Scan", button().getText().toString());
        // Redeeming shows a ProgressDialog countdown whose message starts with the
        // loyalty_redemption string.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(activity.getString(R.string.loyalty_redemption)));

        // Leaving the card during the countdown ends the countdown and its dialog
        launcher.pause().stop().destroy();
        // Advancing the main looper two seconds runs any countdown ticks that were still due. The
        // dialog must stay closed after them.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(dialog.isShowing());
    }
}
