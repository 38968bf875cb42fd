package se.cyvadex.bbk.Helper;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * Listens to android key presses, including the back button that interferes with the webViews internal navigation
 */

public class InputListener implements View.OnKeyListener {

    private WebView mWebView;

    /**
     * Constructor for the InputListener class, giving it
     * access to the webView.
     * @param webView The webView
     */
    public InputListener(WebView webView){
        mWebView = webView;
    }

    /**
     * Listens to Key inputs, especially to 'back button'
     * @param v Current view
     * @param keyCode Key pressed code
     * @param event Key press event
     * @return Returns true if event was consumed, otherwise false
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down of back is handled, so one press navigates back once and the key-up
        // falls through.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                (keyCode == KeyEvent.KEYCODE_BACK)) {
            return goBack();
        }
        // Other keys are left to default handling.
        return false;
    }

    /**
     * Tells the webview to do some custom internal navigation
     * @return True if the webView navigated back, otherwise false
     */
    private boolean goBack() {
        if (mWebView.canGoBack() ){
            mWebView.goBack();
            return true;
        } else { //Reached the end of the backward traffic, return pressing to android system to handle
            return false;
        }
    }

}
