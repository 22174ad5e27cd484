/*
 * Tests FullWebView, which loads its appSplashUrl extra into a WebView inside a swipe-refresh
 * layout and swaps in an error page when loading fails. The fields are rebuilt for each test, so
 * each test gets a new activity that is already set up. No real load happens, so the tests call
 * the WebViewClient that Robolectric recorded to play the load callbacks. The last test parses a
 * WebURL field with HtmlEntity.
 */
package com.calrario.freshstamp.webview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.calrario.freshstamp.R;
import com.calrario.freshstamp.html.HtmlEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

/** The full-screen web page, and the HTML feature's address. */
@RunWith(RobolectricTestRunner.class)
public class FullWebViewTest {
    private static final String PAGE = "https://freshstamp.example/baixa";

    private final FullWebView activity = Robolectric.buildActivity(FullWebView.class,
            new Intent(RuntimeEnvironment.getApplication(), FullWebView.class).putExtra("appSplashUrl", PAGE)).setup().get();
    private final WebView webView = (WebView) activity.findViewById(R.id.webViewFull);

    @Test
    public void loadsThePage() {
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aLoadErrorShowsTheErrorPageWhoseRefreshReloads() {
        // The four-argument callback, here with error code -2, counts as a failure of the page
        // itself.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", PAGE);

        assertEquals(View.GONE, activity.findViewById(R.id.webViewContainer).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webViewErrorPageContainer).getVisibility());

        activity.findViewById(R.id.btnWebViewErrorRefresh).performClick();
        // The page returns only once the reload finishes and onPageFinished is called.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);

        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webViewContainer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.webViewErrorPageContainer).getVisibility());
    }

    @Test
    public void anImageThatFailsToLoadLeavesThePageShown() {
        // A proxy builds a request whose getUrl is an image under the page. Every other method
        // answers false, so isForMainFrame is false.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(PAGE + "/logo.png") : false);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, image, new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        // The failed request wasn't for the main frame, so the page stays shown after it finishes.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.webViewContainer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.webViewErrorPageContainer).getVisibility());
    }

    @Test
    public void pullToRefreshLoadsThePageAgain() throws Exception {
        // Loads another URL first, so the check proves that the refresh loads PAGE again.
        webView.loadUrl("about:blank");
        // The refresh listener sits in SwipeRefreshLayout's private mListener field. It is read
        // through reflection and called as a pull would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_refresh_layout))).onRefresh();

        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void htmlEntityReadsTheWebUrl() {
        // A JSON object whose WebURL key holds the page URL.
        assertEquals(PAGE, HtmlEntity.objectFromData("{\"WebURL\":\"" + PAGE + "\"}").getWebURL());
    }
}
