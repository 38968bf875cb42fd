package se.cyvadex.bbk.Helper;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import se.cyvadex.bbk.R;

/**
 * Handles the Hardware Connection
 */

public class HardwareConnection {

    private static final String TAG = "HardwareConnection";
    private final DependencyInjection mInjection;

    /**
     * Request code for requestPermissions. The activity's result handler must compare against this
     * value.
     */
    public static final int LOCATION_PERMISSION_RC = 1;

    /**
     * Constructor for the HardwareConnection class, giving it
     * internal access to the DependencyInjection of application classes.
     * @param injection The DependencyInjection
     */
    public HardwareConnection(DependencyInjection injection){
        mInjection = injection;
    }

    /**
     * This checks if the fine location permission is granted for the app
     * @return True if permission granted
     */
    public boolean positionPermission(){
        // Uses the application context, so it works with no activity present.
        return ContextCompat
                .checkSelfPermission(
                        mInjection.getAppContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Determines if we should show a dialog describing the permissions
     * @return True if we should show dialog
     */
    public boolean shouldShowRationale(){
        // Requires a current activity. It is true after the user has denied the permission without
        // asking not to be asked again.
        return ActivityCompat
                .shouldShowRequestPermissionRationale(
                        mInjection.getMainActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Prompts user for permission
     */
    public void askPermission(){
        ActivityCompat.requestPermissions(
                mInjection.getMainActivity(),
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                LOCATION_PERMISSION_RC);
    }

    /**
     * Shows a dialog describing why permissions are needed.
     */
    public void showRationale(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(mInjection.getMainActivity());
        dialog.setTitle(R.string.rationale_header);
        dialog.setMessage(R.string.rationale_text);
        dialog.setCancelable(true);
        // Every dismissal, including a cancel by back key or an outside tap, goes on to the system
        // permission prompt.
        dialog.setOnDismissListener(dialog1 -> {
            askPermission();
        });
        dialog.create().show();
    }
}
