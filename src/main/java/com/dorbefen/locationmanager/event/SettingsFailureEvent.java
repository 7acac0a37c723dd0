/*
 * Holds the failing setting's key and a message, both fixed at construction, with getters only.
 */
package com.dorbefen.locationmanager.event;

/**
 * Posted by SettingsManager when its settings check fails.
 */
public class SettingsFailureEvent {
    private final String key;
    private final String message;

    public SettingsFailureEvent(String key, String message) {
        this.key = key;
        this.message = message;
    }

    public String getKey() {
        return key;
    }

    public String getMessage() {
        return message;
    }
}
