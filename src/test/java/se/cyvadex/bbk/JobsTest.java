package se.cyvadex.bbk;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import nativelib.AgentStandIn;

import okhttp3.WebSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import se.cyvadex.bbk.AppRunning.MeasurementAgentService;
import se.cyvadex.bbk.Helper.CustomWebChromeClient;
import se.cyvadex.bbk.Helper.CustomWebViewClient;
import se.cyvadex.bbk.Helper.HardwareConnection;
import se.cyvadex.bbk.Helper.LocationService;

/** One test for each job of the app, run as the app joins its parts. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The front end is expected at exactly this URL, with language, backend, app version and app
     * name in the query, so any change to how the app builds it must be mirrored here.
     */
    static final String FRONT_END =
            "https://frontend.example.org/?lang=en&backend=measure.example.org&appver=37&appname=bbk";
    /**
     * Page messages take the form {"method":...,"args":{...}}; QUIT is what the agent is expected
     * to receive whenever the app shuts it down or restarts it.
     */
    static final String START_TEST = "{\"method\":\"startTest\",\"args\":{}}";
    static final String QUIT = "{\"method\":\"quit\",\"args\":{}}";

    final AppHost host = new AppHost();
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * stop() returns early once the activity is destroyed, so tests that stop the host themselves
     * still pass through here without a second destruction.
     */
    @After
    public void stopHost() throws InterruptedException {
        host.stop();
    }

    @Test
    public void startHandsTheSettingsToTheAgentAndLoadsTheFrontEnd() {
        host.start();
        // The first start intent to the agent service carries a serializable "Settings" map and a
        // ResultReceiver under "receiver"; only the required keys are checked, so extra settings
        // do not fail the test.
        Intent agent = host.agentIntents.get(0);
        Map<?, ?> settings = (Map<?, ?>) agent.getSerializableExtra("Settings");
        assertTrue(settings.keySet().containsAll(Arrays.asList("listen", "listen_addr", "listen_pw", "browser",
                "Measure.AutoSaveReport", "Measure.Webserver", "Client.appname", "Client.appver",
                "Client.system", "Client.machine", "options_file", "config_file", "Frontend.url")));
        assertEquals(FRONT_END, settings.get("Frontend.url"));
        assertTrue(agent.getParcelableExtra("receiver") instanceof ResultReceiver);
        assertEquals(Color.parseColor("#1B4F72"), host.activity.getWindow().getStatusBarColor());
        WebView main = host.activity.getMainWebView();
        assertTrue(main.getSettings().getJavaScriptEnabled() && main.getSettings().getDomStorageEnabled());
        assertTrue(shadowOf(main).getWebViewClient() instanceof CustomWebViewClient);
        assertTrue(shadowOf(main).getWebChromeClient() instanceof CustomWebChromeClient);
        // record() reads the splash view before the main view in each pass, so the splash load
        // comes first even if both loads happen before the first pass.
        assertEquals(Arrays.asList("load: file:///android_asset/splash.html", "load: " + FRONT_END),
                host.output.subList(0, 2));
    }

    @Test
    public void agentPortConnectsAndSendsBufferedMessagesInOrder() throws InterruptedException {
        // With delivery off the agent service never starts, so both sends happen before any
        // connection exists and must be held by the app until delivery resumes.
        host.deliverAgent = false;
        host.start();
        // Sent on the test thread rather than through page(), so nothing is pumped between the two
        // sends; "first" is not JSON and is still expected to arrive unchanged.
        host.bridge().send("first");
        host.bridge().send("{\"method\":\"second\",\"args\":{}}");
        host.deliverAgent = true;
        // await pumps, which delivers the now allowed start intent; the list must then hold
        // exactly the two messages in the order sent.
        assertTrue(host.await(() -> AgentStandIn.RECEIVED.size() == 2));
        assertEquals(Arrays.asList("first", "{\"method\":\"second\",\"args\":{}}"), AgentStandIn.RECEIVED);
    }

    @Test
    public void agentStartFailureRetriesFiveTimesThenGivesUp() throws InterruptedException {
        host.start();
        host.ready();
        // Delivery stops so that restarts caused by failures never run the agent; their start
        // intents stay queued in the shadow application and are counted at the end.
        host.deliverAgent = false;
        ResultReceiver receiver = host.agentIntents.get(0).getParcelableExtra("receiver");
        // Each failure is pumped before the next so its warning or error reaches the output in
        // order; result code 1 on the receiver plays a failed start.
        for (int failure = 1; failure <= 7; failure++) {
            receiver.send(1, null);
            host.pump();
        }
        // The seventh failure starts a new series.
        assertEquals(Arrays.asList("A04", "A04", "A04", "A04", "A04", "A05", "A04"), errnos());
        // getNextStartedService removes each intent that pump delivered, so the six counted are
        // those started after delivery stopped, as many as the A04 entries above.
        assertEquals(6, shadowOf(app).getAllStartedServices().size());
    }

    @Test
    public void pageMessagesReachTheAgentAsSent() throws InterruptedException {
        host.start();
        host.ready();
        String json = "{\"method\":\"setOption\",\"args\":{\"a\":1}}";
        host.page(json);
        // Text that is not JSON still goes to the agent as sent.
        host.page("not json");
        // containsAll rather than equality, because the agent also received clientReady and any
        // earlier frames.
        assertTrue(host.await(() -> AgentStandIn.RECEIVED.containsAll(Arrays.asList(json, "not json"))));
    }

    @Test
    public void agentFramesReachThePageOnceItIsReady() throws InterruptedException {
        host.start();
        // settle pumps for at least half a second with the agent running, so a missing agentReady
        // here shows frames are held until the page reports ready.
        host.settle();
        assertFalse(host.received("agentReady"));
        host.ready();
        // Agent frames reach the page as a WebViewJavascriptBridge.sendEvent call with the frame's
        // text inside single quotes.
        assertTrue(host.output.contains(
                "page <- WebViewJavascriptBridge.sendEvent('{\"event\":\"agentReady\",\"args\":{}}')"));
    }

    @Test
    public void startTestSendsNetworkDataAsksForPositionAndReachesTheAgent() throws InterruptedException {
        host.start();
        host.ready();
        host.page(START_TEST);
        // The setInfo values match the MOBILE/LTE network that start() sets as active.
        assertTrue(host.received("{\"event\":\"setInfo\",\"args\":{\"network\":\"MOBILE\",\"mobnet\":\"LTE\"}}"));
        // Without ACCESS_FINE_LOCATION granted, startTest makes the activity ask for it with the
        // app's location request code.
        assertEquals(HardwareConnection.LOCATION_PERMISSION_RC,
                shadowOf(host.activity).getLastRequestedPermission().requestCode);
        assertTrue(host.await(() -> AgentStandIn.RECEIVED.contains(START_TEST)));
    }

    @Test
    public void uploadSavesTheReportWithPositionAndGlobalStopsPositioning() throws Exception {
        // Permission and a last known GPS fix timestamped 60000 ms ahead are set before start, so
        // they are in place when startTest asks for positions.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 12.5f, 60000));
        host.start();
        host.ready();
        host.page(START_TEST);
        // Both the saved report and the "global" event to the page are awaited together, since
        // either may come first.
        assertTrue(host.await(() -> !AgentStandIn.REPORTS.isEmpty() && host.received("global")));
        JSONObject report = AgentStandIn.REPORTS.get(0);
        assertEquals("MOBILE", report.getString("network"));
        // Values are compared as strings, so the expected text is how the report writes the fix's
        // 18.07, 59.33 and accuracy 12.5.
        assertEquals("18.07", report.getString("lon"));
        assertEquals("59.33", report.getString("lat"));
        assertEquals("12.5", report.getString("accuracy"));
        // After the global task the app is expected to remove every location update listener.
        assertTrue(host.await(() -> shadowOf(locations).getLocationUpdateListeners().isEmpty()));
    }

    @Test
    public void storedKeyGoesToTheAgentAndIsRemovedWhenTheAgentHasIt() throws InterruptedException {
        // Stored before start in "preferencesv2", so the app finds the key at launch.
        SharedPreferences prefs = app.getSharedPreferences("preferencesv2", Context.MODE_PRIVATE);
        prefs.edit().putString("PREF_UNIQUE_ID", "key-1").commit();
        host.start();
        // The key reaches the agent as a saveConfigurationOption with Client.hashkey, and is
        // removed from the preferences only afterwards, hence a second await instead of an
        // immediate check.
        assertTrue(host.await(() -> AgentStandIn.RECEIVED.contains(
                "{\"method\":\"saveConfigurationOption\",\"args\":{\"Client.hashkey\":\"key-1\"}}")));
        assertTrue(host.await(() -> !prefs.contains("PREF_UNIQUE_ID")));
    }

    @Test
    public void restartFromThePageRestartsTheAgentAndReloadsTheFrontEnd() throws InterruptedException {
        host.start();
        host.ready();
        // Cleared so the front-end load checked below can only come from the restart.
        host.output.clear();
        // restart() is called directly on the test thread, and pump then delivers what it posted.
        host.bridge().restart();
        host.pump();
        assertTrue(host.await(() -> AgentStandIn.RECEIVED.contains(QUIT)));
        // The first stopped service must be the agent, and a second agent start intent must have
        // been delivered.
        assertEquals(MeasurementAgentService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(2, host.agentIntents.size());
        assertTrue(host.output.contains("load: " + FRONT_END));
        // A second ready() shows the new agent answers the page.
        host.ready();
    }

    @Test
    public void lostAgentConnectionWarnsAndRestartsWithTheError() throws InterruptedException {
        host.start();
        host.ready();
        // The live WebSocket is read by reflection so the listener is handed the same socket the
        // connection uses.
        WebSocket socket = ReflectionHelpers.getField(host.injector().getAgentConnection(), "mWebSocket");
        host.injector().getSocketListener().onFailure(socket, new IOException("reset"), null);
        host.pump();
        // Before the restart the failure reaches the page as a warning with errno A06.
        assertTrue(host.received("{\"warning\":\"Websocket failure: reset\",\"errno\":\"A06\"}"));
        assertEquals(2, host.agentIntents.size());
        host.ready();
        // After the new agent is ready, the same failure text comes back as an error with the same
        // errno.
        assertTrue(host.received("{\"error\":\"Websocket failure: reset\",\"errno\":\"A06\"}"));
    }

    @Test
    public void finishedPageShowsAndAFailedFrontEndShowsTheErrorPage() {
        host.start();
        WebView main = host.activity.getMainWebView();
        CustomWebViewClient client = (CustomWebViewClient) shadowOf(main).getWebViewClient();
        // onPageFinished is called directly to play the finished load: the main view must show and
        // the splash view hide.
        client.onPageFinished(main, FRONT_END);
        assertEquals(View.VISIBLE, main.getVisibility());
        assertEquals(View.INVISIBLE, host.activity.getSplashWebView().getVisibility());
        // A connection error for the front-end request makes the main view load error.html from
        // the front end's host, with the percent-encoded message, errno A01 and button label in
        // the query; the error's description does not appear in it.
        client.onReceivedError(main, request(FRONT_END), error());
        assertEquals("https://frontend.example.org/error.html?text=The%20page%20could%20not%20be%20loaded"
                + " %28A01%29&button=Try%20again", shadowOf(main).getLastLoadedUrl());
    }

    @Test
    public void linksGoToAnEmailAppTheWebViewOrOutside() {
        host.start();
        WebView main = host.activity.getMainWebView();
        CustomWebViewClient client = (CustomWebViewClient) shadowOf(main).getWebViewClient();
        // A mailto link becomes an ACTION_SEND intent, with address and subject taken from the
        // link.
        assertTrue(client.shouldOverrideUrlLoading(main, "mailto:help@example.org?subject=Hi"));
        Intent mail = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"help@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // A link on the front end's host loads in the WebView and starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(main, "https://frontend.example.org/help"));
        assertEquals("https://frontend.example.org/help", shadowOf(main).getLastLoadedUrl());
        assertNull(shadowOf(host.activity).getNextStartedActivity());

        // A link to any other host opens outside as ACTION_VIEW with the link as data; each case
        // returns true because the client handles every link itself.
        assertTrue(client.shouldOverrideUrlLoading(main, "https://other.example.com/page"));
        Intent outside = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("https://other.example.com/page"), outside.getData());
    }

    @Test
    public void scriptDialogsConfirmOrCancelAndConsoleMessagesAreLogged() {
        host.start();
        WebView main = host.activity.getMainWebView();
        CustomWebChromeClient chrome = (CustomWebChromeClient) shadowOf(main).getWebChromeClient();
        List<Boolean> results = new ArrayList<>();

        // Each JsResult records its result through the listener; the alert must show no negative
        // button, and its positive button confirms.
        assertTrue(chrome.onJsAlert(main, FRONT_END, "Note", new JsResult(r -> results.add(r.getResult()))));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, alert.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's handling is posted to the main looper, so it is idled before the result is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(true), results);

        JsResult confirm = new JsResult(r -> results.add(r.getResult()));
        assertTrue(chrome.onJsConfirm(main, FRONT_END, "Sure?", confirm));
        // The negative button of a confirm dialog must cancel the result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(confirm).wasCancelled());

        // Console messages are logged under the "Javascript console" tag and reported as handled.
        assertTrue(chrome.onConsoleMessage(new ConsoleMessage("hello", "app.js", 1, ConsoleMessage.MessageLevel.LOG)));
        assertEquals("hello", ShadowLog.getLogsForTag("Javascript console").get(0).msg);
    }

    @Test
    public void backKeyGoesBackInTheWebViewWhileItCan() {
        host.start();
        WebView main = host.activity.getMainWebView();
        // View keeps its key listener in an internal ListenerInfo object with no public getter, so
        // it is reached by reflection.
        View.OnKeyListener keys = ReflectionHelpers.getField(
                ReflectionHelpers.callInstanceMethod(main, "getListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(main).setCanGoBack(true);
        // The back key is consumed and goes back only while the view can go back; otherwise false
        // lets the activity handle it.
        assertTrue(keys.onKey(main, KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(main).getGoBackInvocations());
        shadowOf(main).setCanGoBack(false);
        assertFalse(keys.onKey(main, KeyEvent.KEYCODE_BACK, back));
    }

    @Test
    public void positionEstimateTakesTheMostAccurateFreshFixAndFollowsProviders() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        host.start();
        LocationService service = host.locationService;
        LocationManager locations = app.getSystemService(LocationManager.class);
        // The network provider is enabled so both providers feed the estimate.
        shadowOf(locations).setProviderEnabled(NETWORK_PROVIDER, true);
        service.startListening();
        // GPS accuracy 5 beats network accuracy 50, although the network fix is one second newer
        // and is the one delivered.
        shadowOf(locations).setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 5, 1000));
        shadowOf(locations).setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 50, 2000));
        service.onLocationChanged(fix(NETWORK_PROVIDER, 50, 2000));
        assertEquals(GPS_PROVIDER, service.getCurrentBestEstimate().getProvider());

        // Disabling GPS leaves the network fix as the estimate.
        service.onProviderDisabled(GPS_PROVIDER);
        assertEquals(NETWORK_PROVIDER, service.getCurrentBestEstimate().getProvider());

        // All of the service's updates are removed first, so a GPS listener afterwards can only
        // come from onProviderEnabled.
        locations.removeUpdates(service);
        service.onProviderEnabled(GPS_PROVIDER);
        assertTrue(shadowOf(locations).getLocationUpdateListeners(GPS_PROVIDER).contains(service));
        assertEquals(GPS_PROVIDER, service.getCurrentBestEstimate().getProvider());
    }

    @Test
    public void destroyQuitsTheAgentAndReleasesTheLocationService() throws InterruptedException {
        host.start();
        host.ready();
        // Taken before stop so it can be found among the unbound connections afterwards.
        Object connection = host.injector().getLocationServiceConnection();
        host.stop();
        // Destroying the activity must send quit to the agent, unbind the location service and
        // stop it.
        assertTrue(host.await(() -> AgentStandIn.RECEIVED.contains(QUIT)));
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
        assertEquals(LocationService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** The errno of each warning or error the page received, in order. */
    List<String> errnos() {
        // Lines without an errno are dropped first, because replaceAll would return them
        // unchanged; the regex keeps the word characters quoted after "errno":.
        return host.output.stream().filter(line -> line.contains("\"errno\":\""))
                .map(line -> line.replaceAll(".*\"errno\":\"(\\w+)\".*", "$1")).collect(Collectors.toList());
    }

    /** A fix at 18.07, 59.33, the given milliseconds after now. */
    static Location fix(String provider, float accuracy, long later) {
        // The offset may be negative: -60000 gives a fix one minute old.
        Location location = new Location(provider);
        location.setLongitude(18.07);
        location.setLatitude(59.33);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() + later);
        return location;
    }

    static WebResourceRequest request(String url) {
        // A dynamic proxy answers getUrl with the parsed URL and every other method with null.
        return (WebResourceRequest) Proxy.newProxyInstance(JobsTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    static WebResourceError error() {
        // A connection error whose description is not part of the error page URL the test expects.
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_CONNECTION_REFUSED";
            }
        };
    }
}
