/*
 * Wraps the system LocationManager obtained from the application context and picks a provider.
 * Each getInstance call makes a new wrapper.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.LocationManager;

/**
 * Chooses the Android location provider that tracking uses.
 */
public class TSLocationManager {
    private final LocationManager locationManager;

    private TSLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static TSLocationManager getInstance(Context context) {
        return new TSLocationManager(context.getApplicationContext());
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    /**
     * @return the enabled provider, gps before network, or null when neither is enabled
     */
    public String getCurrentLocationProvider() {
        // Only the enabled state is checked, not permission or whether a fix is available. gps
        // wins whenever both providers are on.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        // Returns null when both providers are off, and callers must handle that.
        return null;
    }
}
