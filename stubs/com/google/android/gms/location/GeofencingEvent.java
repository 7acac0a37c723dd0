/*
 * Stand-in for Play Services location's GeofencingEvent. The real service packs a transition into
 * its own private format; this stand-in reads it from plain Intent extras instead:
 *   "transition"      int, Geofence.GEOFENCE_TRANSITION_ENTER, _EXIT or _DWELL
 *   "requestIds"      String[], the request ids of the triggering geofences
 *   "location"        android.location.Location, the triggering location
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    private final int transition;
    private final List<Geofence> geofences = new ArrayList<>();
    private final Location location;

    private GeofencingEvent(Intent intent) {
        transition = intent.getIntExtra("transition", -1);
        String[] requestIds = intent.getStringArrayExtra("requestIds");
        if (requestIds != null) {
            for (String requestId : requestIds) {
                geofences.add(new Geofence.Builder().setRequestId(requestId).build());
            }
        }
        location = intent.getParcelableExtra("location");
    }

    /**
     * A null intent throws here, while Play Services returns null.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public int getGeofenceTransition() {
        return transition;
    }

    /**
     * This list is empty here, while Play Services returns null when the intent holds no
     * transition.
     */
    public List<Geofence> getTriggeringGeofences() {
        return geofences;
    }

    public Location getTriggeringLocation() {
        return location;
    }
}
