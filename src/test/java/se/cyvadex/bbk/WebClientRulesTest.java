/*
 * Exercises, under Robolectric, how the main WebView's client and chrome client react to load
 * errors, link clicks and script dialogs. Before each test the host starts with deliverAgent
 * cleared, the page is brought to AppHost.CLIENT_READY, and the client is taken from the WebView's
 * shadow; after each test the host stops. Tests call the client callbacks directly, then check
 * either the last URL loaded into the WebView or, after pumping the host, an errno the page
 * received.
 */
package se.cyvadex.bbk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import se.cyvadex.bbk.Helper.CustomWebChromeClient;
import se.cyvadex.bbk.Helper.CustomWebViewClient;

/** The rules of the main WebView's clients for load errors, links and script dialogs. */
@RunWith(RobolectricTestRunner.class)
public class WebClientRulesTest {
    final AppHost host = new AppHost();
    WebView main;
    CustomWebViewClient client;

    @Before
    public void startHost() {
        host.deliverAgent = false;
        host.start();
        host.page(AppHost.CLIENT_READY);
        main = host.activity.getMainWebView();
        // The cast only succeeds if the activity installed a CustomWebViewClient; any other client
        // fails every test at setup.
        client = (CustomWebViewClient) shadowOf(main).getWebViewClient();
    }

    @After
    public void stopHost() throws InterruptedException {
        host.stop();
    }

    @Test
    public void failedSubResourceOnlyWarnsThePage() {
        // The added "&x=1" makes the URL differ from the front-end URL, so the failure counts as a
        // sub-resource; the null last URL shows no error page replaced the page.
        client.onReceivedError(main, JobsTest.request(JobsTest.FRONT_END + "&x=1"), JobsTest.error());
        assertNull(shadowOf(main).getLastLoadedUrl());
        // The warning is checked only after pumping, so work the host has queued runs first.
        host.pump();
        assertTrue(host.received("\"errno\":\"A01\""));
    }

    @Test
    public void httpErrorOfTheFrontEndShowsTheErrorPageWithA02() {
        client.onReceivedHttpError(main, JobsTest.request(JobsTest.FRONT_END),
                new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null));
        // %28A02%29 is "(A02)" after URL encoding, so the error page URL carries the code.
        assertTrue(shadowOf(main).getLastLoadedUrl().contains("%28A02%29"));
    }

    @Test
    public void sslErrorWarnsWithA03AndCancelsTheLoad() {
        // One-element arrays let the anonymous handler record calls, since it can only capture
        // effectively final locals.
        boolean[] proceeded = {false};
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }

            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        SslCertificate certificate = new SslCertificate("frontend.example.org", "CA", "", "");
        client.onReceivedSslError(main, handler, new SslError(SslError.SSL_UNTRUSTED, certificate, JobsTest.FRONT_END));
        host.pump();
        assertTrue(host.received("\"errno\":\"A03\""));
        assertFalse(proceeded[0]);
        assertTrue(cancelled[0]);
    }

    @Test
    public void linkWithNoAppForItOrAfterTheActivityIsGoneIsDropped() throws InterruptedException {
        // With activity checking on, starting an intent that no activity resolves throws, so
        // neither link has an app; true means the WebView does not load them itself.
        shadowOf(host.activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(main, "https://other.example.com/page"));
        assertTrue(client.shouldOverrideUrlLoading(main, "mailto:help@example.org"));
        // Once the host is stopped the activity is gone, and the link must still be consumed.
        host.stop();
        assertTrue(client.shouldOverrideUrlLoading(main, "https://other.example.com/page"));
    }

    @Test
    public void dismissedScriptDialogsStillSettleTheirResult() {
        CustomWebChromeClient chrome = (CustomWebChromeClient) shadowOf(main).getWebChromeClient();
        List<Boolean> results = new ArrayList<>();
        chrome.onJsAlert(main, JobsTest.FRONT_END, "Note", new JsResult(r -> results.add(r.getResult())));
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        JsResult confirm = new JsResult(r -> results.add(r.getResult()));
        chrome.onJsConfirm(main, JobsTest.FRONT_END, "Sure?", confirm);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Idling the main looper runs work posted by the dismissals before the results are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the alert's true is expected, and the confirm is verified through its shadow's
        // cancelled flag.
        assertEquals(Arrays.asList(true), results);
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    @Test
    public void eachErrorCallbackActsOnlyOnItsSideOfApi23() {
        client.onReceivedError(main, -2, "lookup failed", JobsTest.FRONT_END);
        assertNull(shadowOf(main).getLastLoadedUrl());
        int sdk = Build.VERSION.SDK_INT;
        // LOLLIPOP_MR1 is below API 23, so the two callbacks swap roles: the request form does
        // nothing and the legacy form loads the A01 error page.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            client.onReceivedError(main, JobsTest.request(JobsTest.FRONT_END), JobsTest.error());
            assertNull(shadowOf(main).getLastLoadedUrl());
            client.onReceivedError(main, -2, "lookup failed", JobsTest.FRONT_END);
            assertTrue(shadowOf(main).getLastLoadedUrl().contains("%28A01%29"));
        } finally {
            // SDK_INT is a static field shared by later tests, so it is restored even when an
            // assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
