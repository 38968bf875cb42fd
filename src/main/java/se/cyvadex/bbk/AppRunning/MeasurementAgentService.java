package se.cyvadex.bbk.AppRunning;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Basic structure for MeasurementAgent. Extends IntentService.
 */
public class MeasurementAgentService extends IntentService {
    private static final String TAG = "MAG-Service";
    private static final String PORT_KEY = "port";
    /**
     * Must match the extra key MainActivity uses for the settings map.
     */
    private static final String SETTINGS_KEY = "Settings";

    private ResultReceiver mResultReceiver;
    private HashMap<String, String> mSettings;

    private String mPort;
    @SuppressWarnings("FieldCanBeLocal")
    private Intent mPortIntent;

    static {
        // Loaded once when the class initialises, before any runAgent call; if the library is
        // missing, the service class fails to load.
        System.loadLibrary("native-lib");
    }

    /**
     * Public MeasurementAgentService Java Constructor.
     */
    public MeasurementAgentService() {
        super("MeasurementAgentService");
        Log.d(TAG,"Creating");

        // An empty port means none is known yet, so getResult returns 1 until setPortCallback
        // supplies one.
        mPort = "";
        mPortIntent = new Intent(Intent.ACTION_VIEW);
    }

    /**
     * Starts the MeasurementAgent.
     *
     * @param intent Intent that started the service.
     * @param flags Additional data about the start request.
     * @param startId Identity of request to start the the service.
     * @return The value returned by IntentService.
     */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"Starting");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Logs that the MeasurementAgent is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"Destroying");
    }

    /**
     * Handles the intent request from the main activity.
     *
     * @param intent Intent that started the service.
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG,"Received Intent to start agent");

        // IntentService runs this on one worker thread. runAgent blocks until the native agent
        // returns, so later start intents queue behind it.
        extractExtras(intent);
        Log.d(TAG,"Settings sent to agent: " + Arrays.asList(mSettings));
        runAgent(mSettings);
        Log.d(TAG,"Handle Intent finished!");
    }

    /**
     * Extracts attached extras from intent
     *
     * @param intent Intent that started the service.
     */
    private void extractExtras(Intent intent){
        mResultReceiver = intent.getParcelableExtra("receiver");
        // Unchecked cast; null if the extra is absent.
        mSettings = (HashMap<String, String>) intent.getSerializableExtra(SETTINGS_KEY);
    }

    /**
     * Sends the port result to the result receiver.
     */
    private void sendPortInfoToReceiver(){
        Log.d(TAG,"Sending " + PORT_KEY + "=" + mPort + " to ResultReceiver");

        Bundle bundleConnections = new Bundle();

        int outcome = getResult(bundleConnections);
        // Requires the "receiver" extra; if it was absent, mResultReceiver is null and this
        // throws.
        mResultReceiver.send(outcome, bundleConnections);

        mPortIntent.setData(Uri.parse(mPort));
    }

    // 1 when no port is known, 0 when the port was added to the bundle
    private int getResult(Bundle bundleConnections){
        if(mPort.isEmpty())
        {
            return 1;
        }
        else {
            bundleConnections.putString(PORT_KEY, mPort);
            return 0;
        }
    }

    /**
     * Callback used from measurement script to register the used port.
     *
     * @param port Port number used by the script.
     */
    @SuppressWarnings("unused")
    private void setPortCallback(String port){
        // Invoked by name from native code, hence the "unused" suppression. Renaming it or
        // changing its signature breaks that lookup.
        mPort = port;
        sendPortInfoToReceiver();
    }

    /**
     * Native method for runAgent.
     *
     * @param settings Settings passed to the agent.
     */
    private native void runAgent(HashMap<String, String> settings);
}
