/*
 * Processes one geofencing event while a background task is open, doing all work from the
 * constructor. It logs the transition and triggering geofences, adds battery, odometer and motion
 * extras to the triggering location, and posts a TSLocation on the EventBus. Then, for each
 * triggering geofence found in GeofenceDAO, it builds a GeofenceEvent, persists its location and
 * posts the event. The task id is handed back to BackgroundTaskManager through stopTaskDelayed,
 * after the persist or sync work ends or when no geofence was persisted.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.b.a;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Handles a geofencing event: logs it, decorates the triggering location,
 * posts location and geofence events and persists the geofence locations.
 */

public class GeofenceEventHandler {
    private Context context;
    /**
     * Id of the background task opened by the caller; stopTaskDelayed stops the task with this id.
     */
    private int taskId;
    public static String tag = Application.decode("");

    /**
     * The event is handled synchronously here, so constructing the object is what processes it.
     */
    public GeofenceEventHandler(Context context, GeofencingEvent event, int taskId) {
        this.taskId = taskId;
        this.context = context;

        handleGeofenceEvent(event);
    }

    private void stopTaskDelayed(long delay) {
        // The stop is posted to the main looper, so it runs on the main thread after the given
        // delay in milliseconds rather than on the calling thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(tag + Application.decode(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, delay);
    }

    /**
     * Decorates Location with additional support-data (e.g. battery level)
     *
     * @param location the location to decorate
     */
    private void addLocationExtras(Location location) {
        // A location may carry no extras, in which case a new Bundle is made; that is why
        // setExtras at the end is needed.
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);
        if (extras == null) {
            extras = new Bundle();
        }

        // Capture event type
        extras.putString(Application.decode(""), Application.decode(""));

        // Odometer value.
        float odometer = config.getOdometer();
        extras.putFloat(Application.decode(""), odometer);

        // Registering a null receiver for a sticky broadcast returns the last sticky Intent
        // without registering anything; it returns null when none exists, which skips the battery
        // extras.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Application.decode("")));
        if (batteryStatus != null) {
            // Calculate battery %
            float batteryPct = (float) batteryStatus.getIntExtra(Application.decode(""), -1) / batteryStatus.getIntExtra(Application.decode(""), -1);
            extras.putFloat(Application.decode(""), batteryPct);

            // Determine if device is charging.
            int status = batteryStatus.getIntExtra(Application.decode(""), -1);
            // Only the charging and full statuses count as charging; discharging, not charging,
            // unknown or a missing extra (-1) give false.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            extras.putBoolean(Application.decode(""), isCharging);
        }

        location.setExtras(extras);
    }

    private void handleGeofenceEvent(GeofencingEvent event) {
        // Stays empty, and eventType keeps its default, when the transition is none of the three
        // cases below.
        String action = "";
        String eventType = Application.decode("");
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                action = Application.decode("");
                eventType = Application.decode("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                action = Application.decode("");
                eventType = Application.decode("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                action = Application.decode("");
                eventType = Application.decode("");
                break;
        }

        TSMediaPlayer.getInstance().debug(context, action);

        StringBuilder log = new StringBuilder()
                .append(TSLog.header(Application.decode("") + eventType));

        // Adds one log row per triggering geofence request id.
        for (Geofence geofence : event.getTriggeringGeofences()) {
            log.append(TSLog.boxRow(geofence.getRequestId()));
        }

        log.append(Application.decode(""));
        TSLog.logger.info(log.toString());

        Location location = event.getTriggeringLocation();
        addLocationExtras(location);
        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO geofenceDAO = GeofenceDAO.getInstance(context);
        TSLocationManager locationManager = TSLocationManager.getInstance(context);

        // addLocationExtras has just set a Bundle on this location, so these two values are added
        // to the same extras.
        Bundle extras = location.getExtras();
        boolean isMoving = config.getIsMoving();
        extras.putBoolean(Application.decode(""), isMoving);

        float odometer = config.getOdometer();
        extras.putFloat(Application.decode(""), odometer);

        // Unlike the per-geofence TSLocation below, this one is also given the current location
        // provider.
        EventBus.getDefault().post(new TSLocation(context, location, ActivityRecognitionService.getLastActivity(), locationManager.getCurrentLocationProvider()));

        // Records whether any geofence reached persistLocation, which schedules the task stop
        // itself; otherwise the check after the loop must stop the task.
        boolean persisting = false;
        for (Geofence geofence : event.getTriggeringGeofences()) {
            // With a limit of zero, every geofence is skipped, so no GeofenceEvent is posted and
            // nothing is persisted.
            if (config.getMaxRecordsToPersist() == 0) {
                continue;
            }

            TSGeofence tsGeofence = geofenceDAO.find(geofence.getRequestId());
            // A request id that is unknown to GeofenceDAO is logged and skipped.
            if (tsGeofence == null) {
                TSLog.logger.error(Application.decode("") + geofence.getRequestId());
                continue;
            }

            TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity());

            GeofenceEvent tsGeofenceEvent = new GeofenceEvent(event, tsGeofence, tsLocation);

            persisting = true;
            // The location is persisted before the GeofenceEvent is posted.
            persistLocation(tsGeofenceEvent.getLocation());

            EventBus.getDefault().post(tsGeofenceEvent);
        }
        if (!persisting) {
            stopTaskDelayed(1000);
        }

    }

    /**
     * Persists Location, either through a PersistEvent subscriber or to the SQLite database.
     *
     * @param location {@link TSLocation}
     */
    private void persistLocation(final TSLocation location) {
        TSConfig config = TSConfig.getInstance(context);

        // Check geofence-event should be ignored by current filter-settings.
        if (!config.shouldPersist(location)) {
            // A location rejected by the config filter stores nothing but still releases the task.
            stopTaskDelayed(1000);
            return;
        }

        // When any PersistEvent subscriber exists, storage is delegated to it and LocationStore is
        // not used.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            // Posts the PersistEvent only when this check passes; otherwise it only logs a
            // warning.
            if (a.a().a(context)) {
                EventBus.getDefault().post(new PersistEvent(context, location, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.decode("")));
            }
        } else if (config.getMaxDaysToPersist() != 0 && config.getPersist()) {
            // Reached only when no subscriber exists, the max-days setting is non-zero and
            // persistence is enabled.
            if (!LocationStore.getInstance(context).persist(location)) {
                TSLog.logger.error(TSLog.error(Application.decode("") + location));
            } else if (config.getAutoSync()) {
                // With auto-sync on, the task stop waits for the sync result; both callbacks
                // release the task.
                BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                    @Override
                    public void onSuccess(List<LocationModel> list) {
                        stopTaskDelayed(1000);
                    }
                    @Override
                    public void onFailure(String error) {
                        stopTaskDelayed(1000);
                    }
                });
                // Returns early so the stop below is not scheduled before sync finishes.
                return;
            } else {
                stopTaskDelayed(1000);
                return;
            }
        }
        // Reached after the subscriber path, when local persistence is disabled, or when the store
        // write failed.
        stopTaskDelayed(1000);
    }
}
