/*
 * Holds every setting in one in-memory JSONObject loaded from SharedPreferences, with one instance
 * per application context. Each setter changes that object and writes the whole object back as a
 * string. updateWithJSONObject merges keys into it, overwriting matching keys and keeping the
 * others. Getters read with defaults, so a missing key yields the default instead of an error. All
 * reads and writes are synchronized on the instance.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.config.SettingsManager;
import com.dorbefen.locationmanager.location.TSLocation;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's config: one JSON object kept in SharedPreferences, merged by updateWithJSONObject.
 */
public class TSConfig {
    public static final int TRACKING_MODE_GEOFENCES = 0;
    public static final int TRACKING_MODE_LOCATION = 1;

    /** Values of "persistMode": which kinds of location are stored. */
    public static final int PERSIST_MODE_NONE = 0;
    public static final int PERSIST_MODE_ALL = 2;
    public static final int PERSIST_MODE_LOCATION = 1;
    /**
     * This is a negative value. Any value not listed among these constants falls to the default
     * branch of shouldPersist, which stores nothing.
     */
    public static final int PERSIST_MODE_GEOFENCE = -1;

    private static final String PREFERENCES = "TSConfig";
    private static final String KEY = "config";

    private static TSConfig instance;

    private final Context context;
    private final SharedPreferences preferences;
    private final JSONObject values;

    private TSConfig(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        JSONObject stored;
        try {
            // Stored text that cannot be parsed is dropped and the config starts empty, so every
            // getter returns its default.
            stored = new JSONObject(preferences.getString(KEY, "{}"));
        } catch (JSONException e) {
            stored = new JSONObject();
        }
        values = stored;
    }

    public static synchronized TSConfig getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new TSConfig(application);
        }
        return instance;
    }

    public synchronized void updateWithJSONObject(JSONObject config) {
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Only the top level is merged: a nested object such as "params" replaces the old one
            // whole.
            put(values, key, config.opt(key));
        }
        save();
    }

    private synchronized void set(String key, Object value) {
        put(values, key, value);
        save();
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // A value that org.json rejects, such as a NaN number, surfaces as an unchecked
            // exception.
            throw new IllegalArgumentException(e);
        }
    }

    private void save() {
        // apply writes to disk asynchronously, but the in-memory object is already current, so
        // getters see the change at once.
        preferences.edit().putString(KEY, values.toString()).apply();
    }

    public synchronized boolean getEnabled() {
        return values.optBoolean("enabled", SettingsManager.DEFAULT_DISABLED);
    }

    public void setEnabled(boolean enabled) {
        set("enabled", enabled);
    }

    public synchronized boolean getIsMoving() {
        return values.optBoolean("isMoving", false);
    }

    public void setIsMoving(boolean isMoving) {
        set("isMoving", isMoving);
    }

    public synchronized int getTrackingMode() {
        return values.optInt("trackingMode", TRACKING_MODE_LOCATION);
    }

    public void setTrackingMode(int trackingMode) {
        set("trackingMode", trackingMode);
    }

    public synchronized float getOdometer() {
        // The value is stored as a JSON number and narrowed back to float here.
        return (float) values.optDouble("odometer", 0);
    }

    public void setOdometer(float odometer) {
        set("odometer", odometer);
    }

    public synchronized int getMaxRecordsToPersist() {
        return values.optInt("maxRecordsToPersist", SettingsManager.DEFAULT_MAX_RECORDS);
    }

    public synchronized int getMaxDaysToPersist() {
        // -1 when the key is unset.
        return values.optInt("maxDaysToPersist", -1);
    }

    public synchronized boolean getPersist() {
        return values.optBoolean("persist", true);
    }

    public synchronized boolean getAutoSync() {
        return values.optBoolean("autoSync", SettingsManager.DEFAULT_AUTO_SYNC);
    }

    public synchronized boolean getDebug() {
        return values.optBoolean("debug", SettingsManager.DEFAULT_DEBUG);
    }

    public synchronized String getUrl() {
        return values.optString("url", SettingsManager.DEFAULT_URL);
    }

    public synchronized JSONObject getParams() {
        JSONObject params = values.optJSONObject("params");
        // Never returns null. A missing or non-object "params" gives a fresh empty object that is
        // not stored. Otherwise the stored object itself is returned, so changing it alters the
        // in-memory config without saving it.
        return (params != null) ? params : new JSONObject();
    }

    /**
     * @return whether the "persistMode" setting lets this kind of location (tracked or geofence) be stored
     */
    public synchronized boolean shouldPersist(TSLocation location) {
        // With no "persistMode" set, the default 2 stores every location. With 1, a tracked
        // location is stored but a location carrying a geofence is not. With 0 or any unknown
        // value, nothing is stored.
        switch (values.optInt("persistMode", PERSIST_MODE_ALL)) {
            case PERSIST_MODE_ALL:
                return true;
            case PERSIST_MODE_LOCATION:
                return location.getGeofence() == null;
            case PERSIST_MODE_GEOFENCE:
                return location.getGeofence() != null;
            default:
                return false;
        }
    }

    public synchronized void setPluginForEvent(int pluginId, String event) {
        // Event names map to plugin ids inside one nested "plugins" object. A new map is created
        // on first use and saved through set.
        JSONObject plugins = values.optJSONObject("plugins");
        if (plugins == null) {
            plugins = new JSONObject();
        }
        // Registering the same event again overwrites its earlier plugin id.
        put(plugins, event, pluginId);
        set("plugins", plugins);
    }

    public synchronized int getPluginForEvent(String event) {
        JSONObject plugins = values.optJSONObject("plugins");
        // 0 means no plugin is registered for the event, including when there is no "plugins" map
        // at all.
        return (plugins != null) ? plugins.optInt(event, 0) : 0;
    }
}
