package se.cyvadex.bbk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import nativelib.AgentStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import se.cyvadex.bbk.AppRunning.MainActivity;
import se.cyvadex.bbk.AppRunning.MeasurementAgentService;
import se.cyvadex.bbk.DataTraffic.WebAppInterface;
import se.cyvadex.bbk.Helper.DependencyInjection;
import se.cyvadex.bbk.Helper.LocationService;

/**
 * The start: plays Android's part (the location service's binder, the activity, the agent
 * service's start intents, the destruction at the end) and the page's part (messages through the
 * WebViewJavascriptBridge object), and records what the WebViews load, what the page receives and
 * what the agent receives. Run by itself: mvn test -Dtest=AppHost -Dpage=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    public static final String CLIENT_READY = "{\"method\":\"clientReady\",\"args\":{}}";

    /** Each URL loaded, script evaluated and frame the agent received, in order. */
    public final List<String> output = new ArrayList<>();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public LocationService locationService;
    /** The agent service's start intents delivered so far; tests may stop the delivery. */
    public final List<Intent> agentIntents = new ArrayList<>();
    public boolean deliverAgent = true;
    private final Application mApp = RuntimeEnvironment.getApplication();
    /** The thread on which Android's WebView calls the page's JavaScript interface objects. */
    private final HandlerThread mJavaBridge = new HandlerThread("JavaBridge");
    private int mAgentFrames;

    @Test
    public void run() throws Exception {
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("page")))) {
            page(line);
            settle();
        }
        stop();
        output.forEach(System.out::println);
    }

    /** Hands in the location service's binder, starts the activity and the agent. */
    public AppHost start() {
        AgentStandIn.RECEIVED.clear();
        AgentStandIn.REPORTS.clear();
        network(ConnectivityManager.TYPE_MOBILE, "MOBILE", TelephonyManager.NETWORK_TYPE_LTE, "LTE");
        locationService = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, LocationService.class), locationService.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        mJavaBridge.start();
        pump();
        return this;
    }

    /** Plays the page's script sending one message, on the JavaBridge thread as Android does. */
    public void page(String message) {
        WebAppInterface bridge = bridge();
        FutureTask<Void> send = new FutureTask<>(() -> bridge.send(message), null);
        new Handler(mJavaBridge.getLooper()).post(send);
        try {
            send.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
        // What the call posted to the UI thread came before what the agent received meanwhile.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            record();
        }
        pump();
    }

    /** Sets the device's active network, named as Android names it (Robolectric's has no names). */
    public void network(int type, String typeName, int subtype, String subtypeName) {
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(network, "mTypeName", typeName);
        ReflectionHelpers.setField(network, "mSubtypeName", subtypeName);
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
    }

    /** Plays the page reporting ready, and waits until the agent's agentReady reached it. */
    public void ready() throws InterruptedException {
        page(CLIENT_READY);
        await(() -> received("agentReady"));
    }

    /** Whether a script that the page received holds the text. */
    public boolean received(String text) {
        return output.stream().anyMatch(line -> line.startsWith("page <- ") && line.contains(text));
    }

    public DependencyInjection injector() {
        return ReflectionHelpers.getField(activity, "mInjector");
    }

    public WebAppInterface bridge() {
        return (WebAppInterface) shadowOf(activity.getMainWebView()).getJavascriptInterface("WebViewJavascriptBridge");
    }

    /** Destroys the activity as Android does when the app closes. */
    public void stop() throws InterruptedException {
        mJavaBridge.quit();
        if (activity == null || activity.isDestroyed()) return;
        controller.pause().stop().destroy();
        settle();
    }

    /** Pumps until nothing new has come for half a second, five seconds at the most. */
    public void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        long quiet = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < Math.min(end, quiet)) {
            if (pump()) {
                quiet = System.currentTimeMillis() + 500;
            }
            Thread.sleep(10);
        }
    }

    /** Pumps until the condition holds, five seconds at the most. */
    public boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            pump();
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    /**
     * Delivers the agent service's pending start intents and runs the main looper one task at a
     * time, recording what comes out. Returns whether anything came.
     */
    public boolean pump() {
        int before = output.size();
        Intent intent;
        while (deliverAgent && (intent = shadowOf(mApp).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(MeasurementAgentService.class.getName())) {
                agentIntents.add(intent);
                Robolectric.buildService(MeasurementAgentService.class, intent).create().startCommand(0, 1);
            }
        }
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // What the agent received is taken before each task, which may be the agent's answer.
        while (true) {
            record();
            while (mAgentFrames < AgentStandIn.RECEIVED.size()) {
                output.add("agent <- " + AgentStandIn.RECEIVED.get(mAgentFrames++));
            }
            if (looper.isIdle()) break;
            looper.runOneTask();
        }
        return output.size() > before;
    }

    private void record() {
        record(activity.getSplashWebView());
        record(activity.getMainWebView());
    }

    private void record(WebView view) {
        ShadowWebView shadow = shadowOf(view);
        // Taken and cleared, so that the same text loaded or sent again shows as a new event.
        if (shadow.getLastLoadedUrl() != null) {
            output.add("load: " + shadow.getLastLoadedUrl());
            ReflectionHelpers.setField(shadow, "lastUrl", null);
        }
        if (shadow.getLastEvaluatedJavascript() != null) {
            output.add("page <- " + shadow.getLastEvaluatedJavascript());
            ReflectionHelpers.setField(shadow, "lastEvaluatedJavascript", null);
        }
    }
}
