/*
 * Shows a full-screen web page whose address comes from the launching intent's "appSplashUrl"
 * extra, in a portrait-locked toolbar screen with pull-to-refresh and an error panel. onCreate
 * inflates the page layout into a generic stub, looks up the views, then starts the load. The
 * WebViewClient callbacks and the refresh listener share the errorLoadingPage flag. A failed
 * main-frame load sets it and swaps in the error panel, and while it is set a finished load cannot
 * bring the page back; only the error button or a swipe clears it.
 */
package com.calrario.freshstamp.webview;

import android.annotation.TargetApi;
import android.content.pm.ActivityInfo;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.calrario.freshstamp.R;

public class FullWebView extends AppCompatActivity {
    private SwipeRefreshLayout swipeRefreshLayout;
    private View mViewGroupWebView;
    private View mViewGroupError;
    private Button btnWebError;
    /**
     * Set by the error callback and cleared by the retry button or a swipe; while true,
     * onPageFinished leaves the error panel in place, so a finished callback for the failed load
     * does not hide it.
     */
    private boolean errorLoadingPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.generic_activity_layout);
        // The generic layout holds a ViewStub, and the page layout is inflated into it; this must
        // happen before the findViewById calls below, which look up views from that inflated
        // layout.
        ViewStub genericActivityStub = (ViewStub) findViewById(R.id.genericLayoutViewStub);
        genericActivityStub.setLayoutResource(R.layout.activity_webview_full);
        genericActivityStub.inflate();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        mViewGroupWebView = findViewById(R.id.webViewContainer);
        mViewGroupError = findViewById(R.id.webViewErrorPageContainer);
        // Starts hidden but still taking space; the first error makes it VISIBLE and a later good
        // load makes it GONE.
        mViewGroupError.setVisibility(View.INVISIBLE);
        btnWebError = (Button) findViewById(R.id.btnWebViewErrorRefresh);

        final WebView webView = (WebView) findViewById(R.id.webViewFull);
        webView.getSettings().setDefaultTextEncodingName("utf-8");

        Bundle extras = getIntent().getExtras();
        // getExtras() returns null when the intent has no extras, so this screen must be started
        // with an appSplashUrl extra.
        webView.loadUrl(extras.getString("appSplashUrl"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                errorLoadingPage = true;
                mViewGroupWebView.setVisibility(View.GONE);
                mViewGroupError.setVisibility(View.VISIBLE);
                // The listener is set on each error, so each call replaces the one before and only
                // one stays attached.
                btnWebError.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is cleared in the same click handler, so onPageFinished for a
                        // good reload can restore the web view.
                        webView.reload();
                        errorLoadingPage = false;
                    }
                });
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every SSL error cancels the load instead of proceeding.
                handler.cancel();
            }
            // On API 23 and later this overload reports errors for each resource, so only
            // main-frame failures with other codes are passed to the legacy handler; a failed
            // image or script leaves the page shown.
            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                Log.d("web", "description: " + rerr.getDescription());
                Log.d("web", "error code: " + rerr.getErrorCode());
                // Redirect to the deprecated method for the page itself, except for error code -10
                if ( req.isForMainFrame() && rerr.getErrorCode() != ERROR_UNSUPPORTED_SCHEME ) {
                    onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
                }
                // The spinner stops for any error, including resource errors that leave the page
                // in view.
                swipeRefreshLayout.setRefreshing(false);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // hide the error view, showing the webView
                if (!errorLoadingPage) {
                    mViewGroupError.setVisibility(View.GONE);
                    mViewGroupWebView.setVisibility(View.VISIBLE);
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the flag before loading lets onPageFinished show the page again if this
                // attempt succeeds; the URL is read again from the intent extras.
                errorLoadingPage = false;
                Bundle extras = getIntent().getExtras();
                webView.loadUrl(extras.getString("appSplashUrl"));
            }
        });
    }
}
