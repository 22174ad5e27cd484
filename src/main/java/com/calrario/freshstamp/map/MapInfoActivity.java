/*
 * Shows details for one store taken from a JSON asset. The asset is picked by the "mParam1" extra
 * and the store by its position "infoID" in the location list, both defaulting to 0. It fills the
 * description and image, then adds buttons to one container: a call button if a phone is set, an
 * email button if an address is set, and one button per link in list order. Each button keeps its
 * target in its tag; link buttons are classified on tap and open a web view, place a call, open an
 * email chooser or open a maps link. Calls require the CALL_PHONE permission first.
 */
package com.calrario.freshstamp.map;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrario.freshstamp.R;
import com.calrario.freshstamp.utilities.Utilities;
import com.calrario.freshstamp.webview.FullWebView;

import java.util.ArrayList;
import java.util.List;

public class MapInfoActivity extends AppCompatActivity
{
    private MapEntity mapSettings;
    /**
     * Request code passed with each CALL_PHONE request so that a result can be matched to it.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_activity_layout);

        //Inflate layout
        ViewStub stub = (ViewStub) findViewById(R.id.genericLayoutViewStub);
        stub.setLayoutResource(R.layout.activity_map_info);
        stub.inflate();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        int mParam1 = getIntent().getIntExtra("mParam1",0);
        int infoID = getIntent().getIntExtra("infoID", 0);

        String jsonLoader = Utilities.loadJSONFromAsset(
                getApplicationContext(),
                getResources().getString(
                        R.string.str_app_feature,
                        mParam1));

        //Load Map Settings
        mapSettings = MapEntity.objectFromData(jsonLoader);

        LinearLayout headerLayoutButton = (LinearLayout) findViewById(R.id.list_button);
        // Clears whatever the container held before the buttons below are added.
        headerLayoutButton.removeAllViews();

        headerLayoutButton.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                2.1317551E9f));

        // One params object, with margins in pixels, is shared by every added button.
        LinearLayout.LayoutParams buttonsLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                2.1317551E9f);

        buttonsLayout.setMargins(20,10,20,0);

        List<Button> buttons = new ArrayList<Button>();

        // infoID must be a valid index into the location list, otherwise get throws.
        String phone = mapSettings.getMap().getLocations().get(infoID).getPhone();
        String email = mapSettings.getMap().getLocations().get(infoID).getEMail();

        TextView txtContentText = (TextView) findViewById(R.id.textContent);
        txtContentText.setText(mapSettings.getMap().getLocations().get(infoID).getDescription());

        ImageView storeImage = (ImageView) findViewById(R.id.storeImage);
        // The image string is a drawable resource name looked up by name in this package; an empty
        // name leaves the layout's image as it is.
        if(!mapSettings.getMap().getLocations().get(infoID).getImage().equals("")){
            storeImage.setImageResource(getResources().getIdentifier(
                    mapSettings.getMap().getLocations().get(infoID).getImage(),
                    "drawable",
                    getPackageName()));
        }

        if(!phone.isEmpty()){
            // The theme wrapper over the application context gives each created button the
            // MyMaterialTheme style.
            Button buttonCall = new Button(new ContextThemeWrapper(getApplication(), R.style.MyMaterialTheme));

            buttonCall.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.loyalty_button_text_color));
            buttonCall.setTag(mapSettings.getMap().getLocations().get(infoID).getPhone());
            buttonCall.setOnClickListener(getOnClickDoCall(buttonCall));
            headerLayoutButton.addView(buttonCall,buttonsLayout);
        }

        if(!email.isEmpty()){
            Button buttonEmail = new Button(new ContextThemeWrapper(getApplication(), R.style.MyMaterialTheme));

            buttonEmail.setTag(mapSettings.getMap().getLocations().get(infoID).getEMail());
            buttonEmail.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.loyalty_button_text_color));
            buttonEmail.setOnClickListener(getOnClickDoEmail(buttonEmail));
            headerLayoutButton.addView(buttonEmail,buttonsLayout);
        }

        // Each link button gets its list position as its view id, so the next loop can fetch the
        // matching link name; with three links the ids are 0, 1 and 2.
        for(int x = 0; x < mapSettings.getMap().getLocations().get(infoID).getURLs().size(); x++)
        {
            Button button = new Button(new ContextThemeWrapper(getApplication(), R.style.MyMaterialTheme));
            button.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.loyalty_button_text_color));
            button.setId(x);
            button.setTag(mapSettings.getMap().getLocations().get(infoID).getURLs().get(x).getURL());
            buttons.add(button);
        }

        // Link buttons are added after the call and email buttons, so they come last in the
        // container.
        for(Button b : buttons)
        {
            b.setOnClickListener(getOnClickUrlButton(b, mapSettings.getMap().getLocations().get(infoID).getURLs().get(b.getId()).getName()));
            headerLayoutButton.addView(b,buttonsLayout);
        }
    }

    /**
     * Sets the button's label now and returns a listener that reads the link from the tag when
     * tapped.
     */
    private View.OnClickListener getOnClickUrlButton( final Button button, String text)
    {
        button.setText(text);
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The utility maps the tag to a type label; a label other than the four cases
                // below makes the tap do nothing.
                switch(Utilities.verifyURLTypeIsValidOne(String.valueOf(button.getTag()), true))
                {
                    case "WebURL":
                        Intent intentWebURL = new Intent(MapInfoActivity.this, FullWebView.class);
                        // FullWebView is given the address in the "appSplashUrl" extra.
                        intentWebURL.putExtra("appSplashUrl", String.valueOf(button.getTag()));
                        startActivity(intentWebURL);
                        break;

                    case "PhoneNumber":
                        // Without the permission, this tap only requests it and places no call.
                        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            requestCallPermission();
                        } else {
                            Intent intentPhoneCall = new Intent(Intent.ACTION_CALL);
                            // Whitespace is stripped first, so "555 123 4567" dials as
                            // "5551234567".
                            final String phoneNumber = String.valueOf(button.getTag()).replaceAll("\\s+","");
                            intentPhoneCall.setData(Uri.parse("tel: " + phoneNumber));
                            startActivity(intentPhoneCall);
                        }
                        break;

                    case "EMailURL":
                        startEmailChooser(button.getTag());
                        break;

                    case "MapsURL":
                        // ACTION_VIEW hands the raw link to whichever app handles it.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.valueOf(button.getTag()))));
                        break;
                }
            }
        };
    }

    /**
     * Labels the button with its phone number; the tap follows the same path as the "PhoneNumber"
     * case above.
     */
    private View.OnClickListener getOnClickDoCall( final Button button)
    {
        button.setText(String.valueOf(button.getTag()));
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {


                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    requestCallPermission();
                } else {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    final String phoneNumber = String.valueOf(button.getTag()).replaceAll("\\s+","");
                    intent.setData(Uri.parse("tel: " + phoneNumber));
                    startActivity(intent);
                }
            }
        };
    }

    /**
     * Labels the button with its address; a tap opens the same chooser as an "EMailURL" link.
     */
    private View.OnClickListener getOnClickDoEmail(final Button button) {

        button.setText(String.valueOf(button.getTag()));

        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startEmailChooser(button.getTag());
            }
        };
    }

    private void startEmailChooser(Object address)
    {
        // The address object is turned into text by concatenation, giving a mailto URI.
        String uriText =
                "mailto:" + address;

        // ACTION_SENDTO with a mailto URI limits the targets to apps that handle email; the
        // subject is the str_subject text, a space and the app name.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uriText));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.str_subject) + " " + getString(R.string.app_name));
        startActivity(Intent.createChooser(emailIntent, "Chooser Title"));
    }

    /**
     * Requests the Call permission.
     * The permission is requested directly, whether or not a rationale should be shown.
     */
    private void requestCallPermission() {
        // Permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CALL_PHONE)) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL);
        } else {
            // Request the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL);
        }
    }
}
