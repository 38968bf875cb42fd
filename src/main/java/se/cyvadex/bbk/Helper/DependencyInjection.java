package se.cyvadex.bbk.Helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import se.cyvadex.bbk.AppRunning.BbkApplication;
import se.cyvadex.bbk.AppRunning.MainActivity;
import se.cyvadex.bbk.DataTraffic.AgentConnection;
import se.cyvadex.bbk.DataTraffic.AgentWSListener;
import se.cyvadex.bbk.DataTraffic.ClientConnection;
import se.cyvadex.bbk.DataTraffic.DeviceDataConnection;
import se.cyvadex.bbk.DataTraffic.TrafficControl;
import se.cyvadex.bbk.DataTraffic.WebAppInterface;

/**
 * The DependencyInjection class sets up the app-central part of the dependency injection design pattern
 */


public class DependencyInjection {

    /**
     * Renaming this switches to a different preferences file. Values stored under any other name
     * are no longer read.
     */
    private static final String PREFERENCES = "preferencesv2";
    private static final String TAG = "DependencyInjection";

    // To get singleton-like behaviour, set this attributes private, with a get-method
    private MainActivity mMainActivity;
    private DeviceDataConnection mDeviceDataConnection;
    private DeviceInformation mDeviceInformation;
    private Context mApplicationContext;
    private LocationServiceConnection mLocationServiceConnection;
    private AgentWSListener mAgentWSListener;
    private TrafficControl mTrafficControl;
    private AgentConnection mAgentConnection;
    private ClientConnection mClientConnection;
    private WebAppInterface mWebAppInterface;
    private PreferencesUtil mPreferencesUtil;
    private Settings mSettings;
    private AgentConnectionDetailsCallback mAgentConnectionDetailsCallback;
    private AgentConnectionDetailsReceiver mAgentConnectionDetailsReceiver;
    private HardwareConnection mHardwareConnection;
    private CustomWebViewClient mCustomWebViewClient;
    private CustomWebChromeClient mCustomWebChromeClient;
    private Messenger mMessenger;
    private Intent mServiceIntent;
    private final Resources mResources; // Last, since its initiated from MainActivity

    /**
     * The constructor for the DependencyInjection app wiring mechanism.
     * Each class has knowledge of the constructors of the classes it is dependent on,
     * to be able to inject objects.
     * The only class that has not been constructed using this strategy is the MainActivity,
     * since it spawns instances of this designed class.
     * Setting up connections to other classes in the app.
     * @param mainActivity The current main activity.
     */
    public DependencyInjection(MainActivity mainActivity){
        Log.d(TAG, "Constructor");
        mMainActivity = mainActivity;
        // Resources are taken from the first activity only. setMainActivity does not refresh them.
        mResources = mMainActivity.getResources();
        mApplicationContext = mMainActivity.getApplicationContext(); // Since application overrides, this is app-global context
        // Order matters. mLocationServiceConnection is built in constructHelperClasses and must
        // exist before startLocationService binds with it. During construction, getters for
        // classes not yet built return null.
        constructRunningClasses();
        constructHelperClasses();
        constructTrafficClasses();
        startLocationService();
    }

    private void startLocationService() {
        Log.d(TAG, "Starting location service");
        // The cast requires BbkApplication to be the application class declared for the app.
        BbkApplication myApp = (BbkApplication) mMainActivity.getApplication() ;
        mServiceIntent = new Intent(myApp, LocationService.class);
        // Binding with BIND_AUTO_CREATE creates the service. startService also keeps it started
        // apart from the binding, which is why uncoupleInjector stops it explicitly.
        myApp.bindService(mServiceIntent, mLocationServiceConnection, Context.BIND_AUTO_CREATE);
        myApp.startService(mServiceIntent);
    }


    private void constructRunningClasses(){
        Log.d(TAG, "Constructing running classes");
        // Important note: Do not save the context here.
        // Context will change with device orientation.
        mCustomWebViewClient = new CustomWebViewClient(this);
        mCustomWebChromeClient = new CustomWebChromeClient();
    }

    private void constructHelperClasses(){
        Log.d(TAG, "Constructing helper classes");
        mLocationServiceConnection = new LocationServiceConnection(this);
        mSettings = new Settings(this);
        mDeviceInformation = new DeviceInformation(this);
        mDeviceDataConnection = new DeviceDataConnection(this);
        mPreferencesUtil = new PreferencesUtil(this);
        mHardwareConnection = new HardwareConnection(this);
        mMessenger = new Messenger(this);
    }

