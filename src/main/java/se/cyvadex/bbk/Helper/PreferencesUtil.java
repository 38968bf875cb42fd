package se.cyvadex.bbk.Helper;

import android.content.SharedPreferences;

/**
 * Wraps the injector's shared preferences. This class only reads and removes the unique id and
 * never writes it.
 */
public class PreferencesUtil {

    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    private static final String TAG = "PreferencesUtil";
    private final DependencyInjection mInjector;

    /**
     * Default constructor
     * @param injector - The DependencyInjection object
     */
    public PreferencesUtil(DependencyInjection injector) {
        mInjector = injector;
    }

    /**
     * Returns the value in the preferences associated with the key.
     * @param key - the key
     * @param defaultValue - the default value
     * @return Value of the matching key in the preferences
     */
    private String getPrefString(String key, String defaultValue) {
        SharedPreferences prefs = mInjector.getSharedPreferences();
        return prefs.getString(key, defaultValue);
    }

    /**
     * Removes a value from the preferences, matching by key
     * @param key - the key
     */
    private void removePrefString(String key) {
        SharedPreferences settings = mInjector.getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        // apply removes the value from memory at once and writes to disk in the background, so
        // getUniqueID returns null right after.
        editor.apply();
    }

    /**
     * Checks if the preferences contains a particular key
     * @param key - the key
     * @return true if the preferences contains the key
     */
    public boolean contains(String key) {
        return mInjector.getSharedPreferences().contains(key);
    }

    /**
     * Returns the unique id
     * @return unique id
     */
    public String getUniqueID() {
        // Null when no id has been stored.
        return getPrefString(PREF_UNIQUE_ID, null);
    }

    /**
     * Remove the unique id if it exists
     */
    public void removeUniqueID() {
        removePrefString(PREF_UNIQUE_ID);
    }
}
