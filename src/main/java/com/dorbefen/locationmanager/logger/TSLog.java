/*
 * Keeps a leveled, time-bounded in-memory log beside logcat and can post it to a server. Every
 * Logger call writes to logcat no matter the level, then keep filters by logLevel, appends a
 * timestamped line and prunes lines older than maxHistory days, all under the entries lock.
 * uploadLog reads the same list under that lock on the bridge's thread pool, so its body holds the
 * lines present when the task runs, oldest first. setMaxHistory and destroyLog take the same lock,
 * so pruning, clearing and uploading do not run over the list at once.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.config.SettingsManager;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.util.HttpPost;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The library's log: each line goes to android.util.Log and, at or above the log level,
 * is kept in memory for uploadLog until it is older than the maximum history or destroyed.
 */
public class TSLog {
    /**
     * Lower numbers are more severe. keep keeps a line only when its level is at most logLevel, so
     * at LOG_LEVEL_INFO (3) errors, warnings and info are kept and debug (4) is dropped.
     */
    public static final int LOG_LEVEL_ERROR = 1;
    public static final int LOG_LEVEL_WARNING = 2;
    public static final int LOG_LEVEL_INFO = 3;
    public static final int LOG_LEVEL_DEBUG = 4;

    private static final String TAG = "TSLog";
    private static final String LINE = "═══════════════════════════════════════════════";

    /** Each entry starts with its time in milliseconds, then a space. */
    private static final List<String> entries = new ArrayList<>();
    /**
     * The threshold keep compares each line's level against. It starts at the settings default and
     * is changed only by setLogLevel.
     */
    private static int logLevel = SettingsManager.DEFAULT_LOG_LEVEL;
    /**
     * The history length in days, which prune turns into a cutoff time.
     */
    private static int maxHistory = SettingsManager.DEFAULT_LOG_MAX_HISTORY;

    public static final Logger logger = new Logger();

    public static class Logger {
        public void debug(String message) { debug(message, null); }
        public void info(String message) { info(message, null); }
        public void warn(String message) { warn(message, null); }
        public void error(String message) { error(message, null); }

        public void debug(String message, Throwable e) {
            // Logcat gets the line and the throwable, but the kept copy holds only the label and
            // the message, never the stack trace.
            Log.d(TAG, message, e);
            keep(LOG_LEVEL_DEBUG, "DEBUG", message);
        }

        public void info(String message, Throwable e) {
            Log.i(TAG, message, e);
            keep(LOG_LEVEL_INFO, "INFO", message);
        }

        public void warn(String message, Throwable e) {
            Log.w(TAG, message, e);
            keep(LOG_LEVEL_WARNING, "WARN", message);
        }

        public void error(String message, Throwable e) {
            Log.e(TAG, message, e);
            keep(LOG_LEVEL_ERROR, "ERROR", message);
        }
    }

    private static void keep(int level, String label, String message) {
        // Example: with logLevel 3, a debug call (4) returns here after logcat has already printed
        // it.
        if (level > logLevel) {
            return;
        }
        long now = System.currentTimeMillis();
        synchronized (entries) {
            // The time must come first, followed by a space, because timeOf parses everything
            // before the first space. Lines are appended in call order, so the oldest sit at the
            // front, which prune assumes.
            entries.add(now + " " + label + " " + message);
            // Pruning on every add keeps the list within the history window without a separate
            // timer.
            prune(now);
        }
    }

    private static void prune(long now) {
        // Example: maxHistory 3 at now = 1,000,000,000 ms gives oldest = 1,000,000,000 −
        // 259,200,000 = 740,800,000, so lines stamped earlier than that are dropped.
        long oldest = now - TimeUnit.DAYS.toMillis(maxHistory);
        // Scans only from the front and stops at the first line inside the window.
        while (!entries.isEmpty() && timeOf(entries.get(0)) < oldest) {
            entries.remove(0);
        }
    }

    private static long timeOf(String entry) {
        // Takes the digits before the first space. Every line built by keep has that prefix, so
        // indexOf finds a space here.
        return Long.parseLong(entry.substring(0, entry.indexOf(' ')));
    }

    public static void setLogLevel(int level) {
        // Applies from the next keep call on. Lines already kept stay.
        logLevel = level;
    }

    public static void setMaxHistory(int days) {
        synchronized (entries) {
            // The window is changed and the list pruned under one lock, so shortening it drops old
            // lines at once rather than on the next log call.
            maxHistory = days;
            prune(System.currentTimeMillis());
        }
    }

    /**
     * Builds the top of a box: a leading newline, the top border, the title row and a divider. It
     * ends in a newline so boxRow lines can follow directly.
     */
    public static String header(String title) {
        return "\n╔" + LINE + "\n║ " + title + "\n╠" + LINE + "\n";
    }

    public static String boxRow(String text) {
        return "║ " + text + "\n";
    }

    /**
     * These helpers only decorate text. They do not log anything.
     */
    public static String error(String message) {
        return "‼️ " + message;
    }

    public static String warn(String message) {
        return "⚠️ " + message;
    }

    /**
     * POSTs the entries that the query selects to url as text, one entry a line, off the main thread.
     */
    public static void uploadLog(Context context, final String url, final SQLQuery query, final TSCallback callback) {
        // Runs on the bridge's pool so the network call stays off the caller's thread. The context
        // argument is not used.
        BackgroundGeolocation.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                StringBuilder body = new StringBuilder();
                // Holding the lock while selecting stops keep or prune from changing the list
                // during the iteration. The POST happens after the lock is released, so logging is
                // not blocked by the network.
                synchronized (entries) {
                    for (String entry : query.select(entries)) {
                        body.append(entry).append('\n');
                    }
                }
                try {
                    HttpPost.send(url, "text/plain", body.toString());
                } catch (IOException e) {
                    // Reports the exception's message, which for a non-2xx answer includes the
                    // status, then returns so that onSuccess is not also called.
                    callback.onFailure(e.getMessage());
                    return;
                }
                callback.onSuccess();
            }
        });
    }

    public static void destroyLog() {
        synchronized (entries) {
            // Clears only the in-memory copy. Logcat keeps what was already written.
            entries.clear();
        }
    }
}
