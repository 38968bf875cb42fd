package se.cyvadex.bbk.AppRunning;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import org.json.JSONObject;

import se.cyvadex.bbk.Helper.DependencyInjection;
import se.cyvadex.bbk.Helper.HardwareConnection;
import se.cyvadex.bbk.Helper.InputListener;
import se.cyvadex.bbk.Helper.JSONFactory;
import se.cyvadex.bbk.Helper.Settings;
import se.cyvadex.bbk.R;

/**
 * Hosts a splash WebView and a main WebView, and starts the measurement agent service, which it
 * stops by sending a quit request through traffic control.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    private boolean                         mExpectedShutdown;

    private DependencyInjection mInjector;

    private WebView mMainWebView;
    private WebView mSplashWebView;

    /**
     * Sets up the initial application objects.
     * Starts the measurement service , sets the layout and loads the front end.
     *
     * @param savedInstanceState The savedInstanceState as Bundle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared on every creation; shutDownAgent sets it and shutdownExpected() reports it.
        setExpectedShutdown(false);
        Log.v(TAG,"Creating...");
        Log.d(TAG,"Languages: " + Locale.getDefault().getLanguage());

        // Must come before startMeasurementAgent, which reads the settings and the result receiver
        // from the injector.
        setupDependencyInjection();

        startMeasurementAgent();

        // Sets the content view, so it must run before createWebView, whose findViewById would
        // otherwise return null.
        setupWindow();

        createSplashWebView();        // Creates webview for loading screen.

        // Must follow createSplashWebView, because loadFrontEnd changes the splash view's
        // visibility and would throw on a null field.
        createMainWebView();        // Main webview will load the front-end
    }

    public void restart(String message, String errno){
        // Steps run in order: mark the client not ready, send quit, stop the service, start a
        // fresh agent, then reload the page. errno must not be null, and the error is
        // reported only when it is non-empty.
        mInjector.getClientConnection().setClientReady(false);
        shutDownAgent();
        stopMeasurementService();
        startMeasurementAgent();
        loadFrontEnd();
        if (!errno.isEmpty()){
            mInjector.getMessenger().error(TAG, message, errno);
        }
    }

    public void stopMeasurementService(){
        Log.d(TAG,"Attempting to stop measurement service");
        stopService(new Intent(this, MeasurementAgentService.class));
    }

    private void setupDependencyInjection(){
        Log.d(TAG,"Setting up dependency injection");
        mInjector = new DependencyInjection(this);
    }

    /**
     * Returns the application context, not this activity.
     */
    public Context getContext(){
        return getApplicationContext();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "Destroying...");

        // Runs before uncoupleInjector because the quit request goes through the injector's
        // traffic control.
        shutDownAgent();

        mInjector.uncoupleInjector();
    }

    public void startMeasurementAgent() {
        Intent agent = new Intent(this, MeasurementAgentService.class);

        Settings settings = mInjector.getSettings();

        //Settings sent from java to c++
        agent.putExtra("receiver", mInjector.getAgentConnectionDetailsReceiver());
        // The "receiver" and "Settings" keys must match the keys MeasurementAgentService reads,
        // and the map arrives there cast to HashMap<String, String>.
        agent.putExtra("Settings", settings.getHashMap());
        //Start service
        startService(agent);
        Log.d(TAG, "Agent started");
    }

    private void shutDownAgent(){
        setExpectedShutdown(true);
        JSONObject json = JSONFactory.makeTrafficJSON("method", "quit");
        mInjector.getTrafficControl().handleJSON(json, false);
    }

    private void setupWindow() {
        setContentView(R.layout.activity_web_gui);

        Window wnd = getWindow();
        //Set hex color of status bar.
        wnd.setStatusBarColor(Color.parseColor(getString(R.string.statusbar_default_color)));
    }

    /**
     * Sets up the main webview. Adds bridge between javascript/web-code and java. Loads the front-end url
     * from the settings into the webview by calling loadFrontEnd().
     *
     */
    private void createMainWebView() {
        Log.d(TAG,"Creating main webview");

        mMainWebView = createWebView(R.id.bbk_webview);                                        // Create WebView by resource id
        setupMainWebViewSettings();                                                     // Setup some settings util

        setupWebAppInterface(mMainWebView);                                                   // Add a bridge between javascript/web-code and java

        mMainWebView.setOnKeyListener(new InputListener(mMainWebView));                 // Set javascript alternative for onBack-button etc.
        setMainWebViewClients();                                                        // Set the web view and chrome clients
        loadFrontEnd();
    }

    private void createSplashWebView(){
        mSplashWebView = createWebView(R.id.splash_webview);
        Resources res = getContext().getResources();
        mSplashWebView.loadUrl(res.getString(R.string.splash_page_url));
    }

    private void setupWebAppInterface(WebView webView){
        // Scripts in the page reach this object as the global WebViewJavascriptBridge, and it
        // takes effect on the next page load, which is why it is added before loadFrontEnd.
        // clearCache(true) also drops disk files, so the front end is fetched fresh.
        webView.addJavascriptInterface(mInjector.getWebAppInterface(), "WebViewJavascriptBridge");
        webView.clearCache(true);
    }

    private void setupMainWebViewSettings(){        // Misc for webview
        WebSettings settings = mMainWebView.getSettings();

        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
    }

    public void loadFrontEnd(){
        Settings settings = mInjector.getSettings();
        String frontEnd = settings.get("Frontend.url");

        Log.d(TAG, "Loading url: " + frontEnd);
        // Posted to the UI thread because restart may call this from elsewhere. The main view
        // stays hidden behind the splash while it loads, and nothing here makes it visible again.
        runOnUiThread(() -> {
            mMainWebView.setVisibility(View.INVISIBLE);
            mSplashWebView.setVisibility(View.VISIBLE);
            mMainWebView.loadUrl(frontEnd);
        });
    }

    public WebView getSplashWebView() {
        return getWebView(mSplashWebView);
    }

    public WebView getMainWebView() {
        return getWebView(mMainWebView);
    }

    private WebView getWebView(WebView webView) {
        // Only logs a warning; a null view is still returned.
        if (webView == null){
            Log.w(TAG, "Getting uninitialized mainWebView");
        }
        return webView;
    }

    private void setMainWebViewClients(){
        mMainWebView.setWebViewClient(mInjector.getCustomWebViewClient());
        mMainWebView.setWebChromeClient(mInjector.getCustomWebChromeClient());
    }

    private WebView createWebView(int webViewId){
        WebView webView = findViewById(webViewId);                       // Create WebView by resource id
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        return webView;
    }

    /**
     * Handles the result of the positioning permission request.
     *
     * @param requestCode The number of ask permission.
     * @param permissions Permission from the android framework.
     * @param grantResults Result if accepted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only the location permission's request code is handled. An empty grantResults, as
            // when the dialog is cancelled, is ignored, and positioning starts only while traffic
            // control is running.
            case HardwareConnection.LOCATION_PERMISSION_RC: {   // The request code used in ActivityCompat.requestPermissions() returned from the permission's dialog
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // If user accepted permission, start getting the location
                    if(mInjector.getTrafficControl().isRunning()) {
                        mInjector.getDeviceDataConnection().startPositionMeasurement();
                    }
                }
                break;
            }   //case HardwareConnection.LOCATION_PERMISSION_RC:

            default:
                break;
        }       //switch
    }

    public boolean shutdownExpected() {
        return mExpectedShutdown;
    }

    private void setExpectedShutdown(boolean expectedShutdown) {
        mExpectedShutdown = expectedShutdown;
    }
}       //class
