/*
 * Routes every message between agent and client and inspects JSON messages on the way. received
 * tries to parse the string: text that is not JSON is passed on unchanged, while JSON is checked
 * for method and event names that trigger side effects and is then forwarded after being
 * serialized again. toClient chooses the direction: true sends through ClientConnection and false
 * through AgentConnection. mIsRunning is set by startTest and cleared when the global task
 * completes.
 */
package se.cyvadex.bbk.DataTraffic;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import se.cyvadex.bbk.Helper.DependencyInjection;
import se.cyvadex.bbk.Helper.JSONFactory;

public class TrafficControl {

    private DependencyInjection mInjector;
    private boolean mIsRunning;
    private static final String TAG = "TrafficControl";
    private static final String COMMUTAG = "TrafficControl (commu)";

    public TrafficControl(DependencyInjection injector) {
        Log.d(TAG, "Creating");
        mInjector = injector;
        mIsRunning = false;
    }



    public void received(String s, boolean toClient) {
        JSONObject json;

        Log.v(COMMUTAG, "Received: " + s);
        try {
            // If this parses as a JSON, it's an intercepted message.
            json = new JSONObject(s);
        } catch (JSONException e) {
            handleNonJSON(s, toClient, e);
            json = null;
        }
        if(json != null) {
            handleJSON(json, toClient);
        }
    }

    public void handleJSON(JSONObject json, boolean toClient) {

        Log.d(TAG, "Found JSON, applying intercept filters.");
        // optString returns an empty string when the key is missing, so a message without a method
        // or event matches none of the tests below instead of failing.
        String method = json.optString("method");
        String event = json.optString("event");

        // The tests are separate ifs, so one message can trigger several handlers, and all of them
        // run before the message itself is forwarded.
        if (method.equals("startTest")) {
            handleStartTest();
        }

        if (event.equals("taskComplete")) {
            handleTaskComplete(json);
        }

        if (method.equals("clientReady")) {
            handleClientReady();
        }

        if (event.equals("agentReady")) {
            handleAgentReady();
        }

        if (event.equals("configuration")) {
            handleConfiguration(json);
        }

        if (method.equals("terminate")) {
            handleTerminate();
        }

        // Anything gets forwarded, no matter what!
        sendJSON(json, toClient);
    }

    private void handleNonJSON(String s, boolean toClient, JSONException e) {
        // The string wasn't a json, send as is.
        Log.d(COMMUTAG, "JSON error: " + e.getMessage() + ". Passing string untouched");
        send(s, toClient);
    }



    private void send(String s, boolean toClient) {
        if (toClient) {
            sendToClient(s);
        } else {
            sendToAgent(s);
        }
    }



    private void sendToAgent(String args) {
        AgentConnection agentConnection = mInjector.getAgentConnection();
        agentConnection.send(args);
    }

    private void sendToClient(String args){
        // Sends events to client
        ClientConnection clientConnection = mInjector.getClientConnection();
        clientConnection.send(args);
    }

    private void handleStartTest() {
        Log.d(TAG, "Intercepted startTest. Starting");
        // Network info is sent to the client as a setInfo event before position measurement
        // starts.
        sendNetDataToClient();
        mInjector.getDeviceDataConnection().startPositionMeasurement();
        mIsRunning=true;
    }

    private void sendNetDataToClient() {
        DeviceDataConnection deviceDataConnection = mInjector.getDeviceDataConnection();
        JSONObject jsonObject = JSONFactory.makeTrafficJSON("event", "setInfo", deviceDataConnection.getNetData());
        sendJSON(jsonObject, true);
    }

    private void sendJSON(JSONObject json, boolean toClient) {
        // The JSON is written back out with toString, so whitespace in the received text is not
        // kept.
        send(json.toString(), toClient);
    }

    private void handleTaskComplete(JSONObject json) {
        String task = getArgValue(json, "task");
        // An upload completion sends the device data to the agent as a saveReport method, while a
        // global completion ends position measurement and the running state.
        if(task.equals("upload")) {
            sendDeviceDataToAgent();
        }
        if(task.equals("global")) {
            mInjector.getDeviceDataConnection().stopPositionMeasurement();
            mIsRunning=false;
        }
    }

    private String getArgValue(JSONObject json, String key) {
        return json.optJSONObject("args").optString(key);
    }

    private void sendDeviceDataToAgent() {
        String args = mInjector.getDeviceDataConnection().getSaveArgs();
        JSONObject jsonObject = JSONFactory.makeTrafficJSON("method", "saveReport", args);
        sendJSON(jsonObject, false);
    }

    private void handleClientReady() {
        mInjector.getClientConnection().setClientReady(true);
    }

    private void handleAgentReady() {
        // When a key is stored, the agent is told to save it as the Client.hashkey configuration
        // option; a null key sends nothing.
        String hashKey = mInjector.getDeviceDataConnection().getPrefHashKey();
        if(hashKey != null) {
            sendHashKeyToAgent(hashKey);
        }
    }

    private void sendHashKeyToAgent(String key) {
        JSONObject json = JSONFactory.makeTrafficJSON("method", "saveConfigurationOption", "{\"Client.hashkey\":\"" + key + "\"}");
        sendJSON(json, false);
    }

    private void handleConfiguration(JSONObject json) {
        String key = getArgValue(json, "hashkey");
        DeviceDataConnection deviceDataConnection = mInjector.getDeviceDataConnection();
        // Once the agent's configuration echoes the stored key, the local copy is removed; a null
        // stored key never matches, because equals with null is false.
        if(key.equals(deviceDataConnection.getPrefHashKey())) {
            deviceDataConnection.removePrefHashKey();
        }
    }

    private void handleTerminate() {
        restartMainActivity();
    }

    private void restartMainActivity() {
        mInjector.getDeviceDataConnection().restartMainActivity();
    }

    public boolean isRunning() {
        return mIsRunning;
    }
}
