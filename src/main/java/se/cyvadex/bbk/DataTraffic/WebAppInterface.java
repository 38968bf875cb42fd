package se.cyvadex.bbk.DataTraffic;

import android.util.Log;
import android.webkit.JavascriptInterface;

import se.cyvadex.bbk.Helper.DependencyInjection;

public class WebAppInterface {
    private DependencyInjection mInjector;
    private static final String TAG = "WebAppInterface";

    public WebAppInterface(DependencyInjection injector) {
        Log.d(TAG, "Starting");
        mInjector = injector;
    }

    @JavascriptInterface
    public void restart() {
        // restart the main activity from the client.
        Log.d(TAG, "Received restart call");
        // Restarts with an empty message and an empty error number, so no error is reported.
        mInjector.getMainActivity().restart("","");
    }

    @JavascriptInterface
    public void send(String message) {
        // send a message from the client.
        ClientConnection clientConnection = mInjector.getClientConnection();
        if(message != null) {
            Log.d(TAG, "client saying: " + message);
            clientConnection.receive(message);
        }
        else {
            Log.d(TAG, "client saying: (null)");
            // A null message is forwarded as well; only the log text differs.
            clientConnection.receive(null);
        }
    }
}
