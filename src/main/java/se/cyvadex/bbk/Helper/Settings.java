/*
 * Builds, on the first call to get or getHashMap, a string map of app settings filled from string
 * resources, the app files directory, device build details, a random hex value and a front-end URL
 * derived from the other entries. The map is filled once per instance and then only read.
 * getHashMap hands out a copy, so callers cannot change the stored map.
 */
package se.cyvadex.bbk.Helper;

import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;

import se.cyvadex.bbk.R;

public class Settings {
    private static final String TAG = "Settings";
    private HashMap<String, String> mSettingsMap;
    private DependencyInjection     mInjector;
    /**
     * Set after the first initialize, so later calls reuse the same map and the same random
     * listen_pw.
     */
    private boolean                 mIsInitialized = false;

    public Settings(DependencyInjection injector) {
        mInjector    = injector;
        mSettingsMap = new HashMap<>();
    }

    /**
     * Initialize the Settings map
     */
    private void initialize(){
        Log.d(TAG, "Initialising ...");
        // Order matters: createFrontEndUrl reads Measure.Webserver, set by setCustomizable, and
        // Client.appver, set by fetchSystemDetails; a missing value would be concatenated as the
        // text "null".
        setCustomizable();
        fetchSystemDetails();
        createFrontEndUrl();
        mIsInitialized = true;
    }

    private void setCustomizable() {
        Log.d(TAG, "Setting customizable");
        Resources res       = mInjector.getResources();
        File sourceLocation = mInjector.getAppContext().getFilesDir();
        String homePath     = sourceLocation.toString();

        mSettingsMap.put("listen", res.getString(R.string.settings_listen));
        mSettingsMap.put("listen_addr", res.getString(R.string.settings_listen_addr));
        mSettingsMap.put("browser", res.getString(R.string.settings_browser));
        mSettingsMap.put("Measure.AutoSaveReport", res.getString(R.string
                .settings_measure_arutosavereport));
        mSettingsMap.put("Measure.Webserver", res.getString(R.string.settings_measure_webserver));
        // Both paths join the app's internal files directory and a resource file name with "/".
        mSettingsMap.put("options_file", homePath +  "/" + res.getString(R.string.option_file_name));
        mSettingsMap.put("config_file", homePath +  "/" + res.getString(R.string.setting_file_name));
        mSettingsMap.put("Client.appname", res.getString(R.string
                                                                 .Client_appname));
    }

    /**
     * Creates the Frontend URL
     */
    private void createFrontEndUrl() {
        Resources res = mInjector.getResources();

        String langCode = Locale.getDefault().getLanguage();
        String frontendUrl = res.getString(R.string.settings_frontend_url);
        String backend = mSettingsMap.get("Measure.Webserver");
        // The language code is appended directly after the resource value with no separator; for
        // example, "sv" gives the resource value followed by "sv&backend=" plus the webserver
        // value, then "&appver=37" and "&appname=" plus the app name.
        frontendUrl = frontendUrl +
                      langCode +
                      "&backend=" + backend +
                      "&appver=" + mSettingsMap.get("Client.appver") +
                      "&appname=" + mSettingsMap.get("Client.appname");

        mSettingsMap.put("Frontend.url", frontendUrl);
    }

    /**
     * Get information about running system
     */
    private void fetchSystemDetails() {
        Log.d(TAG, "Getting system details");
        String system  = "Android " + Build.VERSION.RELEASE;
        String machine = Build.MANUFACTURER + " " + Build.MODEL;

        mSettingsMap.put("Client.system", system);
        mSettingsMap.put("Client.machine", machine);
        // The app version is the fixed string "37".
        mSettingsMap.put("Client.appver", Integer.toString(37));
        // A new random value is made for each Settings instance, so it differs between instances
        // and app runs.
        mSettingsMap.put("listen_pw", makeUID());
    }

    /**
     * Produces 20 uppercase hex characters from 10 SecureRandom bytes; %02X prints a negative byte
     * as its unsigned value, so -1 gives "FF" and 10 gives "0A".
     */
    private String makeUID() {
        final int UID_LENGTH = 10;
        SecureRandom random = new SecureRandom();
        byte[] gen = new byte[UID_LENGTH];
        random.nextBytes(gen);
        String uid = "";
        for (int i = 0; i < UID_LENGTH; i++) {
            uid += String.format("%02X", gen[i]);
        }
        return uid;
    }

    /**
     * returns the setting corresponding to the key
     * @param key
     * @return
     *  setting
     */
    public String get(String key) {
        if ( !mIsInitialized ) {
            initialize();
        }
        Log.d(TAG, "Getting key: " + key);
        // Returns null for a key that was never put.
        return this.mSettingsMap.get(key);
    }

    public HashMap<String, String> getHashMap() {
        if ( !mIsInitialized ) {
            initialize();
        }
        return new HashMap<>(mSettingsMap);
    }
}
