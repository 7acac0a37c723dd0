/*
 * Holds the settings of a location-tracking component as static fields of this class and mirrors
 * them in SharedPreferences. A table of SettingEntry records drives all the bulk work. Each record
 * has a key, a type code, a default, an optional minimum, an optional setter name and flags.
 * applySettings parses a JSONObject against the table, raises numbers to their minimums, sets the
 * matching static field by reflection and writes the parsed value to preferences. applyDefaults
 * does the same with defaults, and buildSettingsJson reads stored values back out. verifySignature
 * compares a digest of the package name with a key from manifest metadata and reports any mismatch
 * through Logcat and EventBus. The preferences field must be set before any method that reads or
 * writes it is called.
 */
package com.dorbefen.locationmanager.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.license.LocationServiceController;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsManager {
    public static final long DEFAULT_STOP_TIMEOUT = 5L;
    public static final float DEFAULT_ACCURACY_LIMIT = 100.0F;
    public static final long DEFAULT_INTERVAL_MS = 10000L;
    public static final int DEFAULT_BATTERY_THRESHOLD = 75;
    public static final boolean DEFAULT_DEBUG = false;
    public static final int DEFAULT_MODE = 0;
    public static final boolean DEFAULT_STOP_ON_TERMINATE = false;
    public static final int DEFAULT_STATUS = 1;
    public static final int INVALID_CODE = -1;
    public static final boolean DEFAULT_USE_NETWORK = true;
    public static final boolean DEFAULT_FOREGROUND_SERVICE = false;
    public static final int DEFAULT_STATE = -1;
    public static final boolean DEFAULT_HEADLESS = false;
    public static final boolean DEFAULT_AUTO_SYNC = true;
    public static final boolean DEFAULT_BATCH_SYNC = false;
    public static final boolean DEFAULT_DISABLE_SCALING = false;
    public static final int DEFAULT_MAX_RECORDS = -1;
    public static final boolean DEFAULT_REMOTE_SYNC = false;
    public static final int DEFAULT_LOG_LEVEL = 5;
    public static final int DEFAULT_LOG_MAX_HISTORY = 3;
    public static final int DEFAULT_PRIORITY = 0;
    public static final long DEFAULT_FASTEST_INTERVAL_MS = 1000L;
    public static final long DEFAULT_LOCATION_TIMEOUT_MS = 10000L;
    public static final long MS_PER_SECOND = 1000L;
    public static final boolean DEFAULT_STOP_DETECTION = true;
    public static final boolean DEFAULT_USE_GPS = false;
    public static final long DEFAULT_DELAY = 0L;
    public static final int DEFAULT_GEOFENCE_RADIUS = 25;

    public static final String SETTINGS_PREFIX = Application.decode("");
    public static final String SETTINGS_SUFFIX = Application.decode("");
    public static final String SETTINGS_SCOPE = Application.decode("");
    public static final String LOG_TAG_NAME = Application.decode("");
    public static final String DEFAULT_URL = "";
    public static final String DEFAULT_TEMPLATE = "";
    public static final String DEFAULT_METHOD = Application.decode("");
    public static final String DEFAULT_GEOFENCE_TEMPLATE = "";
    public static final String DEFAULT_TITLE = "";
    public static final String DEFAULT_ROOT = Application.decode("");
    private static final String INTERNAL_KEY = Application.decode("");
    public static final String DEFAULT_LOCALE = Application.decode("");
    public static final String DEFAULT_TEXT = "";
    public static final String DEFAULT_COLOR = "";
    public static final String DEFAULT_FORMAT = Application.decode("");
    public static final Float DEFAULT_MAX_ACCURACY = 100.0F;
    public static final Float DEFAULT_DISTANCE_FILTER = 10.0F;
    public static final Integer DEFAULT_TIMEOUT_SECONDS = 60;
    public static final Float DEFAULT_SCALE = 1.0F;
    public static final Integer DEFAULT_RADIUS = 25;
    public static final Boolean DEFAULT_DISABLED = false;
    public static final Integer DEFAULT_COUNT = 0;
    public static final Integer DEFAULT_PERIOD_MS = 60000;
    public static final Integer DEFAULT_OFFSET = DEFAULT_COUNT;
    public static final String DEFAULT_EXTRAS = null;

    /**
     * The table behind applySettings, applyDefaults and buildSettingsJson; entries are processed
     * in list order, and each entry's key must equal the name of a static field here, because
     * restoreField looks the field up by that key.
     */
    public static ArrayList<SettingEntry> settingEntries = new ArrayList<SettingEntry>();
    /**
     * Keys seen in the JSON passed to the most recent applySettings call; the list is cleared at
     * the start of every call, and hasChangedKey reads it.
     */
    public static ArrayList<String> changedKeys = new ArrayList<String>();

    /**
     * Backing store for every read and write in this class; it must be non-null before any
     * accessor that touches it is called.
     */
    private static SharedPreferences preferences;
    private static boolean paused = false;
    /**
     * Becomes true once a digest algorithm is obtained in verifySignature, whether or not the
     * digest then matches; while it is false, ensureSettings on a non-debuggable build resets
     * everything to defaults.
     */
    private static boolean signatureChecked = false;
    private static boolean initialized = false;
    private static boolean forceCheck = false;
    /**
     * Set only by readMetaDataKey when the manifest metadata carries the key, and never cleared;
     * it is one of the three flags ensureSettings checks.
     */
    private static boolean metadataFound = false;
    /**
     * Cached by verifySignature before it reports anything, so reportFailure knows whether to
     * replace the key and message it logs.
     */
    private static boolean debuggable = false;
    /**
     * Becomes true at the end of applySettings; applyDefaults leaves it unchanged.
     */
    private static boolean loaded = false;

    /**
     * Setting fields are assigned by Field.set in restoreField, so each declared type must match
     * the value that resolveValue produces for its entry (Integer for type 1, Float for 2, and so
     * on). Several getters below unbox these wrappers, so they must be non-null before those
     * getters are called.
     */
    public static Long timeoutMillis;
    public static Integer maxRetries;
    public static ArrayList<Integer> activityTypes;
    public static Boolean stopOnTerminate;
    public static Integer notificationPriority;
    public static Long scheduleDelay;
    public static Boolean adhocQueryEnabled;
    public static Boolean activityRecognitionEnabled;
    public static Integer syncInterval;
    public static Integer activityRecognitionInterval;
    public static String logFilePath;
    public static String customUrl;
    public static Boolean debugLogging;
    public static Integer sampleSize;
    public static Boolean batteryOptimizationIgnored;
    public static Integer lastKnownState;
    public static JSONObject remoteConfig;
    public static JSONObject locationPayload;
    public static JSONObject geofenceConfig;
    public static String locationProvider;
    public static String userAgent;
    public static String deviceId;
    public static String licenseKey;
    public static Integer priorityLevel;
    public static Long lastLocationTime;
    public static Boolean motionActivityEnabled;
    public static Boolean locationTrackingEnabled;
    public static Boolean foregroundService;
    public static Integer maxBatchSize;
    public static Boolean debugEnabled;
    public static Boolean remoteSyncing;
    public static Boolean heartbeatEnabled;
    public static Boolean batchingEnabled;
    public static Boolean stopDetectionEnabled;
    public static Boolean autoSyncEnabled;
    public static Integer timeoutSeconds;
    public static Boolean nativeAlarmSupported;
    public static Boolean foregroundEnabled;
    public static Integer updateInterval;
    public static Boolean locationServicesActive;
    public static String deviceModel;
    public static String deviceToken;
    public static String apiKey;
    public static Boolean notificationsEnabled;
    public static String organization;
    public static Float pollingInterval;
    public static String appName;
    public static Float minAccuracy;
    public static String customAppName;
    public static Integer desiredAccuracy;
    public static String userName;
    public static Float distanceFilter;
    public static JSONArray geofences;
    public static Long minTimeInterval;
    public static String accountId;
    public static Long lastSyncTime;
    public static Boolean locationPermissionGranted;
    public static Integer maxLocationAge;
    public static String sdkVersion;
    public static Long heartbeatInterval;
    public static Integer accuracyThreshold;
    public static Boolean distanceScalingDisabled;
    public static Float speedMultiplier;
    public static Boolean scheduleEnabled;
    /**
     * Unlike most setting fields, these three start with values, so isStarted, getLogLevel and
     * getLogMaxHistory can unbox them before any settings are applied.
     */
    public static Boolean started = DEFAULT_DISABLED;
    public static Integer logLevel = DEFAULT_LOG_LEVEL;
    public static Integer logMaxHistory = DEFAULT_LOG_MAX_HISTORY;

    /**
     * From API 26 on, this forces the field to true; on older releases it returns the stored
     * value, which must already be non-null for the unboxing in the return.
     */
    private static boolean isNativeAlarmSupported() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nativeAlarmSupported = true;
        }
        return nativeAlarmSupported;
    }

    private static boolean isMotionActivityEnabled() {
        return motionActivityEnabled;
    }

    private static long getLastLocationTime() {
        return lastLocationTime;
    }

    private static String getDeviceId() {
        // An empty id comes back as null; the field itself must not be null, because isEmpty is
        // called on it.
        return !deviceId.isEmpty() ? deviceId : null;
    }

    private static JSONObject getLocationPayload() {
        return locationPayload;
    }

    private static String getAccountId() {
        return accountId;
    }

    private static Integer getTimeoutSeconds() {
        return timeoutSeconds;
    }

    private static String getCustomUrl() {
        // A null URL is replaced by a fixed fallback string, so callers never get null from here.
        return (customUrl == null) ? Application.decode("") : customUrl;
    }

    private static String getLocationProvider() {
        return locationProvider;
    }

    private static Integer getPriorityLevel() {
        return priorityLevel;
    }

    private static boolean isLocationServicesActive() {
        return locationServicesActive;
    }

    private static String getUserAgent() {
        return !userAgent.isEmpty() ? userAgent : null;
    }

    private static Integer getMaxLocationAge() {
        return maxLocationAge;
    }

    private static long getMinTimeInterval() {
        return minTimeInterval;
    }

    /**
     * The key is kept only if it matches, ignoring case, one of two fixed values; any other key is
     * logged in a warning and the field is overwritten with a fixed value, so later reads return
     * that replacement.
     */
    private static String getLicenseKey() {
        final String key = licenseKey;
        if (!key.equalsIgnoreCase(Application.decode(""))) {
            if (!key.equalsIgnoreCase(Application.decode(""))) {
                TSLog.logger.warn(TSLog.warn(Application.decode("")+licenseKey));
                licenseKey = Application.decode("");
            }
        }
        return licenseKey;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static int getLogMaxHistory() {
        return logMaxHistory;
    }

    private static int getLastKnownState() {
        return lastKnownState;
    }

    private static int getSyncInterval() {
        return syncInterval;
    }

    private static Integer getActivityRecognitionInterval() {
        return activityRecognitionInterval;
    }

    private static Integer getMaxRetries() {
        return maxRetries;
    }

    private static String getOrganization() {
        return organization;
    }

    private static String getAppName() {
        return appName;
    }

    private static String getUserName() {
        return userName;
    }

    private static Integer getUpdateInterval() {
        return updateInterval;
    }

    /**
     * The custom name wins unless it is empty; customAppName must be non-null.
     */
    private static String getDisplayAppName() {
        return !customAppName.isEmpty() ? customAppName : appName;
    }

    /**
     * Returns minAccuracy unchanged for non-positive input or when scaling is disabled. Otherwise
     * the input is rounded half-up to a count of 5-unit steps (the *5.0/5.0 cancels out). Example:
     * 12 gives floor(2.4 + 0.5) = 2 steps, and with minAccuracy 10 and speedMultiplier 0.5 the
     * result is 10 + 10 * 0.5 * 2 = 20.
     */
    private static float adjustDistance(float floatValue) {
        if (floatValue <= 0f) { return minAccuracy;}
        if (isDistanceScalingDisabled()) { return minAccuracy; }

        float newDistanceFilter = (float) (Math.floor(floatValue / 5.0 + 0.5) * 5.0 / 5.0);
        if (newDistanceFilter < 0) {
            newDistanceFilter = 0;
        }
        return minAccuracy + minAccuracy * speedMultiplier * newDistanceFilter;
    }

    private static long getTimeoutMillis() {
        return timeoutMillis;
    }

    private static Boolean hasChangedKey(String key) {
        return (changedKeys.contains(key));
    }

    // Entry types: 0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray
    private static Object readPreference(SettingEntry entry) {
        // The typed getters cast entry.defaultValue to the wrapper for the entry's type, so the
        // default must have that exact type. A ClassCastException, whether from that cast or from
        // SharedPreferences holding the key under another type, falls back to the default. JSON
        // types (5, 6) are stored as strings and parsed here; they need a non-null default for
        // toString, and unparsable text yields an empty object or array. An unknown type code
        // returns null.
        Object value = null;
        try {
            switch (entry.type) {
                case 1:
                    return preferences.getInt(entry.key, (Integer)entry.defaultValue);
                case 2:
                    return preferences.getFloat(entry.key, (Float)entry.defaultValue);
                case 4:
                    return preferences.getLong(entry.key, (Long)entry.defaultValue);
                case 3:
                    return preferences.getBoolean(entry.key, (Boolean)entry.defaultValue);
                case 0:
                    return preferences.getString(entry.key, (entry.defaultValue != null) ? entry.defaultValue.toString() : null);
                case 5:
                    try {
                        value = new JSONObject(preferences.getString(entry.key, entry.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("")+entry.key));
                        e.printStackTrace();
                        value = new JSONObject();
                    }
                    break;
                case 6:
                    try {
                        value = new JSONArray(preferences.getString(entry.key, entry.defaultValue.toString()));
                    } catch(JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("")+entry.key));
                        e.printStackTrace();
                        value = new JSONArray();
                    }

                    break;
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("")+entry.key+Application.decode("")));
            value = entry.defaultValue;
        }
        return value;
    }

    /**
     * A null value is replaced by the entry's default. With no setter name, the value is returned
     * as is. Otherwise a method of that name taking the wrapper for types 0, 1, 2 or 4 is looked
     * up; getMethod only finds public members. It is then invoked statically, and the receiver
     * argument is ignored for a static method. The setter's return value becomes the field value,
     * so a void setter leaves null. Reflection failures are logged and return null.
     */
    private static Object resolveValue(Object value, SettingEntry entry) {
        if (value == null) {
            value = entry.defaultValue;
        }
        if (entry.methodName == null) {
            return value;
        }
        try {
            Method method = null;
            switch (entry.type) {
                case 1:
                    method = SettingsManager.class.getMethod(entry.methodName, Integer.class);
                    break;
                case 2:
                    method = SettingsManager.class.getMethod(entry.methodName, Float.class);
                    break;
                case 0:
                    method = SettingsManager.class.getMethod(entry.methodName, String.class);
                    break;
                case 4:
                    method = SettingsManager.class.getMethod(entry.methodName, Long.class);
                    break;
            }
            if  (method != null) {
                return method.invoke(SettingsManager.class, value);
            }
            // Types 3, 5 and 6 have no setter lookup, so an entry of those types with a setter
            // name always resolves to its default and the parsed value is dropped.
            return entry.defaultValue;
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }
        return null;
    }

    private static Object parseValue(JSONObject config, SettingEntry entry) throws JSONException {
        // get throws JSONException for an absent key; applySettings checks has() first, so that
        // does not happen on its path.
        Object value = config.get(entry.key);

        // JSONObject.NULL equals null under org.json, so an explicit JSON null selects the default
        // rather than being stored.
        if (value.equals(null)) {
            return entry.defaultValue;
        }

        try {
            // The typed getters coerce values, for example "5" to 5 for an Integer entry. A value
            // that can't be coerced throws JSONException, which propagates to the caller, while a
            // NumberFormatException falls back to the default here. Types 0, 5 and 6 keep the raw
            // object from get.
            switch (entry.type) {
                case 1: {
                    value = config.getInt(entry.key);
                    break;
                }
                case 2: {
                    value = (float) config.getDouble(entry.key);
                    break;
                }
                case 3: {
                    value = config.getBoolean(entry.key);
                    break;
                }
                case 4:
                    value = config.getLong(entry.key);
                    break;
            }
        } catch (NumberFormatException e) {
            TSLog.logger.warn(TSLog.warn(
                Application.decode("")+entry.key+ Application.decode("")+value+ Application.decode("")+entry.defaultValue+ Application.decode("")
            ));
            return entry.defaultValue;
        }

        // Only types 1, 2 and 4 are clamped, and minValue must be the same wrapper type as the
        // value. Example: an Integer entry with minimum 0 given -5 is stored as 0 with a warning,
        // while 3 passes through unchanged.
        if (entry.minValue == null) { return value; }

        // Values below the entry's minimum are raised to it
        Object bounded = null;
        switch (entry.type) {
            case 1: {
                if ((Integer) value < (Integer) entry.minValue) {
                    bounded = entry.minValue;
                }
                break;
            }
            case 2: {
                if ((Float) value < (Float)entry.minValue) {
                    bounded = entry.minValue;
                }
                break;
            }
            case 4:
                if ((Long) value < (Long) entry.minValue) {
                    bounded = entry.minValue;
                }
                break;
        }

        if (bounded != null) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") +entry.key+ Application.decode("") +value+ Application.decode("") +bounded));
            value = bounded;
        }

        return value;
    }

    private static void setLastLocationTime(long value) {
        lastLocationTime = value;
        // apply commits to the in-memory preferences at once and writes to disk in the background,
        // so the new value is visible to readers immediately.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(Application.decode(""), lastLocationTime);
        editor.apply();
    }

    private static void setLocationServicesActive(Boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        locationServicesActive = value;
        editor.putBoolean(Application.decode(""), locationServicesActive);
        editor.apply();
    }

    private static void setPollingInterval(Float value) {
        pollingInterval = value;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(Application.decode(""), pollingInterval);
        editor.apply();
    }

    private static void setNotificationPriority(Integer value) {
        // Unlike the neighbouring setters, this one only updates the field and persists nothing.
        notificationPriority = value;
    }

    /**
     * Primitive types cast and unbox the value, so a null value for types 1 to 4 throws
     * NullPointerException. JSON types are stored as their string form, which readPreference
     * parses back. Unknown type codes write nothing, and the caller's editor has to be applied
     * afterwards.
     */
    private static void writePreference(Object value, SettingEntry entry, SharedPreferences.Editor editor) {
        switch (entry.type) {
            case 3:
                editor.putBoolean(entry.key, (Boolean)value);
                return;
            case 1:
                editor.putInt(entry.key, (Integer)value);
                return;
            case 2:
                editor.putFloat(entry.key, (Float)value);
                return;
            case 0:
                editor.putString(entry.key, (value != null) ? value.toString() : null);
                return;
            case 4:
                editor.putLong(entry.key, (Long)value);
                return;
            case 5:
            case 6:
                editor.putString(entry.key, value.toString());
        }
    }

    /**
     * When the app is debuggable, both texts are replaced by fixed strings before anything is
     * emitted. The boxed message goes to Logcat at info level, and a SettingsFailureEvent is
     * posted to the default EventBus for its subscribers.
     */
    private static void reportFailure(String key, String message) {
        if (debuggable) {
            key = Application.decode("");
            message = Application.decode("");
        }
        StringBuffer sb = new StringBuffer().append(TSLog.header(key)).append(TSLog.boxRow(message));
        Log.i(Application.decode(""), sb.toString());
        EventBus.getDefault().post(new SettingsFailureEvent(key, message));
    }

    /**
     * Applies the supplied JSONObject to the settings fields and SharedPreferences.
     */
    private static void applySettings(JSONObject json) {
        // All writes share one editor applied once at the end, so a partial run leaves no stored
        // changes before apply.
        int count = settingEntries.size();
        changedKeys.clear();
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < count; i++) {
            SettingEntry entry = settingEntries.get(i);
            // Local-only entries are never taken from incoming JSON, and keys absent from the JSON
            // keep their current field and stored values.
            if (entry.localOnly) { continue; }
            if (!json.has(entry.key)) { continue; }
            try {
                // The key is recorded before parsing, so it stays in changedKeys even if
                // parseValue then throws.
                changedKeys.add(entry.key);
                Object value = parseValue(json, entry);
                // The field receives the setter-resolved value, but preferences get the parsed
                // value from before the setter ran, so the two can differ for entries with a
                // setter name.
                restoreField(resolveValue(value, entry), entry);
                writePreference(value, entry, editor);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Pushes the possibly updated log settings to TSLog. This unboxes logLevel and
        // logMaxHistory, so an applied null for either would throw here.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getLogMaxHistory());
        editor.apply();
        loaded = true;
    }

    private static void setPaused(boolean value) {
        paused = value;
    }

    private static boolean verifyApp(Context context) {
        return verifySignature(context);
    }

    private static String getApiKey() {
        return apiKey;
    }

    @SuppressWarnings("unused")
    private static Integer mapStatusCode(Integer code) {
        Integer mappedCode;
        switch (code) {
            case -2:
            case -1:
            case 0:
                mappedCode = 100;
                break;
            case 10:
                mappedCode = 102;
                break;
            case 100:
                mappedCode = 104;
                break;
            case 1000:
            case 3000:
                mappedCode = 105;
                break;
            default:
                mappedCode = 102;
        }
        return mappedCode;
    }

    private static void setMinAccuracy(float value) {
        minAccuracy = value;
    }

    private static void ensureSettings(Context context) {
        // With forceCheck set, the signature is checked and its result ignored. Otherwise a
        // non-debuggable build resets every non-preserved setting to its default until all three
        // flags are true; debuggable builds skip both.
        if (forceCheck) {
            verifySignature(context);
        } else if (!isDebuggable(context) && (!signatureChecked || !initialized || !metadataFound)) {
            applyDefaults();
        }
    }

    private static void restoreField(Object value, SettingEntry entry) {
        try {
            // Fails with NoSuchFieldException, which is logged, when no field of this class has
            // exactly the entry's key as its name; set(null, value) works because the fields are
            // static.
            Field field = SettingsManager.class.getDeclaredField(entry.key);
            field.set(null, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(
                Application.decode("")+entry.key
            ));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(
                Application.decode("")+entry.key
            ));
            e.printStackTrace();
        }
    }

    private static void setDeviceToken(String value) {
        deviceToken = value;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Application.decode(""), deviceToken);
        editor.apply();
    }

    private static void setForegroundEnabled(boolean value) {
        foregroundEnabled = value;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Application.decode(""), value);
        editor.apply();
    }

    private static boolean isScheduleEnabled() {
        return scheduleEnabled;
    }

    private static String getDeviceModel() {
        return deviceModel;
    }

    // Passes -2..2 through unchanged
    private static Integer normalizeNotificationPriority(Integer priority) {
        // The default branch also returns the input, so every value, inside or outside -2..2,
        // comes back as given; a null priority throws on unboxing.
        switch (priority) {
            case -2:
            case -1:
            case 0:
            case 1:
            case 2:
                return priority;
            default:
                return priority;
        }
    }

    private static String readMetaDataKey(Context context) {
        try {
            // Returns null when the package can't be found, when the app has no metadata bundle,
            // or when the bundle lacks the fixed key; only a found key sets metadataFound.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null) {
                return null;
            }
            String key = info.metaData.getString(Application.decode(""));
            if (key == null) {
                return null;
            }
            metadataFound = true;
            return key;
        } catch (PackageManager.NameNotFoundException ex) {
            return null;
        }
    }

    private static void setLogFilePath(String value) {
        logFilePath = value;
    }

    private static void setNotificationsEnabled(boolean value) {
        notificationsEnabled = value;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Application.decode(""), value);
        editor.apply();
    }

    private static boolean shouldStart() {
        // Both debugLogging and paused are read; debugLogging must be non-null for the unboxing.
        return (debugLogging && !paused);
    }

    private static Float getPollingInterval() {
        return pollingInterval;
    }

    private static Integer getSampleSize() {
        return sampleSize;
    }

    private static ArrayList<Integer> parseActivityTypes(String value) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        // Characters matching a fixed pattern are stripped first, then the text is split on a
        // fixed separator. Each token is matched, ignoring case, against five fixed names mapped
        // to the codes 0, 1, 2, 8 and 7. Unrecognised tokens are logged and skipped, and
        // duplicates and input order are kept.
        String cleaned = value.replaceAll(Application.decode(""), "");
        for (String token : Arrays.asList(cleaned.split(Application.decode("")))) {
            Integer code = null;
            if (token.equalsIgnoreCase(Application.decode(""))) {
                code = 0;
            } else if (token.equalsIgnoreCase(Application.decode(""))) {
                code = 1;
            } else if (token.equalsIgnoreCase(Application.decode(""))) {
                code = 2;
            } else if (token.equalsIgnoreCase(Application.decode(""))) {
                code = 8;
            } else if (token.equalsIgnoreCase(Application.decode(""))) {
                code = 7;
            } else {
                TSLog.logger.warn(TSLog.error(Application.decode("")+token));
                continue;
            }
            result.add(code);
        }
        return result;
    }

    private static boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        try {
            Field field;
            int flag;
            int fieldValue;
            try {
                // Looks up a static int constant of ApplicationInfo by a fixed name, then reads it
                // with getInt, whose object argument is ignored for a static field. The app counts
                // as debuggable when that bit is set in its flags. A missing field, denied access
                // or unknown package all give false.
                field = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                flag = context.getPackageManager().getApplicationInfo(packageName, 0).flags;
                fieldValue = field.getInt(field);
            } catch(NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            }

            if ((flag & fieldValue) != 0) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {}
        return false;
    }

    private static JSONObject getRemoteConfig() {
        return remoteConfig;
    }

    private static boolean isBatteryOptimizationIgnored() {
        return batteryOptimizationIgnored;
    }

    public static boolean isServiceRunning(Context context) {
        return LocationServiceController.isRunning(context);
    }

    private static boolean isActivityRecognitionActive() {
        // Requires both the enabled flag and a non-zero interval; either field being null throws
        // on unboxing.
        return activityRecognitionEnabled && activityRecognitionInterval.intValue() != 0;
    }

    private static Integer getAccuracyThreshold() {
        return accuracyThreshold;
    }

    public static void startLocationService(Context context) {
        LocationServiceController.start(context);
    }

    private static JSONArray getGeofences() {
        return geofences;
    }

    private static String getSdkVersion() {
        return sdkVersion;
    }

    private static boolean verifySignature(Context context) {
        // Cached first so that reportFailure, called at the end, sees the debuggable state of this
        // run.
        debuggable = isDebuggable(context);
        String packageName = context.getPackageName();
        String key = readMetaDataKey(context);
        String title;
        String message = packageName;

        // With no manifest key, the failure is reported with fixed title and message strings in
        // place of the package name.
        if (key == null) {
            title = Application.decode("");
            message = Application.decode("");
        } else {
            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance(Application.decode(""));
            } catch (Exception ex) {
                // Digest unavailable: the failure is reported below
            }
            if (md != null) {
                // Marked as checked as soon as a digest algorithm is available, before the
                // comparison, so a mismatch still sets signatureChecked.
                markSignatureChecked();
                try {
                    // The digest covers the package name joined with two fixed strings, encoded in
                    // a fixed charset. The format width is built from twice the digest length; for
                    // a 32-byte digest the number inserted is 64. It is applied to the digest read
                    // as a non-negative BigInteger.
                    byte[] digest = md.digest((packageName + Application.decode("") + Application.decode("")).getBytes(Application.decode("")));
                    String sig = String.format(
                            Application.decode("") + (digest.length * 2) + Application.decode(""),
                            new BigInteger(1, digest)
                    );
                    // The comparison ignores case; only a match returns true without posting a
                    // failure event.
                    if (sig.equalsIgnoreCase(key)) {
                        return true;
                    }
                } catch (Exception ex) {
                    TSLog.logger.error(TSLog.error(Application.decode("")));
                }
            }
            // Reached when the digest algorithm is unavailable, the digest step throws, or the
            // result differs from the key; the message then stays as the package name.
            title = Application.decode("");
        }
        reportFailure(title, message);
        return false;
    }

    private static boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    private static boolean isStarted() {
        return started;
    }

    private static boolean isForegroundService() {
        return foregroundService;
    }

    private static long getHeartbeatInterval() {
        return heartbeatInterval;
    }

    private static JSONObject buildSettingsJson() {
        JSONObject json = new JSONObject();
        for (int i=0;i<settingEntries.size();i++) {
            SettingEntry entry = settingEntries.get(i);
            // Only keys already stored in preferences are exported, so settings that were never
            // written are absent from the JSON.
            if (!preferences.contains(entry.key)) { continue; }

            Object value = readPreference(entry);
            // Floats go through their string form so the JSON shows the shortest decimal: 0.1f
            // becomes 0.1 rather than the widened 0.10000000149011612.
            if (entry.type == 2) {
                value = Double.valueOf(value.toString());
            }
            try {
                // JSON types are added as nested JSONObject or JSONArray values because
                // readPreference has already parsed them.
                json.put(entry.key, value);
            } catch (JSONException e) {
                e.printStackTrace();
                TSLog.logger.error(TSLog.error(Application.decode("")+entry.key+Application.decode("")), e);
            }
        }
        return json;
    }

    private static Integer getDesiredAccuracy() {
        return desiredAccuracy;
    }

    private static Integer getNotificationPriority() {
        return notificationPriority;
    }

    private static float getDistanceFilter() {
        return distanceFilter;
    }

    private static Integer getMaxBatchSize() {
        return maxBatchSize;
    }

    private static boolean isPaused() {
        return paused;
    }

    private static boolean isAdHocQueryEnabled() {
        return adhocQueryEnabled;
    }

    private static boolean isDistanceScalingDisabled() {
        return distanceScalingDisabled;
    }

    private static boolean isLocationTrackingEnabled() {
        return locationTrackingEnabled;
    }

    private static boolean isStopOnTerminate() {
        return stopOnTerminate;
    }

    private static long getScheduleDelay() {
        return scheduleDelay;
    }

    private static float getMinAccuracy() {
        return minAccuracy;
    }

    private static String getDeviceToken() {
        return deviceToken;
    }

    private static float getSpeedMultiplier() {
        return speedMultiplier;
    }

    private static ArrayList<Integer> getActivityTypes() {
        return activityTypes;
    }

    private static boolean isLocationPermissionGranted() {
        return locationPermissionGranted;
    }

    private static String getLogFilePath() {
        return logFilePath;
    }

    private static boolean isForegroundEnabled() {
        return foregroundEnabled;
    }

    private static void resetState() {
    }

    private static JSONObject getGeofenceConfig() {
        return geofenceConfig;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    private static long getLastSyncTime() {
        return lastSyncTime;
    }

    private static boolean isDeviceTokenDefault() {
        // Case-insensitive comparison against a fixed value; deviceToken must be non-null.
        return deviceToken.equalsIgnoreCase(Application.decode(""));
    }

    private static boolean isBatchingEnabled() {
        return batchingEnabled;
    }

    private static void dumpSettingsToLog() {
        // Starts with a 4096-character capacity and then a header. The settings are pretty-printed
        // with a two-space indent, a fixed footer is appended, and everything is logged at info
        // level as one message. A JSONException from formatting drops only the body.
        StringBuffer sb = new StringBuffer(4096);
        sb.append(TSLog.header(Application.decode("")));

        try {
            JSONObject json = buildSettingsJson();
            sb.append(json.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sb.append(Application.decode(""));
        TSLog.logger.info(sb.toString());
    }

    private static boolean isHeartbeatEnabled() {
        return heartbeatEnabled;
    }

    private static void applyDefaults() {
        SharedPreferences.Editor editor = preferences.edit();
        for (int i=0;i<settingEntries.size();i++) {
            SettingEntry entry = settingEntries.get(i);
            // Entries flagged preserveExisting keep any stored value, while every other entry is
            // overwritten with its default on every call. changedKeys and loaded are left
            // unchanged.
            if (preferences.contains(entry.key) && entry.preserveExisting) { continue; }
            // The field gets the setter-resolved default, while preferences get the raw default,
            // the same split that applySettings uses.
            restoreField(resolveValue(entry.defaultValue, entry), entry);
            writePreference(entry.defaultValue, entry, editor);
        }
        editor.apply();
    }

    private static boolean isStopDetectionEnabled() {
        return stopDetectionEnabled;
    }

    private static void markSignatureChecked() {
        signatureChecked = true;
    }

    private static boolean isDebugEnabled() {
        return debugEnabled;
    }

    private static boolean isRemoteSyncing() {
        return remoteSyncing;
    }

    private static boolean isAutoSyncEnabled() {
        return autoSyncEnabled;
    }
}
