/*
 * Hosts the loyalty stamp card fragment, routes the options menu and ties the Geowave SDK to this
 * activity's lifecycle. onCreate adds LoyaltyCoreFragment only on a fresh start and otherwise
 * takes the fragment that the fragment manager restored, so loyaltyCoreFragment always refers to
 * the card on screen. The menu either starts the stamp import through that fragment, so the result
 * goes back to it, or opens the store map. Geowave is initialised in onCreate and released in
 * onDestroy; its start calls must come after initWithActivity, because without an instance they
 * only log and return.
 */
package com.calrario.freshstamp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.calrario.freshstamp.loyalty.LoyaltyCoreFragment;
import com.calrario.freshstamp.loyalty.LoyaltyImportStamps;
import com.calrario.freshstamp.map.MapInfoActivity;
import com.calrario.geowavesdk.Geowave;

/**
 * The launcher: shows the loyalty stamp card and starts Geowave.
 */
public class MainActivity extends AppCompatActivity implements LoyaltyCoreFragment.OnFragmentInteractionListener
{
    // Numbers of the app's features (str_app_feature)
    private static final int LOYALTY_FEATURE = 1;
    private static final int MAP_FEATURE = 2;
    /**
     * A request code for startActivityForResult rather than a feature number.
     */
    private static final int REQUEST_IMPORT_STAMPS = 3;

    private LoyaltyCoreFragment loyaltyCoreFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_activity_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A restored activity gets its fragment back from the fragment manager, so adding another
        // one here would stack a second card.
        if (savedInstanceState == null)
        {
            loyaltyCoreFragment = LoyaltyCoreFragment.newInstance(
                    String.valueOf(LOYALTY_FEATURE), getString(R.string.str_loyalty_title));
            getSupportFragmentManager().beginTransaction().add(R.id.genericLayout, loyaltyCoreFragment).commit();
        }
        else
            loyaltyCoreFragment = (LoyaltyCoreFragment) getSupportFragmentManager().findFragmentById(R.id.genericLayout);

        // Debug logging is a static flag, so turning it on first lets initWithActivity's own log
        // line appear.
        Geowave.enableDebugMessages();
        Geowave.initWithActivity(this);
        // Only sets a flag; the push token goes into the next session-start report.
        Geowave.startUsingPushNotifications();
        Geowave.startUsingLocationServices();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_import_stamps:
                Intent importStamps = new Intent(this, LoyaltyImportStamps.class);
                importStamps.setAction(Intent.ACTION_VIEW);
                importStamps.putExtra("loyaltyParam", LOYALTY_FEATURE);
                importStamps.putExtra("totalNumStamps", getResources().getInteger(R.integer.no_of_stamps));
                // Started from the fragment, so the result for REQUEST_IMPORT_STAMPS comes back to
                // LoyaltyCoreFragment's onActivityResult.
                loyaltyCoreFragment.startActivityForResult(importStamps, REQUEST_IMPORT_STAMPS);
                return true;

            case R.id.action_store_info:
                Intent storeInfo = new Intent(this, MapInfoActivity.class);
                storeInfo.putExtra("mParam1", MAP_FEATURE);
                storeInfo.putExtra("infoID", 0);
                startActivity(storeInfo);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFragmentInteraction(Uri uri)
    {
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Once no registered activity is left, Geowave disconnects location updates; a later
        // onCreate reconnects them through startUsingLocationServices.
        Geowave.destroyActivity(this);
    }
}
