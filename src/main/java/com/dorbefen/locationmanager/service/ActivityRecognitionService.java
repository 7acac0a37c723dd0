/*
 * Supplies the activity string that TrackingService stamps on each location.
 */
package com.dorbefen.locationmanager.service;

/**
 * The last motion activity reported. Nothing in this app feeds motion, so it stays "unknown".
 */
public class ActivityRecognitionService {
    public static String getLastActivity() {
        return "unknown";
    }
}
