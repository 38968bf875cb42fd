/*
 * Relays text between the agent WebSocket and the traffic router: receive passes each incoming
 * string on with toClient set to true, while send queues outgoing strings and writes them only
 * after setWebSocket has supplied a socket. Because send and setWebSocket are synchronized on the
 * instance, a string is either flushed by send itself or still waiting when setWebSocket flushes.
 */
package se.cyvadex.bbk.DataTraffic;

import android.util.Log;

import java.util.Vector;

import okhttp3.WebSocket;

import se.cyvadex.bbk.Helper.DependencyInjection;

public class AgentConnection {
    private WebSocket mWebSocket;
    private Vector<String> mSendBuffer;
    private final DependencyInjection mInjector;
    private static final String TAG = "AgentConnection";
    private static final String COMMUTAG = "AgentConnection (commu)";

    public AgentConnection(DependencyInjection injector){
        Log.d(TAG, "Creating");
        mInjector = injector;
        mSendBuffer = new Vector<>();
    }

    public void receive(String args) {
        Log.d(TAG, "Receiving: " + args);
        mInjector.getTrafficControl().received(args, true);
    }

    public synchronized void send(String args) {
        mSendBuffer.add(args);
        // Messages stay buffered until the agent socket is connected.
        if(mWebSocket!=null) {
            flushSendBuffer();
        }
    }

    private void flushSendBuffer() {
        for (String message : mSendBuffer) {
            Log.d(COMMUTAG, "Sending to agent: " + message);
            mWebSocket.send(message);
        }
        // A fresh buffer after each flush means every queued string is written once, in the order
        // it was added.
        mSendBuffer = new Vector<>();
    }

    public synchronized void setWebSocket(WebSocket webSocket) {
        Log.d(TAG, "Got socket! Agent connected!");
        mWebSocket = webSocket;
        flushSendBuffer();
    }
}
