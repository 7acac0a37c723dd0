/*
 * Maps numbered tasks to partial wake locks. startBackgroundTask acquires a lock and returns its
 * id, and stopBackgroundTask releases the lock for that id. One shared instance holds the map, and
 * both methods are synchronized on it.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the device awake while a background task, such as a geofence transition, is handled.
 */
public class BackgroundTaskManager {
    /**
     * Each lock releases itself after 60 s even if stopBackgroundTask is never called.
     */
    private static final long TIMEOUT_MS = 60000L;

    private static BackgroundTaskManager instance;

    private final Map<Integer, PowerManager.WakeLock> tasks = new HashMap<>();
    private int lastTaskId = 0;

    public static synchronized BackgroundTaskManager getInstance() {
        if (instance == null) {
            instance = new BackgroundTaskManager();
        }
        return instance;
    }

    public synchronized int startBackgroundTask(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "locationmanager:task");
        wakeLock.acquire(TIMEOUT_MS);
        // Ids count up from 1, one per call.
        tasks.put(++lastTaskId, wakeLock);
        return lastTaskId;
    }

    public synchronized void stopBackgroundTask(Context context, int taskId) {
        PowerManager.WakeLock wakeLock = tasks.remove(taskId);
        // An unknown or already stopped id finds nothing here. isHeld skips a lock whose 60 s
        // timeout has already released it, where release would throw.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
