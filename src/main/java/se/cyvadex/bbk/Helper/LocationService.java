/*
 * Tracks the device position as a bound Android service that listens to both the GPS and network
 * location providers and keeps one best estimate. A client binds, calls setInjector, then
 * startListening, which asks for permission, records which providers are enabled, registers for
 * updates and computes a first estimate from the last known fixes. Every later location or
 * provider callback rereads the last known fix of each enabled provider and recomputes the
 * estimate. The estimate is chosen by accuracy when both fixes are newer than the moment listening
 * started, and by newest timestamp otherwise. getCurrentBestEstimate returns it.
 */
package se.cyvadex.bbk.Helper;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.Date;

public class LocationService extends Service implements LocationListener {

    private static final String TAG = "LocationService";

    /**
     * Hands a bound client the running service instance itself, so the client calls its public
     * methods directly instead of going through messages.
     */
    public class LocationBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    /**
     * Null until setInjector runs, and set back to null by onDestroy.
     */
    private LocationManager          locationManager;
    private DependencyInjection      mInjector;
    private Location                 mGpsLocation;
    private Location                 mNetworkLocation;
    private Location                 mCurrentBestLocation = null;
    private boolean mGpsEnabled;
    private boolean mNetworkEnabled;
    /**
     * Fix timestamps in milliseconds, or Long.MIN_VALUE when the provider has no fix, so a missing
     * fix always compares older than any real one.
     */
    private long mGpsTime;
    private long mNetworkTime;

    private boolean                  mServiceRunning      = false;
    /**
     * Wall-clock milliseconds taken when startListening registered; fixes at or after this time
     * count as fresh. It stays 0 until startListening has run.
     */
    private long                     mListeningStartTime  = 0L;
    private boolean                  mIsListening         = false;

    private final IBinder            mBinder               = new LocationBinder();

    /**
     * Sets the Dependency Injection object for this class
     * @param injection - the injection object
     */
    public void setInjector(DependencyInjection injection) {
        // Must run before startListening, because permission checks, provider checks and update
        // requests all go through mInjector and locationManager.
        mInjector       = injection;
        locationManager = (LocationManager) mInjector.getMainActivity()
                                                     .getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Starting service");
        mServiceRunning = true;
        // START_STICKY asks the system to recreate the service after it is killed; mServiceRunning
        // is set only here, so a service that is only bound reports false.
        return START_STICKY;
    }

    /**
     * Initializes the listening to this class
     */
    public void startListening() {
        Log.d(TAG, "Starting listening");
        // Only prompts the user; if permission is not yet granted, requestUpdates and
        // updateLocations below skip their work without raising an error.
        askPermission();
        checkProviders();

        if ( mNetworkEnabled ) {
            requestUpdates(LocationManager.NETWORK_PROVIDER);
        }
        if ( mGpsEnabled ) {
            requestUpdates(LocationManager.GPS_PROVIDER);
        }
        // Taken after registering, so any last known fix older than this moment is treated as
        // stale by updateCurrentBestEstimate.
        mListeningStartTime = (new Date()).getTime();

        Log.d(TAG, "Done with update request, updating estimate");
        // Gives getCurrentBestEstimate a value from the last known fixes before the first update
        // callback arrives.
        updateCurrentBestEstimate();
        mIsListening = true;
    }

