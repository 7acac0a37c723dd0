/*
 * Stand-in for Play Services location's GeofencingClient and the device service behind it. It keeps
 * what is registered (each request id with the PendingIntent that a transition would be sent to)
 * and detects nothing: no transition is ever raised by it. The real client returns a Task from
 * these calls; the app ignores it, so the stand-in returns nothing.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    private static final Map<String, PendingIntent> registered = new HashMap<>();

    /**
     * There is no cap on count here, unlike Play Services, which fails a request that takes an app
     * past 100 geofences.
     */
    public void addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (registered) {
            for (Geofence geofence : request.getGeofences()) {
                registered.put(geofence.getRequestId(), pendingIntent);
            }
        }
    }

    public void removeGeofences(List<String> requestIds) {
        synchronized (registered) {
            registered.keySet().removeAll(requestIds);
        }
    }

    public void removeGeofences(PendingIntent pendingIntent) {
        synchronized (registered) {
            registered.values().removeIf(pendingIntent::equals);
        }
    }
}
