/*
 * Runs a full-screen camera scanner limited to QR codes and locked to portrait, and checks each
 * decoded text against two strings passed in the launching intent as "key" and "masterkey". The
 * camera runs only between onResume and onPause. A match on "key" first records the current time,
 * to the minute, in the last-stamp preference, then returns the scanned text under "code" with
 * RESULT_OK. A master-key match returns the same way but leaves that time alone.
 */
package com.calrario.freshstamp.camera;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.calrario.freshstamp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * This class is responsible for scanning AIDC codes, in this case, QR codes.
 */
public class QRCodeScanner extends Activity implements ZXingScannerView.ResultHandler {

    //---------------------------------------------------------------------------------------------
    // Private Variables
    //---------------------------------------------------------------------------------------------
    private ZXingScannerView mScannerView;
    //---------------------------------------------------------------------------------------------
    // Activity Life Cycle
    //---------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mScannerView = new ZXingScannerView(this);
        mScannerView.setFocusableInTouchMode(true);
        // Only QR_CODE is in the list, so no other barcode format reaches handleResult.
        List<BarcodeFormat> mFormats = new ArrayList<BarcodeFormat>();
        mFormats.add(BarcodeFormat.QR_CODE);
        mScannerView.setFormats(mFormats);
        setContentView(mScannerView);                // Set the scanner view as the content view
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is registered again on every resume, together with startCamera, so scanning
        // continues after the activity comes back from the background.
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera();          // Start camera
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera
    }
    //---------------------------------------------------------------------------------------------
    // APIs
    //---------------------------------------------------------------------------------------------

    /**
     * This method handles the scanner returned results;
     * @param rawResult
     */
    @Override
    public void handleResult(Result rawResult) {

        String key = getIntent().getStringExtra("key");
        String masterKey = getIntent().getStringExtra("masterkey");

        Date now = new Date();

        // Runs of whitespace are collapsed to one space on both sides before comparing, so a
        // scanned "A\n  B" equals a key of "A B". The key branch is tested first, so if both
        // extras hold the same text, the timestamp is written.
        if (rawResult.getText().replaceAll("\\s+", " ").equals(key.replaceAll("\\s+", " "))) {
            final String lastStampTimePref = getString(R.string.str_shared_pref_lastTimeStamp);
            SharedPreferences sharedPrefLastTimeStamp = getSharedPreferences(lastStampTimePref, MODE_PRIVATE);
            SharedPreferences.Editor editorStampTime = sharedPrefLastTimeStamp.edit();
            // Stored as "yyyy-MM-dd HH:mm" text, which is the format the loyalty fragment parses
            // to enforce the gap between stamps.
            editorStampTime.putString(lastStampTimePref, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(now));
            editorStampTime.commit();
            Intent returnIntent = new Intent();
            returnIntent.putExtra("code", rawResult.getText());
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        } else if (rawResult.getText().replaceAll("\\s+", " ").equals(masterKey.replaceAll("\\s+", " "))) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("code", rawResult.getText());
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
        // When neither string matches, no result is set, and this call lets the view deliver the
        // next decoded frame, so scanning goes on.
        mScannerView.resumeCameraPreview(this);
    }
}
