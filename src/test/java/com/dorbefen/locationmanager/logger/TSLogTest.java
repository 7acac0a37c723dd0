/*
 * Checks TSLog's kept lines through the upload path: which lines survive the level, their order,
 * the callback on success and on an error status, and that destroying the log empties it. Each
 * upload goes to a RecordingServer, and the test waits with AppLauncher.runUntilIdle so the pool
 * task has finished before it reads the last body and the results.
 */
package com.dorbefen.locationmanager.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import bh.bahrain.corona.tracker.AppLauncher;

import com.dorbefen.locationmanager.RecordingServer;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TSLogTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    private final TSCallback callback = new TSCallback() {
        @Override public void onSuccess() { results.add("success"); }
        // Failures record the error text itself, so a test can look for the status in it.
        @Override public void onFailure(String error) { results.add(error); }
    };

    @After
    public void resetLevel() {
        // The level is static, so it is reset to debug after each test to stop a stricter level
        // from hiding lines in the next test.
        TSLog.setLogLevel(TSLog.LOG_LEVEL_DEBUG);
    }

    private String upload(RecordingServer server) throws Exception {
        TSLog.uploadLog(context, server.url(), SQLQuery.create(), callback);
        AppLauncher.runUntilIdle();
        // Returns the newest body, since the server records every post in order.
        return server.bodies.get(server.bodies.size() - 1);
    }

    @Test
    public void uploadLogPostsTheKeptLinesOldestFirst() throws Exception {
        TSLog.setLogLevel(TSLog.LOG_LEVEL_INFO);
        TSLog.logger.info("first line");
        // Debug (4) is above INFO (3), so this line reaches logcat but is not kept.
        TSLog.logger.debug("below the level");
        TSLog.logger.error("second line");
        try (RecordingServer server = new RecordingServer(200)) {
            String body = upload(server);
            // Lines are uploaded in the order they were kept, oldest first.
            assertTrue(body.indexOf("first line") < body.indexOf("second line"));
            assertFalse(body.contains("below the level"));
            assertEquals("success", results.get(0));
        }
    }

    @Test
    public void uploadLogFailsOnAnErrorAnswer() throws Exception {
        try (RecordingServer server = new RecordingServer(500)) {
            upload(server);
            // HttpPost puts the status in its exception message, and uploadLog hands that message
            // to onFailure.
            assertTrue(results.get(0).contains("500"));
        }
    }

    @Test
    public void destroyLogEmptiesTheLog() throws Exception {
        TSLog.logger.info("to be destroyed");
        // After this, an upload must send an empty body, which shows the line above is gone.
        BackgroundGeolocation.getInstance(context).destroyLog(callback);
        try (RecordingServer server = new RecordingServer(200)) {
            assertEquals("", upload(server));
        }
    }
}
