/*
 * Opens the help page through the same navigation a drawer row uses, then drives its WebViewClient
 * directly with one link of each kind. When shouldOverrideUrlLoading returns true, the app has
 * taken the link itself: a PDF goes to a share chooser, a foreign host to the browser, and a site
 * page with its own screen to that screen. When it returns false, the page loads in the WebView.
 * The server runs once per class and is reset before each test.
 */
package com.jallafen.android.common.fragments;

import static com.jallafen.android.common.fragments.AppScreens.content;
import static com.jallafen.android.common.fragments.AppScreens.idle;
import static com.jallafen.android.common.fragments.AppScreens.open;
import static com.jallafen.android.common.fragments.AppScreens.signIn;
import static com.jallafen.android.common.fragments.AppScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.groups.MyGroupsFragment;
import com.jallafen.backend.BackendServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;

/**
 * A menu target without a screen of its own, shown in WebFragment, and the links followed from it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class WebPagesTest {

    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void resetServer() throws Exception {
        server.reset();
    }

    @Test
    public void linksOpenScreensPdfsAndTheBrowser() throws Exception {
        final MainActivity main = signIn("user@example.com", "password1");
        // open swaps "${web}" for the server's web base before navigating.
        WebFragment help = (WebFragment) open(main, "${web}/help", "Help", true);
        WebView view = (WebView) help.getView().findViewById(R.id.webView);
        // The fragment has already loaded the target URL into its WebView.
        assertEquals(BackendServer.WEB_BASE + "/help", shadowOf(view).getLastLoadedUrl());
        WebViewClient client = shadowOf(view).getWebViewClient();

        // A PDF is downloaded and offered to other apps through PDFProvider.
        assertTrue(client.shouldOverrideUrlLoading(view, BackendServer.PDF_PREFIX + "getting-started.pdf"));
        // Polled, because the PDF is fetched before the chooser starts.
        waitFor("the share chooser", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream's authority is the app's package name, so the file is served by the app's own
        // provider.
        assertEquals(main.getPackageName(), stream.getAuthority());
        // Left open: closing a descriptor needs java.io opened to Robolectric on this JVM.
        InputStream in = main.getContentResolver().openInputStream(stream);
        // Reads only the first four bytes, the PDF header.
        assertEquals("%PDF", new String(in.readNBytes(4), "US-ASCII"));

        // Another host goes to the browser; a page of the site without a screen loads in place.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.org/guide"));
        // No wait is needed here: the browser intent has already started when the call returns.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/guide", browser.getDataString());
        // A site page without a screen of its own stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(view, BackendServer.WEB_BASE + "/groups/2"));
        assertFalse(client.shouldOverrideUrlLoading(view, BackendServer.WEB_BASE + "/workouts/new"));

        // A link with a screen of its own opens that screen.
        assertTrue(client.shouldOverrideUrlLoading(view, BackendServer.WEB_BASE + "/groups"));
        // Runs the looper so the fragment change takes effect before the check.
        idle();
        assertTrue(content(main) instanceof MyGroupsFragment);
    }
}
