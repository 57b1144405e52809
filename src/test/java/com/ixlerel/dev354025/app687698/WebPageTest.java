/*
 * Drives the custom page activity under Robolectric, calling its WebViewClient's callbacks
 * directly with hand-built request and error objects. Robolectric's WebView loads nothing and
 * makes no callbacks of its own. The tests cover the loaded asset page and title, which links
 * leave the WebView, the main-frame error that leads to a blank page and a retry dialog, back
 * handling after the renderer goes away, and Up navigation. Each test opens a fresh activity
 * through open().
 */
package com.ixlerel.dev354025.app687698;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * The web page screen: its content page, its link routing and its retry dialog, driven through
 * the WebViewClient the screen gives its WebView, as the WebView calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    private static final String PAGE = "file:///android_asset/Custompage_1587436591_af1ca472cb/index.html";

    private Custompage_1587436591_af1ca472cb open() {
        // setup runs through resume, so onCreate has loaded the page and installed the client.
        return Robolectric.buildActivity(Custompage_1587436591_af1ca472cb.class).setup().get();
    }

    private static WebView webView(Custompage_1587436591_af1ca472cb page) {
        return (WebView) page.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Custompage_1587436591_af1ca472cb page) {
        // The shadow hands back the client the activity set on its WebView.
        return shadowOf(webView(page)).getWebViewClient();
    }

    /** The request a WebView (API 24 and later) hands its client for a main-frame url. */
    private static WebResourceRequest request(final String url) {
        // Every request reports itself as the main frame. The subresource error below differs only
        // by URL, so the client must tell them apart by comparing URLs.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError error() {
        // A host lookup failure, as when a name cannot be resolved.
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    @Test
    public void opensWithItsToolbarAndLoadsItsContentPage() throws Exception {
        Custompage_1587436591_af1ca472cb page = open();

        assertEquals(PAGE, shadowOf(webView(page)).getLastLoadedUrl());
        try (InputStream in = page.getAssets().open("Custompage_1587436591_af1ca472cb/index.html")) {
            // read() returning something other than -1 shows the page asset is not empty.
            assertTrue(in.read() != -1);
        }
        ActionBar bar = page.getSupportActionBar();
        assertEquals("Web Page", bar.getTitle().toString());
    }

    @Test
    public void routesMailtoAndTelLinksToTheirApps() {
        Custompage_1587436591_af1ca472cb page = open();
        WebViewClient client = client(page);

        // true means the client took the link and the WebView will not load it; the activity
        // starts a VIEW intent instead.
        assertTrue(client.shouldOverrideUrlLoading(webView(page), request("mailto:info@example.com")));
        Intent mail = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:info@example.com", mail.getDataString());

        // Phone links open the dialer with ACTION_DIAL, which needs no call permission, keeping
        // the number as the scheme-specific part.
        assertTrue(client.shouldOverrideUrlLoading(webView(page), request("tel:+15555550100")));
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        assertEquals("+15555550100", dial.getData().getSchemeSpecificPart());

        // web links stay in the WebView
        assertFalse(client.shouldOverrideUrlLoading(webView(page), request("http://www.example.com/")));
        // No intent was started for the web link.
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void aLoadErrorOfTheCurrentPageOffersRetryWhichReloadsIt() {
        Custompage_1587436591_af1ca472cb page = open();
        WebView view = webView(page);
        WebViewClient client = client(page);
        String url = "http://127.0.0.1:1/news.html";
        // Reports the page start, so the client knows which URL is the current page.
        client.onPageStarted(view, url, null);

        // an error of a subresource leaves the page and shows nothing
        client.onReceivedError(view, request("http://127.0.0.1:1/logo.png"), error());
        // A failed image on the page brings up no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        client.onReceivedError(view, request(url), error());
        // A failure of the current page itself replaces it with about:blank.
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        // The shadow WebView makes no callbacks, so the test reports the blank page's start
        // itself; the dialog is checked after that.
        client.onPageStarted(view, "about:blank", null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Button clicks reach their listener through a message on the main looper, so it is idled
        // before checking the reload.
        shadowOf(Looper.getMainLooper()).idle();
        // Retry loads the URL that failed.
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void backStillWorksAfterTheRenderProcessIsGone() {
        Custompage_1587436591_af1ca472cb page = open();
        // Returning true tells the WebView the loss was handled, so the app is not ended along
        // with the renderer.
        assertTrue(client(page).onRenderProcessGone(webView(page), null));

        // The back key is still consumed with the renderer gone.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void upGoesToTheParentScreenWhenTheAppHasIt() {
        // Registers the parent activity, so the screen has somewhere to go Up to.
        ComponentName home = new ComponentName(RuntimeEnvironment.getApplication(), "com.ixlerel.dev354025.app687698.MainActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(home);
        Custompage_1587436591_af1ca472cb page = open();
        ActionBar bar = page.getSupportActionBar();
        // The Up arrow is shown.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        // The Up button arrives as android.R.id.home and must be consumed.
        assertTrue(page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(page).getNextStartedActivity();
        assertEquals(home, up.getComponent());
        // CLEAR_TOP makes the parent come back to the top instead of stacking a new copy, and the
        // page finishes.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(page.isFinishing());
    }
}
