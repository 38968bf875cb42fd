package se.cyvadex.bbk.Helper;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import se.cyvadex.bbk.DataTraffic.DeviceDataConnection;

/**
 * Binds to LocationService, hands it the injector and then starts the measurement that was waiting
 * for the connection.
 */
public class LocationServiceConnection implements ServiceConnection {

    private static final String TAG = "LSConnection";

    private LocationService      mLocationService;
    private DeviceDataConnection mWaitingClass;
    private boolean              mBound;
    private DependencyInjection mInjection;

    public LocationServiceConnection(DependencyInjection injection) {
        mBound     = false;
        mInjection = injection;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d(TAG, "Running onService connector");
        LocationService.LocationBinder binder =
                (LocationService.LocationBinder) service;
        mLocationService = binder.getService();
        // Must come before startPositionMeasurement, which needs the service's locationManager.
        mLocationService.setInjector(mInjection);
        mBound = true;
        // Only one waiting class is kept, and a later registration replaces it. A class registered
        // after the connection is made is not started here.
        if ( mWaitingClass != null ) {
            mWaitingClass.startPositionMeasurement();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // mLocationService is left set, so check isBound before using getLocationService.
        mBound = false;
    }

    /**
     * Returns true if this class is bound to a service
     * @return
     *      boolean value
     */
    public boolean isBound() {
        return mBound;
    }

    /**
     * Returns the location service
     * @return
     *      LocationService object
     */
    public LocationService getLocationService() {
        return mLocationService;
    }

    /**
     * Registers a class to start a location listener after the service has connected
     * @param waiting
     *      The DeviceDataConnection objects
     */
    public void registerWaitingClass(DeviceDataConnection waiting) {
        mWaitingClass = waiting;
    }
}
