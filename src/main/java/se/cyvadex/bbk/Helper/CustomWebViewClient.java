package se.cyvadex.bbk.Helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import se.cyvadex.bbk.AppRunning.MainActivity;
import se.cyvadex.bbk.R;

/**
 * CustomWebViewClient is responsible for error handling in the webpage loading,
 * as well as redirecting external links to the phone's external browser.
 */
public class CustomWebViewClient extends WebViewClient {

    private static final String TAG = "CustomWebViewClient";
    private final DependencyInjection mInjector;

    /**
     * Constructor for the CustomWebViewClient class, giving it
     * internal access to the DependencyInjection of application classes.
     * @param injector The DependencyInjection
     */
    public CustomWebViewClient(DependencyInjection injector){
        mInjector = injector;
    }

    /**
     * Callback for the resource loading, added for the purpose of debugging.
     * @param view The webView
     * @param url The url that defines the resource
     */
    @Override
    public void onLoadResource(WebView view, String url){
        Log.d(TAG, "Loading resource from: "+url);
    }

    /**
     * Finished page call, checking that page is loaded with no errors
     * @param view The webView
     * @param url The loaded page URL
     */
    @Override
    public void onPageFinished(WebView view, String url){
        Log.d(TAG, "Page " + url + " finished!");

        // Set webView as visible.
        view.setVisibility(View.VISIBLE);

        // Set webView as visible and hide the splash window. If the error screen should appear,
        // it will appear during the loading state. This order make sure that transition from splash
        // screen to webpage looks good.
        MainActivity activity = mInjector.getMainActivity();
        // The activity is null after uncoupleInjector. The page is still shown and only hiding the
        // splash is skipped.
        if (activity != null) {
            activity.getSplashWebView().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Error handling for old API
     * @param view The webView
     * @param errorCode The error code
     * @param description Description of the error
     * @param failingUrl The URL that failed to load
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
        // This deprecated callback acts only below API 23. The request-based overload acts only
        // from 23 on, so each failure is handled by exactly one of them. Every error here is
        // treated as a main-page error.
        if (mInjector.getBuildVersion() < Build.VERSION_CODES.M) {
            Log.e(TAG, "Received error (old version): " + description + "(" + failingUrl + ")");
            showErrorPage(view, "01");
        }
    }

    /**
     * Error handling for new API.
     * @param view The webView
     * @param request The resource request
     * @param e Error details
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError e){
        if (mInjector.getBuildVersion() >= Build.VERSION_CODES.M) {
            // Error codes: "01" is a load failure, "02" an HTTP status error, "03" an SSL error.
            handleError(view, request, "Received error (new version):" + e.getDescription() + "(" + request.getUrl().toString() + ")", "01");
        }
    }

    /**
     * Error handler, handling main page load errors and sending a warning of page load errors.
     * @param view The webView
     * @param request The resource request
     * @param message Error details
     * @param code Error code
     */
    private void handleError(WebView view, WebResourceRequest request, String message, String code) {
        // Only a failure of the frontend page itself replaces the content with the error page.
        // Sub-resource failures only warn, so the app keeps working.
        if (isMainPage(request)) {
            Log.d(TAG, "Handling page as mainpage");
            Log.e(TAG, message);
            showErrorPage(view, code);
        } else {
            // When encountering a non-main page error, alert user but keep doing application work
            Messenger messenger = mInjector.getMessenger();
            messenger.warning(TAG, message, code);
        }
    }

    /**
     * Checks whether the errored URL is indeed the Frontend URL.
     * @param request The calling resource request
     * @return True if, indeed, main page, false otherwise
     */
    private boolean isMainPage(WebResourceRequest request) {
        Settings settings = mInjector.getSettings();
        String failUrl = request.getUrl().toString();
        String frontendUrl = settings.get("Frontend.url");
        Log.d(TAG, "Comparing: " + failUrl + " and " + frontendUrl );
        Log.d(TAG, Boolean.toString(failUrl.equals(frontendUrl)));
        // This is an exact string match. A trailing slash, query or fragment that differs from the
        // setting makes the page count as a sub-resource.
        return failUrl.equals(frontendUrl);
    }

    /**
     * Loads the error page from the server, passing the error text and button text as parameters.
     * If no 'A' tag is already embedded in the error code, one is added.
     * @param view The webView
     * @param errorCode Errror code for the error handler webpage
     */
    private void showErrorPage(WebView view, String errorCode) {

        // Example: "01" becomes "A01", while "A01" is left as is.
        if(!errorCode.startsWith("A")){
            errorCode = 'A' + errorCode;
        }

        Log.d(TAG, "User agent: " + view.getSettings().getUserAgentString());
        Resources r = mInjector.getResources();
        String error_page_url = r.getString(R.string.error_page_url);
        String error_text = r.getString(R.string.error_msg);
        String button_text = r.getString(R.string.button_string);

        // Example: code "A02" appends " %28A02%29", which the page decodes to " (A02)". The
        // resource strings are inserted without encoding, so they must already be URL-safe.
        error_text = error_text + " %28" + errorCode + "%29"; // urlencoded parantheses = %28 and %29

        String url = error_page_url + "?text=" + error_text + "&button=" + button_text;

        // Loading the error page fires onPageFinished again, which makes the view visible and
        // hides the splash.
        view.loadUrl(url);
    }

    /**
     * Handles http errors.
     * @param view The webView
     * @param request The resource request
     * @param errorResponse Error details
     */
    @Override
    public void onReceivedHttpError(WebView view,
                                    WebResourceRequest request,
                                    WebResourceResponse errorResponse){
        // HTTP status errors are reported only from API 23, where this callback is delivered.
        if (mInjector.getBuildVersion() >= Build.VERSION_CODES.M) {
            handleError(view, request, "Received http error: " + errorResponse.getStatusCode() + "(" + request.getUrl().toString() + ")", "02");
        }
    }

    /**
     * Handle SSL errors by sending a warning; the connection is cancelled.
     * @param view The webview
     * @param handler The handler
     * @param error The SslError object.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // A warning is sent and the handler is cancelled, so the load does not go ahead.
        handler.cancel();
        String errorString = "Received ssl error: " + error.toString();
        Messenger messenger = mInjector.getMessenger();
        messenger.warning(TAG, errorString, "03");
    }

    /**
     * Callback allowing app to decide whether an URL Override occurs or not.
     * Launches external browser if loading an URL outside of Frontend domain.
     * @param view The webView
     * @param url The URL to be loaded in
     * @return True if ignores URL override, false otherwise
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url){
        // mailto links go to an email app and are never loaded in the WebView.
        if (url.startsWith("mailto:")){
            sendMail(url);
        } else {
            Uri uri = Uri.parse(url);
            // URLs on the frontend host stay in the WebView. Any other host, including a URL with
            // no host, is handed to the system as ACTION_VIEW.
            if (isFrontend(uri)) {
                view.loadUrl(url);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                MainActivity activity = mInjector.getMainActivity();
                // With no current activity, or no app for the link, the link is dropped.
                if (activity != null) {
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.w(TAG, "No app opens " + url);
                    }
                }
            }
        }
        // Always true, because every URL has been dealt with above, either loaded explicitly or
        // sent outside the app.
        return true;
    }

    /**
     * Compares the host of the parsed URL with the host of the current Frontend.
     * @param uri Newly parsed URL
     * @return Boolean indicating whether the host is the same or not
     */
    private boolean isFrontend(Uri uri) {
        String frontendUrl = mInjector.getSettings().get("Frontend.url");
        // Only hosts are compared, so scheme, port and path do not matter. A URI without a host is
        // never the frontend.
        return uri.getHost() != null && uri.getHost().equals(Uri.parse(frontendUrl).getHost());
    }

    /**
     * Opens a new email message in the preferred email application, with pre-fill from the url string passed into it.
     * @param url The mailto url
     */
    private void sendMail(String url) {
        Activity activity = mInjector.getMainActivity();
        // With no current activity, or no email app, the mailto link is dropped without notice.
        if (activity != null) {
            MailTo mailTo = MailTo.parse(url);
            Intent i = newEmailIntent(mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());
            try {
                activity.startActivity(i);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "No app opens " + url);
            }
        }
    }

    /**
     * Builds an intent for a new email message.
     * @param address The email address
     * @param subject The email subject
     * @param body The email body
     * @param cc The cc address
     * @return The email intent
     */
    private Intent newEmailIntent(String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // EXTRA_CC takes an array, like EXTRA_EMAIL; a link without cc gives none.
        intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[]{cc});
        intent.setType("message/rfc822");
        return intent;
    }
}
