package com.calrario.geowavesdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * Manages the webview including all controls and parameters
 */
public class WebViewManager extends Activity {
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                  ACTIVITY ATTACHMENT                                      //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any failure while building the screen, such as a missing gw_webview_image or
        // gw_webview_text resource or an intent without extras, is logged and leaves the activity
        // with no content view.
        try {
            // Registers this activity with Geowave and starts location and push services before
            // any view is built; destroyActivity in onDestroy is the counterpart.
            Geowave.initWithActivity(this);
            Geowave.startUsingLocationServices();
            Geowave.startUsingPushNotifications();

            // Set the rotation to portrait
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // Build all components of the emulated display
            final LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setBackgroundColor(Color.WHITE);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            // Weight sum 10 splits the height so the header gets 1 part and the web content 9,
            // that is 10% and 90% of the screen.
            linearLayout.setWeightSum(10);

            final LinearLayout headerElements = new LinearLayout(this);
            headerElements.setGravity(Gravity.CENTER_VERTICAL);
            headerElements.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            headerElements.setOrientation(LinearLayout.HORIZONTAL);
            // Within the header the image takes 4 of the 5 width parts and the close button 1.
            headerElements.setWeightSum(5);

            final LinearLayout webViewElements = new LinearLayout(this);
            webViewElements.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 9));
            webViewElements.setOrientation(LinearLayout.VERTICAL);

            ImageView calrarioImage = new ImageView(this);
            calrarioImage.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 4));
            // Two-step lookup: the string resource gw_webview_image holds the name of the drawable
            // to show.
            calrarioImage.setImageResource(getResources()
                    .getIdentifier(getString(getResources()
                                    .getIdentifier("gw_webview_image", "string", getPackageName())),
                            "drawable", getPackageName()));

            Button cancelButton = new Button(this);
            cancelButton.setBackgroundColor(Color.TRANSPARENT);
            cancelButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            cancelButton.setPadding(0, 0, 20, 0);
            cancelButton.setText(getString(getResources().getIdentifier("gw_webview_text", "string", getPackageName())));
            // getIdentifier returns 0 when the colour resource is absent, in which case the button
            // keeps its default text colour.
            if (getResources().getIdentifier("gw_webview_text_color", "color", getPackageName()) != 0)
                cancelButton.setTextColor(ContextCompat.getColor(getApplicationContext(),
                        getResources().getIdentifier("gw_webview_text_color", "color", getPackageName())));
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closing only finishes this activity; onDestroy then calls destroyActivity.
                    WebViewManager.this.finish();
                }
            });

            // This container and the refresh layout are both MATCH_PARENT in a vertical layout, so
            // the spinner takes the content area until onPageFinished sets it GONE and the web
            // view gets the space.
            final RelativeLayout progressBarLayout = new RelativeLayout(this);
            progressBarLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            final SwipeRefreshLayout swipeRefreshLayout = new SwipeRefreshLayout(this);
            swipeRefreshLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            ProgressBar progressBar = new ProgressBar(this);
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            progressBar.setLayoutParams(relativeParams);

            final WebView webView = new WebView(this);
            webView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            // setAcceptThirdPartyCookies exists only from API 21, hence the version check;
            // JavaScript is enabled on every version.
            webView.getSettings().setJavaScriptEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

            // Specifically over ride the web view client to collect Google Play Store links
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {

                    if (url != null && url.startsWith("market://")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                            return true;
                        } catch (Exception ex) {
                            Geowave.logMessageWithLevel("WebViewManager: Exception while OverridingUrlLoading -> Exception: " + ex, Log.ERROR);
                        }
                    }

                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Hidden on every page finish and never shown again, so reloads and later
                    // navigation show no spinner.
                    progressBarLayout.setVisibility(View.GONE);
                }
            });

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    webView.reload();
                    // Refreshing is cleared straight after reload is requested, so the pull
                    // indicator disappears without waiting for the page to load.
                    swipeRefreshLayout.setRefreshing(false);
                }
            });

            // Load page
            webView.loadUrl(getIntent().getExtras().getString("gwURL"));

            // Attach all levels of child views
            headerElements.addView(calrarioImage);
            headerElements.addView(cancelButton);

            progressBarLayout.addView(progressBar);

            // The web view is the refresh layout's only child, the view whose pull-down triggers
            // onRefresh.
            swipeRefreshLayout.addView(webView);

            webViewElements.addView(progressBarLayout);
            webViewElements.addView(swipeRefreshLayout);

            linearLayout.addView(headerElements);
            linearLayout.addView(webViewElements);

            // Set the content view to the linear layout created above
            this.setContentView(linearLayout);
        } catch (Exception ex) {
            Geowave.logMessageWithLevel("WebViewManager: Exception while Creating WebView Activity: " + ex, Log.ERROR);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passes this activity to Geowave.destroyActivity after the framework teardown, the
        // counterpart of initWithActivity in onCreate.
        Geowave.destroyActivity(this);
    }
}
