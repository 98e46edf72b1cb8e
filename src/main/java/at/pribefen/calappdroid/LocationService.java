/*
 * Wraps the platform LocationManager in one shared instance that checks whether GPS or network
 * location is enabled and, on request, registers itself for updates from each enabled provider.
 * Every fix is forwarded to the MainActivity most recently passed to getLocationManager. The
 * constructor only probes provider state. Updates start only through initLocationService(true) and
 * stop through StopLocationUpdates, which needs locationManager to have been set by an earlier
 * init call. The availability flags are shared fields that both the init methods and
 * isGPS_available refresh.
 */
package at.pribefen.calappdroid;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

public class LocationService  extends ActivityCompat  implements LocationListener {
    /**
     * Created lazily by getLocationManager and then held in this static field, so later calls
     * reuse it.
     */
    private static LocationService lm_instance = null;
    private static final String DEBUG_TAG = "CAD-LocationService";

    private boolean isGPSEnabled;
    private boolean isNetworkEnabled;
    /**
     * Cached answer; stays false until an init call or isGPS_available finds at least one provider
     * enabled.
     */
    private boolean locationServiceAvailable = false;

    // forcing network?
    private static final boolean forceNetwork = false;
    private MainActivity mainActivity;
    private Context context;
    private LocationManager locationManager;

    // The minimum distance to change updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000;


    /**
     * Re-queries both providers when a manager exists and returns true if either is enabled, so
     * network alone is enough. Without a manager it returns the last cached flag, which starts as
     * false.
     */
    public boolean isGPS_available() {
        if (locationManager != null) {
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            locationServiceAvailable = isNetworkEnabled || isGPSEnabled;
        }

        return locationServiceAvailable;
    }

    /**
     * Only the first call's context is kept; fixes go to the activity of the latest call.
     */
    static LocationService getLocationManager(Context context, MainActivity mainActivity)     {
        // Built only on the first call, so the context from later calls is ignored for the system
        // service lookup.
        if (lm_instance == null) {
            lm_instance = new LocationService(context, mainActivity);
        }
        // Reassigned on every call so that onLocationChanged reaches the activity of the latest
        // caller.
        lm_instance.mainActivity = mainActivity;

        return lm_instance;
    }

    private LocationService(Context context, MainActivity mainActivity) {
        // Any exception is logged and swallowed, so an instance is still returned even if setup
        // failed. initLocationService already catches its own exceptions.
        try {
            this.mainActivity = mainActivity;
            this.context = context;

            initLocationService(false);
            Log.d(DEBUG_TAG, "LocationService created");
        } catch (Exception ex) {
            Log.d(DEBUG_TAG, "Local constructor - Exception");
        }
    }

    public void initLocationService() {
        initLocationService(false);
    }

    /**
     * With requestUpdates false only the flags are refreshed. With true, each enabled provider
     * delivers to this listener at most every 1000 ms with no distance threshold. With both
     * providers enabled, fixes arrive from two sources. A SecurityException from missing location
     * permission is caught and only logged.
     */
    public void initLocationService(boolean requestUpdates) {
        try {
            // The manager is looked up again on every call, using the context stored at
            // construction.
            this.locationManager	= (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!isNetworkEnabled && !isGPSEnabled)
            {
                // no network provider is enabled
                locationServiceAvailable = false;
                Log.d(DEBUG_TAG, "Location Service not available - disabled by user");
            }
            else
            {
                locationServiceAvailable = true;

                Log.d(DEBUG_TAG, "Location Service available");

                if (requestUpdates)
                {
                    // Network and GPS are registered independently, so both may be active at the
                    // same time.
                    if (isNetworkEnabled) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES,
                                this);
                        Log.d(DEBUG_TAG, "Location updates requested 1");

                    }

                    if (isGPSEnabled) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES,
                                this);

                        Log.d(DEBUG_TAG, "Location updates requested 2");

                    }
                }
            }
        } catch (Exception e) { Log.d(DEBUG_TAG, "initLocationService: " + e.getMessage()); }
    }

    /**
     * Unregister location listener
     */
    public void StopLocationUpdates() {
        // Removes this listener from every provider it was registered with; locationManager must
        // already be set by an init call.
        locationManager.removeUpdates(this);
        Log.d(DEBUG_TAG, "Location update stopped");

    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(DEBUG_TAG, "@onLocationChanged");
        // The fix is passed on unfiltered; no accuracy, age or provider check is made here.
        mainActivity.didUpdateLocations(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d(DEBUG_TAG, "@onProviderDisabled");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d(DEBUG_TAG, "@onProviderEnabled");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d(DEBUG_TAG, "@onStatusChanged " + provider);
    }
}