    /**
     * Check the availability of different providers
     */
    private void checkProviders() {
        Log.d(TAG, "Checking providers");
        mGpsEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        mNetworkEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Initializes listening for the given provider
     *
     * @param provider
     */
    private void requestUpdates(String provider) {
        if ( hasPermission() ) {
            Log.d(TAG, "Requesting update for " + provider);
            // A minimum time and distance of 0 request every update the provider produces;
            // callbacks are delivered on the main looper.
            locationManager.requestLocationUpdates(provider, 0, 0, this, mInjector.getAppContext()
                                                                                  .getMainLooper());
        }
    }

    /**
     * Updates the current best estimates
     */
    private void updateCurrentBestEstimate() {
        Log.d(TAG, "Updating current best Estimate");
        updateLocations();
        updateTimes();

        // Accuracy is compared only when both fixes are fresh. A null fix has time Long.MIN_VALUE,
        // which is below any start time, so this branch never sees a null location. Example: start
        // 1000, gps 1200, network 900 makes network stale, so the time branch picks gps.
        if ( (mGpsTime >= mListeningStartTime) && (mNetworkTime >= mListeningStartTime) ) {
            setBestEstimateByAccuracy();
        } else {
            setBestEstimateByTime();
        }
    }

    /**
     * Returns whether this service is running or not
     * @return
     *      true if running
     */
    public boolean isServiceRunning() {
        return mServiceRunning;
    }
    /**
     * Stop the listeners when the service is destroyed
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "Service destroyed!");
        stopListening();
        // After this, a later stopListening skips removeUpdates, and setInjector is needed before
        // the service can listen again.
        locationManager = null;
    }

    /**
     * Stops listening (removes all the update listeners)
     */
    public void stopListening() {
        if ( locationManager != null ) {
            // Unregisters this listener from every provider it was registered with.
            locationManager.removeUpdates(this);
        }
        mIsListening = false;
    }

    /**
     * returns the current best estimate of the position
     * @return
     *      Location object
     */
    public Location getCurrentBestEstimate() {
        // Null until some fix has been chosen.
        return mCurrentBestLocation;
    }

    /**
     * sets the current best estimate using the latest timestamp
     */
    private void setBestEstimateByTime() {
        Log.d(TAG, "Using latest timing to get best estimate");

        // With no fix from either provider the previous estimate is kept unchanged; equal
        // timestamps favour GPS.
        if ( (mGpsTime == Long.MIN_VALUE) && (mNetworkTime == Long.MIN_VALUE) ) {
            Log.d(TAG, "Unable to determine any position");
        } else if ( mGpsTime >= mNetworkTime ) {
            Log.d(TAG, "Using gps-based position");
            mCurrentBestLocation = mGpsLocation;
        } else {
            Log.d(TAG, "Using network-based position");
            mCurrentBestLocation = mNetworkLocation;
        }
    }

    /**
     * Sets the current best estimate using the location accuracy
     */
    private void setBestEstimateByAccuracy() {
        Log.d(TAG, "Using best accuracy to determine best estimate");
        // A smaller getAccuracy value means a tighter radius. Example: gps 5, network 20 makes gps
        // the candidate, and it replaces the current estimate only if it is smaller than that
        // estimate's value; equal values fall to the network branch.
        if ( mGpsLocation.getAccuracy() < mNetworkLocation.getAccuracy() ) {
            if ( (mCurrentBestLocation == null) ||
                 (mGpsLocation.getAccuracy() < mCurrentBestLocation.getAccuracy()) ) {
                Log.d(TAG, "Using gps-based position");
                mCurrentBestLocation = mGpsLocation;
            }
        } else {
            if ( (mCurrentBestLocation == null) ||
                 (mNetworkLocation.getAccuracy() < mCurrentBestLocation.getAccuracy()) ) {
                Log.d(TAG, "Using network-based position");
                mCurrentBestLocation = mNetworkLocation;
            }
        }
    }

    /**
     * Updates the times of the gps and network locations
     */
    private void updateTimes() {
        // Reset first so that a provider without a fix reads as Long.MIN_VALUE rather than keeping
        // an earlier time.
        mGpsTime     = Long.MIN_VALUE;
        mNetworkTime = Long.MIN_VALUE;

        if ( mGpsLocation != null ) {
            Log.d(TAG, "Determining gps positioning timing");
            mGpsTime = mGpsLocation.getTime();
        }
        if ( mNetworkLocation != null ) {
            Log.d(TAG, "Determining network positioning timing");
            mNetworkTime = mNetworkLocation.getTime();
        }
    }

    /**
     * Updates the current locations
     */
    private void updateLocations() {
        // Cleared first so that a disabled provider or a missing permission leaves null instead of
        // a fix from an earlier pass.
        mGpsLocation     = null;
        mNetworkLocation = null;

        if (hasPermission()) {
            if (mGpsEnabled) {
                Log.d(TAG, "Getting gps location");
                mGpsLocation = locationManager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (mNetworkEnabled) {
                Log.d(TAG, "Getting network location");
                mNetworkLocation = locationManager
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
    }

    /**
     * Asks the position permission
     */
    private void askPermission() {
        HardwareConnection hardwareConnection = mInjector.getHardwareConnection();
        // Returns early when permission is already granted; otherwise it shows the rationale when
        // one is due, or else asks directly.
        if ( hasPermission() ) {
            return;
        }

        if ( hardwareConnection.shouldShowRationale() ) {
            hardwareConnection.showRationale();
        } else {
            hardwareConnection.askPermission();
        }
    }

    /**
     * checks if the user has granted permission
     * @return
     *  true if permission given
     */
    private boolean hasPermission() {
        Log.d(TAG, "Checking permission");
        HardwareConnection hardwareConnection = mInjector.getHardwareConnection();
        return hardwareConnection.positionPermission();
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "New position");
        updateCurrentBestEstimate();
    }

    @Override
    public void onProviderEnabled(String provider) {
        setEnabledFlag(provider);
        // Registers the newly enabled provider only while listening is active; otherwise only the
        // flag changes.
        if ( mIsListening ) {
            requestUpdates(provider);
        }
        updateCurrentBestEstimate();
    }

    /**
     * Sets the enabled flags to true when the provider gets enabled
     *
     * @param provider
     */
    private void setEnabledFlag(String provider) {
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            Log.d(TAG, "GPS enabled");
            mGpsEnabled = true;
        } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
            Log.d(TAG, "Network location enabled");
            mNetworkEnabled = true;
        } else {
            Log.w(TAG, "Unknown provider enabled!");
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Updates stay registered; clearing the flag only makes updateLocations skip this
        // provider.
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            mGpsEnabled = false;
        } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
            mNetworkEnabled = false;
        } else {
            Log.w(TAG, "Unknown provider disabled!");
        }
        updateCurrentBestEstimate();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "Returning binder");
        // Every bind receives the same binder, which leads to this single instance.
        return mBinder;
    }
}
