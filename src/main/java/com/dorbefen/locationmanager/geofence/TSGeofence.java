/*
 * Holds a geofence's centre, radius, transition flags, loitering delay and extras, and is
 * immutable once built. The Builder collects values, and build rejects a missing or empty
 * identifier and a radius that is not above zero. The constructor turns unset flags into false and
 * an unset delay into 0. toJson and fromJson are the storage form that GeofenceDAO writes and
 * reads, so their keys must match.
 */
package com.dorbefen.locationmanager.geofence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A circular geofence as the library keeps it, built with TSGeofence.Builder.
 */
public class TSGeofence {
    private final String identifier;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;
    /**
     * May be null, and is kept as given.
     */
    private final JSONObject extras;

    private TSGeofence(Builder builder) {
        identifier = builder.identifier;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        // Boolean.TRUE.equals treats null as false, so an unset flag means no notification for
        // that transition.
        notifyOnEntry = Boolean.TRUE.equals(builder.notifyOnEntry);
        notifyOnExit = Boolean.TRUE.equals(builder.notifyOnExit);
        notifyOnDwell = Boolean.TRUE.equals(builder.notifyOnDwell);
        // An unset delay becomes 0.
        loiteringDelay = (builder.loiteringDelay != null) ? builder.loiteringDelay : 0;
        extras = builder.extras;
    }

    public String getIdentifier() { return identifier; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getRadius() { return radius; }
    public boolean getNotifyOnEntry() { return notifyOnEntry; }
    public boolean getNotifyOnExit() { return notifyOnExit; }
    public boolean getNotifyOnDwell() { return notifyOnDwell; }
    public int getLoiteringDelay() { return loiteringDelay; }
    public JSONObject getExtras() { return extras; }

    public JSONObject toJson() throws JSONException {
        // A null extras leaves the "extras" key out, and fromJson reads that back as null through
        // optJSONObject.
        return new JSONObject()
                .put("identifier", identifier)
                .put("latitude", latitude)
                .put("longitude", longitude)
                .put("radius", radius)
                .put("notifyOnEntry", notifyOnEntry)
                .put("notifyOnExit", notifyOnExit)
                .put("notifyOnDwell", notifyOnDwell)
                .put("loiteringDelay", loiteringDelay)
                .put("extras", extras);
    }

    /**
     * Every key except extras is required, and a missing or wrong-typed one throws JSONException.
     * The result also goes through build, so a radius of 0 or less throws TSGeofence.Exception.
     */
    public static TSGeofence fromJson(JSONObject json) throws JSONException, Exception {
        return new Builder()
                .setIdentifier(json.getString("identifier"))
                .setLatitude(json.getDouble("latitude"))
                .setLongitude(json.getDouble("longitude"))
                .setRadius((float) json.getDouble("radius"))
                .setNotifyOnEntry(json.getBoolean("notifyOnEntry"))
                .setNotifyOnExit(json.getBoolean("notifyOnExit"))
                .setNotifyOnDwell(json.getBoolean("notifyOnDwell"))
                .setLoiteringDelay(json.getInt("loiteringDelay"))
                .setExtras(json.optJSONObject("extras"))
                .build();
    }

    /**
     * Because it is named Exception, this type hides java.lang.Exception inside TSGeofence, so
     * "throws Exception" in this class means this type.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }

    public static class Builder {
        private String identifier;
        private double latitude;
        private double longitude;
        private float radius;
        /**
         * Boxed types let the constructor tell an unset value from false or 0. Latitude, longitude
         * and radius are primitives that start at 0.
         */
        private Boolean notifyOnEntry;
        private Boolean notifyOnExit;
        private Boolean notifyOnDwell;
        private Integer loiteringDelay;
        private JSONObject extras;

        public Builder setIdentifier(String identifier) { this.identifier = identifier; return this; }
        public Builder setLatitude(double latitude) { this.latitude = latitude; return this; }
        public Builder setLongitude(double longitude) { this.longitude = longitude; return this; }
        public Builder setRadius(float radius) { this.radius = radius; return this; }
        public Builder setNotifyOnEntry(Boolean notify) { this.notifyOnEntry = notify; return this; }
        public Builder setNotifyOnExit(Boolean notify) { this.notifyOnExit = notify; return this; }
        public Builder setNotifyOnDwell(Boolean notify) { this.notifyOnDwell = notify; return this; }
        public Builder setLoiteringDelay(Integer delay) { this.loiteringDelay = delay; return this; }
        public Builder setExtras(JSONObject extras) { this.extras = extras; return this; }

        public TSGeofence build() throws Exception {
            if (identifier == null || identifier.isEmpty()) {
                throw new Exception("A geofence needs an identifier");
            }
            // For example, a radius of 0, or a radius never set, fails here. Latitude and
            // longitude are not range-checked.
            if (radius <= 0) {
                throw new Exception("Geofence " + identifier + " needs a positive radius");
            }
            return new TSGeofence(this);
        }
    }
}
