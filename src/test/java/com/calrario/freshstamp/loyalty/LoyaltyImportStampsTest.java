/*
 * Tests the import screen opened from the main activity's menu. The user enters an e-mail, sends
 * it to the stamps server with the floating button, and the card takes up the returned count. The
 * fields are rebuilt for each test, so each test gets a new main activity. Only tests that need an
 * answer start a server, and @After stops it. The answer arrives off the main thread, so
 * importStamps polls until the screen finishes and then passes its result to the main activity by
 * hand.
 */
package com.calrario.freshstamp.loyalty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calrario.freshstamp.MainActivity;
import com.calrario.freshstamp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Paths;

import standin.StandInServer;

/** Importing stamps by e-mail, opened from the launcher's menu. */
@RunWith(RobolectricTestRunner.class)
public class LoyaltyImportStampsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
    private StandInServer server;
    private Intent importIntent;
    private LoyaltyImportStamps importer;

    @After
    public void stopServer() {
        // server is null when a test never started one.
        if (server != null) server.stop();
    }

    private void startServer() throws Exception {
        // Listens on StandInServer.DEFAULT_PORT with the stubs/data directory.
        // anAnswerThatIsNoNumber binds a plain HttpServer to the same port.
        server = new StandInServer(StandInServer.DEFAULT_PORT, Paths.get("stubs", "data"));
        server.start();
    }

    private void openImport() {
        shadowOf(launcher).clickMenuItem(R.id.action_import_stamps);
        ShadowActivity.IntentForResult started = shadowOf(launcher).getNextStartedActivityForResult();
        // Only the low 16 bits of the request code are compared, so a code with higher bits set
        // still matches 3.
        assertEquals(3, started.requestCode & 0xffff);
        importIntent = started.intent;
        importer = Robolectric.buildActivity(LoyaltyImportStamps.class, importIntent).setup().get();
    }

    private FloatingActionButton fab() {
        return (FloatingActionButton) importer.findViewById(R.id.fab);
    }

    private void enterEmail(String email) {
        EditText edtxtEmail = (EditText) importer.findViewById(R.id.edtxtEmail);
        edtxtEmail.setText(email);
        // Setting the text doesn't validate it. The check runs on focus loss, so the listener is
        // called with hasFocus false and the main looper is then idled.
        edtxtEmail.getOnFocusChangeListener().onFocusChange(edtxtEmail, false);
        ShadowLooper.idleMainLooper();
    }

    /** Sends the e-mail, waits for the server's answer, which the click doesn't, and hands it back to the card. */
    private void importStamps(String email) throws InterruptedException {
        enterEmail(email);
        fab().performClick();
        // Right after the click the screen is still open and the button is disabled, so it can't
        // be pressed again while the request runs.
        assertFalse(importer.isFinishing());
        assertFalse(fab().isEnabled());
        // Polls every 50 ms for up to 10 s. Sleeping lets the background request finish, and
        // idling the looper delivers its result.
        for (int wait = 0; wait < 10000 && !importer.isFinishing(); wait += 50) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(importer.isFinishing());
        shadowOf(launcher).receiveResult(importIntent, shadowOf(importer).getResultCode(), shadowOf(importer).getResultIntent());
    }

    private int savedStamps() {
        return context.getSharedPreferences("redeem", 0).getInt("redeem", 0);
    }

    @Test
    public void importAddsTheServersStampsToTheCard() throws Exception {
        startServer();
        openImport();
        assertTrue(((TextView) importer.findViewById(R.id.txtRegTerms)).getText().toString().startsWith("By importing your stamps"));

        importStamps("ana@freshstamp.example");

        assertEquals(Activity.RESULT_OK, shadowOf(importer).getResultCode());
        // Starting from an empty card, 2 stamps are saved after the import.
        assertEquals(2, savedStamps());
        // A successful import also stores the opt-in flag as 1 and the e-mail address.
        assertEquals(1, context.getSharedPreferences("optIn", 0).getInt("optIn", 0));
        assertEquals("ana@freshstamp.example", context.getSharedPreferences("email", 0).getString("email", null));
        // Picks the stamps request out of everything the server recorded, by its path. Its AppID
        // form field must be 1001.
        assertEquals("1001", server.getRequests().stream()
                .filter(r -> r.get("path").equals("/api/stamps")).findFirst().get().get("AppID"));
        // The card's views update as well as the stored count.
        assertEquals(2, LoyaltyCardTest.filledStamps(launcher));
    }

    @Test
    public void aBadEmailShowsTheErrorAndNoButton() {
        openImport();
        enterEmail("ana at freshstamp");

        // An invalid address shows the str_err_email error and hides the send button, so nothing
        // can be sent.
        assertEquals(importer.getString(R.string.str_err_email), ((EditText) importer.findViewById(R.id.edtxtEmail)).getError());
        assertEquals(View.GONE, fab().getVisibility());
    }

    @Test
    public void importedStampsStopAtTheCardsTotal() throws Exception {
        startServer();
        // One saved stamp plus the imported ones must stop at six, the card's total. Reaching six
        // also turns the button to Redeem.
        context.getSharedPreferences("redeem", 0).edit().putInt("redeem", 1).commit();
        openImport();

        importStamps("bruno@freshstamp.example");

        assertEquals(6, savedStamps());
        assertEquals("Redeem", ((Button) launcher.findViewById(R.id.btnRegister)).getText().toString());
    }

    @Test
    public void anEmptyAnswerShowsTheBadResponseAndCancels() throws Exception {
        // No server is started, so nothing answers on the port. The import must still finish,
        // cancelled.
        openImport();

        importStamps("ana@freshstamp.example");

        assertBadResponseCancelled();
    }

    @Test
    public void anAnswerThatIsNoNumberShowsTheBadResponseAndCancels() throws Exception {
        // Binds the same port with a handler that answers every path with status 200 and text that
        // isn't a number.
        HttpServer stampsServer = HttpServer.create(new InetSocketAddress("localhost", StandInServer.DEFAULT_PORT), 0);
        stampsServer.createContext("/", exchange -> {
            // A length of 0 selects a chunked body of any length, and close() ends it.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("Unknown e-mail".getBytes());
            exchange.close();
        });
        stampsServer.start();
        try {
            openImport();
            importStamps("ana@freshstamp.example");
        } finally {
            // Stopped with no delay inside finally, so the port is freed even when an assertion
            // fails.
            stampsServer.stop(0);
        }

        assertBadResponseCancelled();
    }

    private void assertBadResponseCancelled() {
        assertEquals(Activity.RESULT_CANCELED, shadowOf(importer).getResultCode());
        assertTrue(ShadowToast.showedToast(importer.getString(R.string.str_err_server_bad_response)));
        assertEquals(0, savedStamps());
        // The key is absent rather than 0, so a failed import doesn't write optIn at all.
        assertNull(context.getSharedPreferences("optIn", 0).getAll().get("optIn"));
    }
}
