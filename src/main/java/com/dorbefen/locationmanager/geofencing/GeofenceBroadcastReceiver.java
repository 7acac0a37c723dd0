/*
 * Handles each geofence broadcast by parsing the intent into a GeofencingEvent and passing it,
 * together with a background task from BackgroundTaskManager, to a new GeofenceEventHandler. The
 * handler object is not kept.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;

/**
 * Receives the geofence transitions that the geofencing client sends to BackgroundGeolocation's PendingIntent.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new GeofenceEventHandler(context, GeofencingEvent.fromIntent(intent), BackgroundTaskManager.getInstance().startBackgroundTask(context));
    }
}
