/*
 * Carries messages between traffic control and the JavaScript page in the main activity's WebView.
 * Strings from the page go to TrafficControl with toClient false. Strings for the page are queued,
 * and once setClientReady(true) has been called each one is wrapped in a
 * WebViewJavascriptBridge.sendEvent call and evaluated on the UI thread. With no main activity the
 * flush stops and the connection drops back to not ready, keeping the queue.
 */
package se.cyvadex.bbk.DataTraffic;

import android.util.Log;
import android.webkit.WebView;

import java.util.Vector;

import se.cyvadex.bbk.AppRunning.MainActivity;
import se.cyvadex.bbk.Helper.DependencyInjection;

public class ClientConnection {

    private final DependencyInjection mInjector;
    private boolean mClientIsReady;
    private Vector<String> mSendBuffer;
    private static final String TAG = "ClientConnection";
    private static final String COMMUTAG = "ClientConn (commu)";


    public ClientConnection(DependencyInjection injector) {
        mInjector = injector;
        mClientIsReady = false;
        mSendBuffer = new Vector<>();
    }

    public void receive(String args) {
        Log.d(TAG, "Receiving: " + args);
        mInjector.getTrafficControl().received(args, false);
    }

    public synchronized void send(String args) {
        Log.d(COMMUTAG, "Sending to client: " + args);
        mSendBuffer.add(args);
        if (mClientIsReady) {
            flushSendBuffer();
        }
    }

    private void flushSendBuffer() {

        MainActivity mainActivity = mInjector.getMainActivity();
        if(mainActivity == null) {
            mClientIsReady = false;
            return;
        }

        WebView webView = mainActivity.getMainWebView();

        for (String message : mSendBuffer) {
            final String args = makeJSCommand(message);
            Log.d(TAG, "JS-string: " + args);
            // evaluateJavascript must run on the UI thread, and the posted work runs later, so the
            // buffer can be replaced here before the scripts actually execute.
            mainActivity.runOnUiThread(() -> {
                Log.d(TAG, "Running on UI thread!");

                webView.evaluateJavascript(args, null);


            });

        }
        mSendBuffer = new Vector<>();
    }

    /**
     * Backslashes are escaped first so the backslashes added afterwards are not doubled; for
     * example the message it's becomes sendEvent('it\'s'). Line breaks and the two Unicode line
     * separators are escaped because they would end a JavaScript string literal.
     */
    private String makeJSCommand(String message) {
        /* Wraps the message in a JavaScript bridge call */
        String strippedMessage = message.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
        return "WebViewJavascriptBridge.sendEvent('" + strippedMessage + "')";
    }


    public synchronized void setClientReady(boolean ready) {
        mClientIsReady = ready;
        if (mClientIsReady) {
            flushSendBuffer();
        }
    }
}
