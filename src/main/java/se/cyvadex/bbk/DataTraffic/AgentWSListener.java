/*
 * Handles OkHttp WebSocket callbacks for the agent link: each text message goes to the
 * AgentConnection from the injector. A close or failure restarts the app through MainActivity,
 * unless there is no activity or it reports that a shutdown is expected. Before restarting, a
 * warning is sent through the messenger with error number 07 for closing or 06 for failure.
 */
package se.cyvadex.bbk.DataTraffic;

import android.util.Log;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import se.cyvadex.bbk.AppRunning.MainActivity;
import se.cyvadex.bbk.Helper.DependencyInjection;

public class AgentWSListener extends WebSocketListener {
    private static final String TAG = "AgentWSListener";
    private final DependencyInjection mInjector;

    public AgentWSListener (DependencyInjection injector){
        mInjector = injector;
        Log.d(TAG, "creating");
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
            AgentConnection agentConnection = mInjector.getAgentConnection();
            agentConnection.receive(text);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        // The close is answered with the peer's own code and reason, which completes the close
        // handshake. A close without a code arrives as 1005, which may not be sent, so it is
        // answered with 1000.
        webSocket.close(code == 1005 ? 1000 : code, reason);
        Log.d(TAG, "Closing: " + code + " / " + reason);
        // An expected shutdown closes the socket without a restart, so ending the app does not
        // bring it back up.
        if(keepRunning()) {
            doAppRestart("Websocket closing: " + reason, "07");
        }
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        if(keepRunning()) {
            doAppRestart("Websocket failure: " + t.getMessage(), "06");
        }
        else{
            Log.d(TAG, "Error: " + t.getMessage());
        }
    }

    /**
     * The warning goes out even when no activity exists; only the restart needs one.
     */
    private void doAppRestart(String message, String errno) {
        mInjector.getMessenger().warning(TAG, message, errno);
        MainActivity mainActivity = mInjector.getMainActivity();
        if (mainActivity != null) {
            mainActivity.restart(message, errno);
        }
    }

    private boolean keepRunning() {
        MainActivity mainActivity = mInjector.getMainActivity();
        if(mainActivity == null) return false;
        return ! mainActivity.shutdownExpected();
    }
}
