package se.cyvadex.bbk.Helper;

import android.app.AlertDialog;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import se.cyvadex.bbk.R;

/**
 * CustomWebChromeClient handles JavaScript popups and console messages in our webView,
 * so we provide alert and confirm dialogs. In the way, we prevent them from being blocked.
 * For debugging, these messages are logged in logcat.
 */
public class CustomWebChromeClient extends WebChromeClient {

    private static final String TAG = "Javascript console";

    /**
     * Logs any console message from JavaScript.
     * @param msg Console message sent by frontend JavaScript
     * @return Always returns true
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage msg) {
        // Use logcat to log console messages from JavaScript.
        Log.d(TAG, msg.message());
        // Returning true marks the message as handled here.
        return true;
    }

    /**
     * Handles the Javascript confirm popup, by adding an additional yes/no button.
     * @param view The webView
     * @param url The requesting URL
     * @param message Message to be displayed in popup
     * @param result JsResult to return form the popup
     * @return Returns true, indicating that browser is handling this request
     */
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        // The dialog takes its context from the view, so it attaches to whichever activity hosts
        // the WebView when the popup occurs.
        new AlertDialog.Builder(view.getContext())
                .setMessage(message)
                .setPositiveButton(getString(R.string.confirm_button, view), (dialog, which) -> result.confirm())
                .setNegativeButton(getString(R.string.cancel_button, view), (dialog, which) -> result.cancel())
                // Dismissing the dialog with back or an outside tap cancels, so the page goes on.
                .setOnCancelListener(dialog -> result.cancel())
                .create()
                .show();
        // Returning true tells the WebView that the app shows the dialog and will settle the
        // JsResult itself.
        return true;
    }

    /**
     * Fetches translated string, given the context of the given view.
     * @param id The id of the string to translate
     * @param view The view to find the context of
     * @return Returns the translated string
     */
    private String getString(int id, WebView view) {
        // Strings are read through the view's context, so they follow that context's current
        // configuration.
        return view.getContext().getResources().getString(id);
    }

    /**
     * Handles the Javascript alert popup, by adding a single confirm button.
     * @param view The webView
     * @param url The requesting URL
     * @param message Message to be displayed in popup
     * @param result JsResult to return form the popup
     * @return Returns true, indicating that browser is handling this request
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // An alert has no negative outcome, so one button that confirms the result is enough.
        new AlertDialog.Builder(view.getContext())
                .setMessage(message)
                .setPositiveButton(getString(R.string.alert_dismiss, view), (dialog, which) -> result.confirm())
                // Dismissing the alert with back confirms it as the button does.
                .setOnCancelListener(dialog -> result.confirm())
                .create()
                .show();
        return true;
    }

}
