/*
 * Checks how the app relays traffic between page and agent. Most tests turn agent delivery off and
 * play the agent by calling AgentConnection.receive directly, and page sends then stay in the
 * connection's send buffer where they can be read. One test drives the real socket listener with a
 * running agent, and the last calls JSONFactory with no host.
 */
package se.cyvadex.bbk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.WebSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import se.cyvadex.bbk.DataTraffic.AgentConnection;
import se.cyvadex.bbk.Helper.JSONFactory;

/** The rules of the relay between page and agent. */
@RunWith(RobolectricTestRunner.class)
public class TrafficRulesTest {
    final AppHost host = new AppHost();

    @After
    public void stopHost() throws InterruptedException {
        host.stop();
    }

    @Test
    public void agentTextReachesThePageWithQuotesAndBackslashesEscaped() {
        host.deliverAgent = false;
        host.start();
        host.page(AppHost.CLIENT_READY);
        // Input it's a \ sign must reach the page as it\'s a \\ sign inside the single-quoted
        // sendEvent argument.
        host.injector().getAgentConnection().receive("it's a \\ sign");
        host.pump();
        assertTrue(host.output.contains("page <- WebViewJavascriptBridge.sendEvent('it\\'s a \\\\ sign')"));
    }

    @Test
    public void networkDataNamesTheMobileSubtypeOnlyForMobile() {
        host.deliverAgent = false;
        host.start();
        // Wi-Fi with an empty subtype name: setInfo must then carry only "network", with no
        // "mobnet" key.
        host.network(ConnectivityManager.TYPE_WIFI, "WIFI", 0, "");
        host.page(AppHost.CLIENT_READY);
        host.page(JobsTest.START_TEST);
        assertTrue(host.received("{\"event\":\"setInfo\",\"args\":{\"network\":\"WIFI\"}}"));
    }

    @Test
    public void globalTaskCompleteBeforeAnyTestStartedIsForwarded() {
        host.deliverAgent = false;
        host.start();
        host.page(AppHost.CLIENT_READY);
        // A global taskComplete is forwarded even though no startTest came from the page.
        host.injector().getAgentConnection().receive("{\"event\":\"taskComplete\",\"args\":{\"task\":\"global\"}}");
        host.pump();
        assertTrue(host.received("{\"event\":\"taskComplete\",\"args\":{\"task\":\"global\"}}"));
    }

    @Test
    public void configurationWithAnotherKeyKeepsTheStoredKey() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("preferencesv2", Context.MODE_PRIVATE);
        prefs.edit().putString("PREF_UNIQUE_ID", "key-1").commit();
        host.deliverAgent = false;
        host.start();
        // The configuration names key-2 while key-1 is stored, so the stored key must stay.
        host.injector().getAgentConnection().receive("{\"event\":\"configuration\",\"args\":{\"hashkey\":\"key-2\"}}");
        assertEquals("key-1", prefs.getString("PREF_UNIQUE_ID", null));
    }

    @Test
    public void terminateFromThePageRestartsBeforeItIsForwarded() {
        host.deliverAgent = false;
        host.start();
        // terminate makes the app restart first: the buffer holds quit before terminate, and the
        // front end has loaded twice, at launch and on restart.
        host.page("{\"method\":\"terminate\",\"args\":{}}");
        AgentConnection agent = host.injector().getAgentConnection();
        assertEquals(Arrays.asList(JobsTest.QUIT, "{\"method\":\"terminate\",\"args\":{}}"),
                ReflectionHelpers.getField(agent, "mSendBuffer"));
        assertEquals(2, host.output.stream().filter(line -> line.equals("load: " + JobsTest.FRONT_END)).count());
    }

    @Test
    public void socketClosingRestartsOnlyWhenNoShutdownIsExpected() throws InterruptedException {
        host.start();
        host.ready();
        WebSocket socket = ReflectionHelpers.getField(host.injector().getAgentConnection(), "mWebSocket");
        // Closing while no shutdown is expected warns the page with errno A07 and restarts the
        // agent.
        host.injector().getSocketListener().onClosing(socket, 1001, "gone");
        host.pump();
        assertTrue(host.received("{\"warning\":\"Websocket closing: gone\",\"errno\":\"A07\"}"));
        // The restart sent quit, so a shutdown is now expected.
        host.injector().getSocketListener().onFailure(socket, new IOException("reset"), null);
        host.pump();
        // The failure after the restart's quit starts no agent, so the count stays at two.
        assertEquals(2, host.agentIntents.size());
    }

    @Test
    public void invalidArgsTextLeavesTheArgsEmpty() {
        // Args text that does not parse leaves args as an empty object.
        assertEquals("{\"method\":\"saveReport\",\"args\":{}}",
                JSONFactory.makeTrafficJSON("method", "saveReport", "{bad").toString());
    }
}
