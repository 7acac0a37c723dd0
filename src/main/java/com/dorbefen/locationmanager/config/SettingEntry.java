/*
 * A plain holder with public mutable fields and no behaviour, describing one setting by key, type
 * code, default value and bounds.
 */
package com.dorbefen.locationmanager.config;

/**
 * One setting that SettingsManager reads, writes and bounds.
 * Types: 0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray.
 */
public class SettingEntry {
    public int type;
    public String key;
    public Object defaultValue;
    public String methodName;
    public boolean localOnly;
    public Object minValue;
    public boolean preserveExisting;
}
