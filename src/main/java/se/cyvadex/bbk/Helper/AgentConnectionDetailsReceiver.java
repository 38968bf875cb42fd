package se.cyvadex.bbk.Helper;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Receives results about the agent connection details and passes them to the callback.
 */
public class AgentConnectionDetailsReceiver extends ResultReceiver {

    public static final int RESULT_CODE_OK = 0;
    public static final int RESULT_CODE_FAILED = 1;
    private final DependencyInjection mInjector;

    /**
     * Constructor for the AgentConnectionDetailsReceiver class, giving it
     * internal access to the DependencyInjection of application classes.
     * Platform superclass requires a Handler.
     * @param handler The Handler
     * @param injector The DependencyInjection
     */
    public AgentConnectionDetailsReceiver(Handler handler, DependencyInjection injector){
        super(handler);
        mInjector = injector;
    }

    @Override
    public void onReceiveResult(int recvCode, Bundle resultData) {
        // The callback is looked up from the injector on every result rather than kept in a field.
        AgentConnectionDetailsCallback callback = mInjector.getAgentConnectionDetailsCallback();
        // Any code other than 0 or 1 is ignored. The injector gives this receiver a main-looper
        // handler, so the callback runs on the UI thread.
        if (recvCode == RESULT_CODE_OK) {
            // On success the bundle must hold the port under "port". A missing key passes null on
            // to onSuccess.
            callback.onSuccess(resultData.getString("port"));
        } else if (recvCode == RESULT_CODE_FAILED){
            callback.onFailure();
        }
    }
}
