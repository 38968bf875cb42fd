/*
 * Gathers device data for traffic control: the network type from DeviceInformation, the unique ID
 * stored in preferences, and the latest position from the LocationService.
 * startPositionMeasurement must run before any position can be read. If the service is not bound
 * yet, the instance registers itself with the LocationServiceConnection, and mLocationService
 * stays null, so position reads keep their earlier values. Results are returned as brace-wrapped
 * key/value text, which TrafficControl passes on as arguments.
 */
package se.cyvadex.bbk.DataTraffic;

import android.location.Location;
import android.util.Log;

import se.cyvadex.bbk.Helper.DependencyInjection;
import se.cyvadex.bbk.Helper.DeviceInformation;
import se.cyvadex.bbk.Helper.LocationService;
import se.cyvadex.bbk.Helper.LocationServiceConnection;

public class DeviceDataConnection {
    private DeviceInformation mDevice;
    private String mLongitude;
    private String mLatitude;
    private String mAccuracy;
    private LocationService mLocationService;
    private DependencyInjection mInjector;
    private static final String TAG = "DeviceDataConnection";

    public DeviceDataConnection(DependencyInjection injector) {
        Log.d(TAG, "Starting up");
        mInjector = injector;
        mDevice = injector.getDeviceInformation();
        // These start as empty strings, so the argument string has all three fields even before
        // any fix has been read.
        mLongitude = "";
        mLatitude = "";
        mAccuracy = "";
    }


    public void startPositionMeasurement(){

        Log.d(TAG, "Starting position measurement");
        LocationServiceConnection connection = mInjector.getLocationServiceConnection();
        if (connection.isBound()){
            mLocationService = connection.getLocationService();
            mLocationService.startListening();
        }
        else{

            Log.d(TAG, "locationService not bound yet, queueing");
            connection.registerWaitingClass(this);
        }
    }

    public void stopPositionMeasurement() {
        // mLocationService is null until startPositionMeasurement has obtained the service, and
        // then nothing is listening.
        if (mLocationService != null) {
            mLocationService.stopListening();
        }
    }


    /**
     * Position values persist between calls, so if the service has no estimate, the last known
     * values (or empty strings) are sent again.
     */
    public String getSaveArgs(){
        // Retrieve the data from device
        updatePosition();
        return getArgString();
    }

    /**
     * Keys are unquoted and values are quoted, e.g. lon:"18.5", accuracy: "12.0", following the
     * network part from getNetString.
     */
    private String getArgString(){
        return "{" + getNetString() +
                ", lon:\"" + mLongitude +
                "\", lat:\"" + mLatitude +
                "\", accuracy: \"" + mAccuracy + "\"}";
    }

    private void updatePosition() {
        if(mLocationService != null) {
            Location location = mLocationService.getCurrentBestEstimate();
            if (location != null) {
                mLongitude = Double.toString(location.getLongitude());
                mLatitude = Double.toString(location.getLatitude());
                mAccuracy = Float.toString(location.getAccuracy());
            }
        }
        else{
            Log.d(TAG, "Tried updating location without bound location");
        }
    }

    public String getPrefHashKey() {
        return mInjector.getPreferencesUtil().getUniqueID();
    }

    public void removePrefHashKey(){
        mInjector.getPreferencesUtil().removeUniqueID();
    }

    public String getNetData() {
        return "{" + getNetString() + "}";
    }

    private String getNetString() {
        String network = "network:\"" + mDevice.networkStatus() + "\"";
        // Only a MOBILE network adds the subtype, giving network:"MOBILE", mobnet:"..." inside the
        // braces.
        if (mDevice.networkStatus().equals("MOBILE")) {
            network += ", mobnet:\"" + mDevice.networkSubType() + "\"";
        }
        return network;
    }

    public void restartMainActivity() {
        mInjector.getMainActivity().restart("", "");
    }
}
