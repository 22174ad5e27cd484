/*
 * Lets a user import stamps by entering an email address. The floating button stays hidden until
 * the text matches the platform's email pattern. A tap stores the address, sends it with the app
 * id to a web request, and reads back a plain stamp count. A numeric reply is added to the stored
 * redeem count, capped at the card's total, and marks the user as opted in; the activity then
 * finishes with RESULT_OK, or with RESULT_CANCELED when the reply is not an integer. Preference
 * editors are opened in onCreate before any listener can use them.
 */
package com.calrario.freshstamp.loyalty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calrario.freshstamp.R;
import com.calrario.freshstamp.utilities.DataFromWeb;
import com.calrario.freshstamp.utilities.Utilities;
import com.calrario.geowavesdk.Geowave;

public class LoyaltyImportStamps extends AppCompatActivity
{
    /**
     * Each string is both the name of a preferences file and a key inside that file, read from
     * string resources in readSharedPreferences.
     */
    private String optInPref, redeemPref, emailPref;
    private SharedPreferences sharedPrefRedeem;
    private SharedPreferences sharedPrefOptIn;
    private SharedPreferences sharedPrefEmail;
    /**
     * Editors are created once and reused for every write; they stay null until
     * readSharedPreferences runs.
     */
    private SharedPreferences.Editor editorRedeem, editorOptIn, editorMail;
    /**
     * Cap for the redeemed stamp count, taken from the launching intent's "totalNumStamps" extra,
     * or 0 when that extra is absent.
     */
    private int stampsTotal;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_activity_layout);

        //Inflate the layout
        ViewStub stub = (ViewStub) findViewById(R.id.genericLayoutViewStub);
        stub.setLayoutResource(R.layout.activity_loyalty_register);
        stub.inflate();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

        final EditText edtxtEmail = (EditText) findViewById(R.id.edtxtEmail);
        final TextView txtTerms = (TextView) findViewById(R.id.txtRegTerms);

        stampsTotal = getIntent().getIntExtra("totalNumStamps", 0);

        final Intent i = getIntent();
        // Selects the asset file whose terms are shown; it is -1 when the extra is missing.
        int paramNumber = i.getIntExtra("loyaltyParam", -1);

        // Terms are loaded only when the launching intent carries an action; otherwise the terms
        // view keeps the text from its layout.
        if(i != null && i.getAction() != null)
        {
            // The asset name comes from formatting str_app_feature with paramNumber, and the first
            // loyalty entry's terms fill the view.
            String jsonLoyaltyLoader = Utilities.loadJSONFromAsset(
                    getApplicationContext(),
                    getResources().getString(
                            R.string.str_app_feature,
                            paramNumber));

            LoyaltyEntity loyaltySettings = LoyaltyEntity.objectFromData(jsonLoyaltyLoader);
            txtTerms.setText(loyaltySettings.getLoyalty().get(0).getTerms());
        }

        // Focus goes to the terms view, so the email field does not start with focus.
        txtTerms.requestFocus();

        // Both views are forced visible, then the button is hidden; it reappears only once the
        // email text matches the pattern.
        fab.setVisibility(View.VISIBLE);
        edtxtEmail.setVisibility(View.VISIBLE);

        fab.hide();

        // Must run before any listener below can fire, since the click handler writes through the
        // editors this call creates.
        readSharedPreferences();

        // Runs both when the field gains focus and when it loses it; an invalid address shows the
        // error message and hides the button each time.
        edtxtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (android.util.Patterns.EMAIL_ADDRESS.matcher(edtxtEmail.getText()).matches())
                {
                    fab.show();
                }
                else
                {
                    edtxtEmail.setError( getString(R.string.str_err_email));
                    fab.hide();
                }
            }
        });

        // Rechecks the whole field after every edit, so deleting one character from a valid
        // address hides the button again.
        edtxtEmail.addTextChangedListener(new TextWatcher()
        {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s)
            {
                if (android.util.Patterns.EMAIL_ADDRESS.matcher(edtxtEmail.getText()).matches())
                {
                    fab.setFocusable(true);
                    fab.show();
                } else
                    fab.hide();
            }
        });

        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                fab.setEnabled(false); // one import per tap while the server answers
                Geowave.startUsingLocationServices();

                // The email is committed before the request is sent, so it stays stored even when
                // the reply turns out to be invalid.
                editorMail.putString(getString(R.string.str_shared_pref_email), String.valueOf(edtxtEmail.getText()));
                editorMail.commit();

                // The task is started with three strings: the request address from resources, the
                // typed email and the app id; its reply text arrives in onPostExecute.
                new DataFromWeb.URLTask() {
                    @Override
                    protected void onPostExecute(String output) {
                        // Read when the reply arrives, so the sum starts from the count stored at
                        // that moment.
                        int stampsFilled = sharedPrefRedeem.getInt(redeemPref, 0);

                        Log.d("url","Num Stamps: " + output);
                        Intent returnIntent = new Intent();

                        // An empty string here means the reply was not an integer; errorCode has
                        // then already shown the error toast.
                        if(!validateStampsNumber(output).equals("")) {
                            Log.d("stamps", "validateStampsNumber(output)= " + validateStampsNumber(output));
                            int importedStamps = Integer.parseInt(validateStampsNumber(output));

                            // Clamps to the card size: with 7 stored, 5 imported and a total of
                            // 10, the sum 12 becomes 10; importing 2 instead gives 9.
                            if (stampsFilled + importedStamps >= stampsTotal) {
                                stampsFilled = stampsTotal;
                            } else {
                                stampsFilled += importedStamps;
                            }

                            editorRedeem.putInt(redeemPref, stampsFilled);
                            editorRedeem.commit();
                            // A successful import also records opt-in as the integer 1 in the
                            // opt-in file.
                            editorOptIn.putInt(getString(R.string.str_shared_pref_optin), 1);
                            editorOptIn.commit();

                            // Both branches finish the activity, so the button disabled on tap is
                            // not needed again.
                            setResult(Activity.RESULT_OK, returnIntent);
                            finish();
                        }
                        else
                        {
                            setResult(Activity.RESULT_CANCELED, returnIntent);
                            finish();
                        }
                            Log.d("url", "output=" + output);
                    }
                }.execute(
                        getResources().getString(R.string.str_stamp_api_request),
                        String.valueOf(edtxtEmail.getText()),
                        getResources().getString(R.string.gw_app_id));


            }

            // Returns the reply as its integer text, or "" when errorCode rejects it; for example
            // "12" gives "12" and "abc" gives "".
            private String validateStampsNumber(String output)
            {
                String result = "";
                if(errorCode(output)) {
                    int downloadedStampsNumber = Integer.parseInt(output);
                    result = String.valueOf(downloadedStampsNumber);
                }
                return result;
            }

            // Checks that the reply parses as an int; on failure it shows the bad-response toast
            // and returns false, so each call with bad input shows one toast.
            private boolean errorCode(String output)
            {
                boolean valid = true;

                try {
                    Integer.parseInt(output);
                } catch (NumberFormatException e) {
                    Toast.makeText(LoyaltyImportStamps.this,
                            getString(R.string.str_err_server_bad_response),
                            Toast.LENGTH_LONG).show();
                    valid = false;
                }

                return valid;
            }
        });
    }

    /**
     * Opens three private preference files, each named by its string resource, and keeps one
     * editor for each.
     */
    private void readSharedPreferences()
    {
        redeemPref = getString(R.string.str_shared_pref_redeem);
        sharedPrefRedeem = getSharedPreferences(redeemPref, Context.MODE_PRIVATE);
        editorRedeem = sharedPrefRedeem.edit();

        optInPref = getString(R.string.str_shared_pref_optin);
        sharedPrefOptIn = getSharedPreferences(optInPref, Context.MODE_PRIVATE);
        editorOptIn = sharedPrefOptIn.edit();

        emailPref = getString(R.string.str_shared_pref_email);
        sharedPrefEmail = getSharedPreferences(emailPref, Context.MODE_PRIVATE);
        editorMail = sharedPrefEmail.edit();
    }
}
