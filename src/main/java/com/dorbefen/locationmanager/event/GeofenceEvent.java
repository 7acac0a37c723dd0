/*
 * Turns a geofencing transition into a location record by attaching the geofence's identifier, the
 * transition name and its extras to the given TSLocation. That TSLocation is changed in place and
 * kept.
 */
package com.dorbefen.locationmanager.event;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A geofence transition: the location, carrying the geofence's identifier, action and extras.
 */
public class GeofenceEvent {
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        String action;
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                action = "ENTER";
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                action = "EXIT";
                break;
            // Any transition other than enter or exit, including dwell, is named DWELL.
            default:
                action = "DWELL";
        }
        try {
            // Setting the geofence also makes TSConfig.shouldPersist treat this as a geofence
            // location.
            location.setGeofence(new JSONObject()
                    .put("identifier", geofence.getIdentifier())
                    .put("action", action)
                    .put("extras", geofence.getExtras()));
        } catch (JSONException e) {
            // A JSON failure becomes an unchecked exception.
            throw new IllegalArgumentException(e);
        }
        this.location = location;
    }

    public TSLocation getLocation() {
        return location;
    }
}