    /**
     * Each constructor receives this injector while it is still partly built.
     */
    private void constructTrafficClasses(){
        Log.d(TAG, "Constructing traffic classes");
        // The handler is on the main looper, so agent results arrive on the UI thread, where the
        // callback can use the activity.
        mAgentConnectionDetailsReceiver = new AgentConnectionDetailsReceiver(makeHandler(), this);
        mAgentConnectionDetailsCallback = new AgentConnectionDetailsCallback(this);
        mAgentWSListener = new AgentWSListener(this);
        mTrafficControl = new TrafficControl(this);
        mAgentConnection = new AgentConnection(this);
        mClientConnection = new ClientConnection(this);
        mWebAppInterface = new WebAppInterface(this);
    }

    // Creates a handler on the main looper
    private Handler makeHandler() {
        Looper looper = mMainActivity.getMainLooper();
        return new Handler(looper);
    }

    /**
     * Returns the DeviceDataConnection object as specified by the DependencyInjection.
     * @return The object
     */
    public DeviceDataConnection getDeviceDataConnection() { return mDeviceDataConnection; }

    /**
     * Returns the current MainActivity (if there is one...)
     * @return The MainActivity object as specified by the DependencyInjection.
     */
    public MainActivity getMainActivity() {
        // Returns null between uncoupleInjector and the next setMainActivity, and callers check
        // for that.
        return mMainActivity;
    }

    /**
     * Returns the current DeviceInformation object as specified by the DependencyInjection.
     * @return The DeviceInformation object.
     */
    public DeviceInformation getDeviceInformation () {
        return mDeviceInformation;
    }

    public Context getAppContext() { return mApplicationContext; }

    public LocationServiceConnection getLocationServiceConnection() { return mLocationServiceConnection; }

    public AgentWSListener getSocketListener() { return mAgentWSListener; }

    public TrafficControl getTrafficControl() { return mTrafficControl; }

    /**
     * Returns a connection object to the Websocket.
     * @return A placeholder for the Websocket.
     */
    public AgentConnection getAgentConnection() { return mAgentConnection; }

    public ClientConnection getClientConnection(){ return mClientConnection; }

    public WebAppInterface getWebAppInterface(){ return mWebAppInterface; }

    public PreferencesUtil getPreferencesUtil(){ return mPreferencesUtil; }

    public SharedPreferences getSharedPreferences(){
        // Requires a current activity, because the application is reached through mMainActivity.
        return mMainActivity.getApplication().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The API level is read through the injector rather than from Build directly.
     */
    public int getBuildVersion() { return Build.VERSION.SDK_INT; }

    public Settings getSettings() { return mSettings; }

    public AgentConnectionDetailsCallback getAgentConnectionDetailsCallback() { return mAgentConnectionDetailsCallback; }

    public AgentConnectionDetailsReceiver getAgentConnectionDetailsReceiver() { return mAgentConnectionDetailsReceiver; }

    public HardwareConnection getHardwareConnection() { return mHardwareConnection; }

    public CustomWebViewClient getCustomWebViewClient() { return mCustomWebViewClient; }

    public CustomWebChromeClient getCustomWebChromeClient() { return mCustomWebChromeClient; }

    public Messenger getMessenger() { return mMessenger; }

    /**
     * Uncouples injection from running activity, unbinding.
     */
    public void uncoupleInjector() {
        Log.d(TAG, "Uncoupling");
        // The application is reached through the activity, so unbinding and stopping happen first
        // and the activity is cleared last. A second call in a row has no activity to reach it
        // through.
        BbkApplication myApp = (BbkApplication) mMainActivity.getApplication();
        myApp.unbindService(mLocationServiceConnection);
        myApp.stopService(mServiceIntent);
        mMainActivity = null;
    }

    /**
     * Sets the mainActivity. Can be used to update after connection loss.
     * @param mainActivity MainActivity to establish injections to
     */
    public void setMainActivity(MainActivity mainActivity){
        // Only the activity is replaced. Resources and clients from construction are kept. After
        // uncoupleInjector, the location service is bound and started again, so that the next
        // uncoupleInjector has a binding to release.
        boolean uncoupled = mMainActivity == null;
        mMainActivity = mainActivity;
        if (uncoupled) {
            startLocationService();
        }
    }


    public Resources getResources() { return mResources; }
}
