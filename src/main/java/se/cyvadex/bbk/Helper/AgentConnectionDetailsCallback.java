package se.cyvadex.bbk.Helper;

import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import se.cyvadex.bbk.AppRunning.MainActivity;
import se.cyvadex.bbk.DataTraffic.AgentConnection;
import se.cyvadex.bbk.DataTraffic.AgentWSListener;

/**
 * AgentConnectionDetailsCallback is a callback for requesting connection details to the measurement agent
 */

public class AgentConnectionDetailsCallback {

    /**
     * Tag for the log lines and for the warnings sent through the Messenger.
     */
    private static final String TAG = "AgentCDCallback";
    private int mNumberOfTries;
    private final DependencyInjection mInjector;
    public static final int MAX_NUMBER_OF_TRIES = 5;

    /**
     * Constructor for the AgentConnectionDetailsCallback class, giving it
     * internal access to the DependencyInjection of application classes.
     * @param injector The DependencyInjection
     */
    public AgentConnectionDetailsCallback(DependencyInjection injector){
        mInjector = injector;
        mNumberOfTries = 0;
    }

    /**
     * On success, connects to websocket at given port
     * @param port Given port
     */
    public void onSuccess(String port){
        // Connect to socket if successful
        mNumberOfTries = 0;
        // The password comes from the "listen_pw" setting and is sent as a query parameter of the
        // socket URL.
        WebSocket socket = makeWebSocket(buildHttpRequest(port, getSocketPWD()));
        connectToSocket(socket);
    }

    private String getSocketPWD(){
        return mInjector.getSettings().get("listen_pw");
    }

    private Request buildHttpRequest(String port, String pwd){
        String ws_url = "ws:/127.0.0.1:" + port + "/wsbridge?pwd=" + pwd;
        return new Request.Builder().url(ws_url).build();
    }

    private WebSocket makeWebSocket(Request socketRequest){
        AgentWSListener listener = mInjector.getSocketListener();
        Log.d(TAG, "Making new websocket");
        // Each call makes a new OkHttpClient, but every socket made here reports to the same
        // injected listener instance.
        return new OkHttpClient().newWebSocket(socketRequest, listener);
    }

    private void connectToSocket(WebSocket socket){
        Log.d(TAG, "Connecting agent to socket!");
        AgentConnection agentConnection = mInjector.getAgentConnection();
        agentConnection.setWebSocket(socket);
    }

    /**
     * In case of failure, will keep trying to start measurement agent, or call terminal error.
     */
    public void onFailure(){
        // Counting before the check lets failures 1 to 5 restart the agent. The sixth failure in a
        // row gives up and resets the count, so the next failure starts a new series.
        mNumberOfTries++;
        if (mNumberOfTries <= MAX_NUMBER_OF_TRIES){
            restartAgent();
        } else {
            giveUpRestarting();
        }
        Log.d(TAG, "Leaving onFailure");
    }

    private void giveUpRestarting() {
        Messenger messenger = mInjector.getMessenger();
        messenger.warning(TAG, "Failed to start agent. Giving up.", "05");
        mNumberOfTries = 0;
    }

    private void restartAgent(){
        Messenger msg = mInjector.getMessenger();
        MainActivity activity = mInjector.getMainActivity();
        if (activity != null) {
            msg.warning(TAG, "Failed to start agent. Retrying. (Attempt " + mNumberOfTries + ")", "04");
            activity.startMeasurementAgent();
        } else {
            giveUpRestarting(); // Apparently we have closed the app
        }
    }
}
