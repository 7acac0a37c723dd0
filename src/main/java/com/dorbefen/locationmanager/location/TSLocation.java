/*
 * Builds the JSON form of an Android Location once, at construction, and keeps it. Only
 * setGeofence changes it afterwards. toJson returns that same object, so the stored or posted
 * record includes any geofence set before the call.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location record as the library posts and stores it: coordinates, time, activity, provider,
 * the Location's extras as they are given and, for a geofence transition, the geofence.
 */
public class TSLocation {
    private final Location location;
    private final JSONObject json = new JSONObject();
    private JSONObject geofence;

    public TSLocation(Context context, Location location, String activity) {
        // The provider defaults to the Location's own provider.
        this(context, location, activity, location.getProvider());
    }

    public TSLocation(Context context, Location location, String activity, String provider) {
        this.location = location;
        try {
            JSONObject coords = new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy());
            JSONObject extras = new JSONObject();
            Bundle bundle = location.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    // JSONObject.wrap converts bundle values to JSON types. It returns null for
                    // values it cannot convert, and putting null drops the key.
                    extras.put(key, JSONObject.wrap(bundle.get(key)));
                }
            }
            json.put("coords", coords)
                    .put("timestamp", location.getTime())
                    .put("activity", activity)
                    .put("provider", provider)
                    .put("extras", extras);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Location getLocation() {
        return location;
    }

    public JSONObject getGeofence() {
        return geofence;
    }

    /**
     * A null geofence clears the field and also removes "geofence" from the JSON, because putting
     * null deletes the key.
     */
    public void setGeofence(JSONObject geofence) {
        this.geofence = geofence;
        try {
            json.put("geofence", geofence);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public JSONObject toJson() {
        // Returns the live object, not a copy, so callers that change it change this record.
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
