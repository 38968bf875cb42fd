package se.cyvadex.bbk.Helper;

import android.util.Log;

import org.json.JSONObject;

/**
 * Logs warnings and errors and forwards them to the client as a "setInfo" event.
 */
public class Messenger {
    private DependencyInjection mInjection;

    /**
     * Default constructor
     * @param injection - The dependency injection object
     */
    public Messenger(DependencyInjection injection) {
        mInjection = injection;
    }

    /**
     * Handles a warning event by displaying a message and sending the information to the client
     * @param tag    - tag for logging
     * @param msg    - message to display
     * @param errno  - error code
     */
    public void warning(String tag, String msg, String errno) {
        Log.w(tag, msg);
        sendToClient(makeJson("warning", msg, errno));
    }

    /**
     * Handles an error event by displaying a message and sending the information to the client
     * @param tag    - tag for logging
     * @param msg    - message to display
     * @param errno  - error code
     */
    public void error(String tag, String msg, String errno) {
        Log.e(tag, msg);
        sendToClient(makeJson("error", msg, errno));
    }

    /**
     * Makes a utility formatted response
     * @param type   - type of event
     * @param msg    - The error message
     * @param errno  - error code
     * @return
     *      JSONObject containing a error message object
     */
    private JSONObject makeJson(String type, String msg, String errno) {
        // Make sure error code is correct
        if ( !errno.startsWith("A") ) {
            // The prefix is added once: "12" becomes "A12", and "A12" stays as is. A null errno
            // throws here.
            errno = "A" + errno;
        }

        // Example: type "warning", msg "text", errno "A12" gives {"warning":"text","errno":"A12"}.
        // The message is quoted as JSON, so quotes, backslashes and line breaks in it stay text.
        String object = "{\"" + type + "\":" + JSONObject.quote(msg) + ",\"" + "errno" + "\":\"" + errno + "\"}";

        return JSONFactory.makeTrafficJSON("event", "setInfo", object);
    }

    /**
     * Sends JSON to the client
     * @param json - The JSON object
     */
    private void sendToClient(JSONObject json) {
        mInjection.getTrafficControl().handleJSON(json, true);
    }
}
