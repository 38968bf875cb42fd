package se.cyvadex.bbk.Helper;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static class for building JSON objects.
 * Currently only ones of form {'key': value, 'args':{...}}
 */
public class JSONFactory {

    private static final String TAG = "JSONFactory";

    /**
     * Creates {key:value, args:{}}
     * @param key Key in the return object
     * @param value Value in the return object
     * @return A JSON object containing key:value it and nested object with key args.
     */
    public static JSONObject makeTrafficJSON(String key, String value){
        JSONObject retObject = new JSONObject();
        // A JSONException is only logged, and the caller gets whatever was put before the failure.
        try {
            retObject.put(key, value);
            retObject.put("args", new JSONObject());
        } catch (JSONException ex) {
            Log.e(TAG, "JSON error: " + ex.getMessage());
        }
        return retObject;
    }

    /**
     * Overload of the above method. Instead of an empty object, target can be specified as a string.
     * @param key Key in return object
     * @param value Value in return object
     * @param target Target nested object, as a string to be converted into a JSONObject
     * @return A JSON object containing key:value it and nested object with key args.
     */
    public static JSONObject makeTrafficJSON(String key, String value, String target){
        JSONObject retObject = makeTrafficJSON(key, value);
        try{
            // This replaces the empty args from the other overload. If target is not valid JSON,
            // the error is logged and args stays empty. For example, "{bad" yields {key: value,
            // args: {}}.
            retObject.put("args", new JSONObject(target));
        } catch (JSONException ex) {
            Log.e(TAG, "JSON error: " + ex.getMessage());
        }
        return retObject;
    }
}
