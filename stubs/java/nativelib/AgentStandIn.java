/*
 * Stand-in for the measurement agent inside the native library native-lib, which is outside code
 * that can't be had here. It measures nothing: it serves the app's WebSocket bridge (through the
 * Java-WebSocket package), keeps the options and reports it is given, and reports each task of a
 * test complete. native-lib.c beside this folder starts it from MeasurementAgentService.runAgent.
 */
package nativelib;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentStandIn extends WebSocketServer {

    /** Every frame the agent received, in order, and every report it was asked to save. */
    public static final List<String> RECEIVED = new CopyOnWriteArrayList<>();
    public static final List<JSONObject> REPORTS = new CopyOnWriteArrayList<>();

    private final Map<String, String> mSettings;
    private final CountDownLatch mStarted = new CountDownLatch(1);
    private final CountDownLatch mQuit = new CountDownLatch(1);
    private volatile boolean mListening;

    private AgentStandIn(Map<String, String> settings) {
        super(new InetSocketAddress(settings.get("listen_addr"), Integer.parseInt(settings.get("listen"))));
        mSettings = settings;
    }

    /** Starts listening and waits until the socket is bound or has failed to bind. */
    public static AgentStandIn start(Map<String, String> settings) throws InterruptedException {
        AgentStandIn agent = new AgentStandIn(settings);
        agent.setReuseAddr(true);
        agent.start();
        agent.mStarted.await();
        return agent;
    }

    /** The port listened on, or "" when the agent could not listen. */
    public String port() {
        return mListening ? Integer.toString(getPort()) : "";
    }

    /** Blocks until the app sends quit, then stops listening. */
    public void awaitQuit() throws InterruptedException {
        mQuit.await();
        stop(1000);
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
            ClientHandshake request) throws InvalidDataException {
        if (!request.getResourceDescriptor().equals("/wsbridge?pwd=" + mSettings.get("listen_pw"))) {
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "Wrong path or password");
        }
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
    }

    @Override
    public void onStart() {
        mListening = true;
        mStarted.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.send(event("agentReady", new JSONObject()));
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        RECEIVED.add(text);
        JSONObject message;
        try {
            message = new JSONObject(text);
        } catch (JSONException e) {
            return;
        }
        JSONObject args = message.optJSONObject("args");
        switch (message.optString("method")) {
            case "saveConfigurationOption":
                JSONObject options = saveOptions(args);
                conn.send(event("configuration", put(new JSONObject(), "hashkey", options.opt("Client.hashkey"))));
                break;
            case "startTest":
                conn.send(event("taskComplete", put(new JSONObject(), "task", "upload")));
                conn.send(event("taskComplete", put(new JSONObject(), "task", "global")));
                break;
            case "saveReport":
                REPORTS.add(args);
                break;
            case "quit":
                conn.close(CloseFrame.NORMAL, "quit");
                mQuit.countDown();
                break;
            default:
                break;
        }
    }

    /** Adds the given options to those kept in the options file and returns them all. */
    private JSONObject saveOptions(JSONObject given) {
        Path file = Paths.get(mSettings.get("options_file"));
        try {
            JSONObject options = Files.exists(file)
                    ? new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8))
                    : new JSONObject();
            for (Iterator<String> keys = given.keys(); keys.hasNext(); ) {
                String key = keys.next();
                options.put(key, given.get(key));
            }
            Files.write(file, options.toString().getBytes(StandardCharsets.UTF_8));
            return options;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String event(String name, JSONObject args) {
        return put(put(new JSONObject(), "event", name), "args", args).toString();
    }

    private static JSONObject put(JSONObject json, String key, Object value) {
        try {
            return json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            // The server socket itself failed: the agent can't listen.
            mStarted.countDown();
            mQuit.countDown();
        }
    }
}
