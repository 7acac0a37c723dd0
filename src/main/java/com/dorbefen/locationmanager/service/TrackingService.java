/*
 * Starts and stops location updates and turns each fix into a TSLocation. start removes any
 * previous Listener and registers a new one on the main looper. In location mode the Listener
 * records every fix through track (odometer, optional storage, EventBus post); in any other mode
 * it takes one fix and unregisters itself. Either way only the first fix answers the start
 * callback. The listener and the last fix are static, shared by all callers and guarded by the
 * class lock.
 */
package com.dorbefen.locationmanager.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.config.SettingsManager;
import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;

/**
 * Tracking: in tracking mode 1 it listens to Android's LocationManager and records each location;
 * in mode 0 (geofences only) it takes a single location to answer the start.
 */
public class TrackingService {
    /** The error code given to the callback when no location provider is enabled. */
    public static final int LOCATION_ERROR_UNAVAILABLE = 1;

    /**
     * At most one Listener is registered at a time, because start always calls removeListener
     * before replacing it.
     */
    private static Listener listener;
    /**
     * The previous recorded fix, used only to add the distance to the next fix. stop clears it so
     * that a new session does not count the gap between sessions.
     */
    private static Location lastLocation;

    public static synchronized void start(Context context, TSLocationCallback callback) {
        // The Listener holds this context for as long as updates run, so the application context
        // is kept rather than the caller's.
        context = context.getApplicationContext();
        removeListener();
        // Enabled is set before the provider check, so a start that answers the error still leaves
        // the config enabled.
        TSConfig.getInstance(context).setEnabled(true);
        TSLocationManager locationManager = TSLocationManager.getInstance(context);
        String provider = locationManager.getCurrentLocationProvider();
        if (provider == null) {
            callback.onError(LOCATION_ERROR_UNAVAILABLE);
            return;
        }
        listener = new Listener(context, locationManager.getLocationManager(), provider, callback);
        // The minimum time is the settings' fastest interval and the minimum distance is 0, so
        // every fix after that interval is delivered, on the main thread.
        locationManager.getLocationManager().requestLocationUpdates(provider, SettingsManager.DEFAULT_FASTEST_INTERVAL_MS,
                0, listener, Looper.getMainLooper());
    }

    public static synchronized void changeTrackingMode(Context context, int trackingMode, TSLocationCallback callback) {
        // The mode is saved first because the Listener reads it on every fix. start then restarts
        // updates and answers this callback.
        TSConfig.getInstance(context).setTrackingMode(trackingMode);
        start(context, callback);
    }

    public static synchronized void stop(Context context) {
        removeListener();
        lastLocation = null;
        TSConfig.getInstance(context).setEnabled(false);
        TSLog.logger.info("Tracking stopped");
    }

    private static void removeListener() {
        if (listener != null) {
            listener.locationManager.removeUpdates(listener);
            listener = null;
        }
    }

    private static synchronized TSLocation track(Context context, Location location, String provider) {
        TSConfig config = TSConfig.getInstance(context);
        if (lastLocation != null) {
            // Example: two fixes 0.01° of latitude apart add about 1112 m, as TrackingServiceTest
            // checks.
            config.setOdometer(config.getOdometer() + lastLocation.distanceTo(location));
        }
        lastLocation = location;
        TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity(), provider);
        // The location is stored only when persisting is on and the config accepts it. The event
        // is posted either way, after any storing.
        if (config.getPersist() && config.shouldPersist(tsLocation)) {
            LocationStore.getInstance(context).persist(tsLocation);
        }
        EventBus.getDefault().post(tsLocation);
        return tsLocation;
    }

    private static class Listener implements LocationListener {
        private final Context context;
        private final LocationManager locationManager;
        private final String provider;
        /**
         * Not final: it is set to null after the first fix so that the start callback is answered
         * only once.
         */
        private TSLocationCallback callback;

        Listener(Context context, LocationManager locationManager, String provider, TSLocationCallback callback) {
            this.context = context;
            this.locationManager = locationManager;
            this.provider = provider;
            this.callback = callback;
        }

        @Override
        public void onLocationChanged(Location location) {
            TSLocation tsLocation;
            // The mode is read from the config on each fix, not fixed when the Listener is
            // created.
            if (TSConfig.getInstance(context).getTrackingMode() == TSConfig.TRACKING_MODE_LOCATION) {
                tsLocation = track(context, location, provider);
            } else {
                // Outside location mode one fix is enough. Updates stop, and that fix is not
                // stored, posted or added to the odometer.
                locationManager.removeUpdates(this);
                tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity(), provider);
            }
            if (callback != null) {
                // The field is cleared before the call, so a callback that leads back into this
                // Listener cannot be answered twice.
                TSLocationCallback first = callback;
                callback = null;
                first.onLocation(tsLocation);
            }
        }
    }
}
