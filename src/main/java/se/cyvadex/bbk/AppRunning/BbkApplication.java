/*
 * Subclasses Application without adding fields or overriding any methods, so it behaves exactly as
 * Application does.
 */
package se.cyvadex.bbk.AppRunning;

import android.app.Application;

public class BbkApplication extends Application {
}
