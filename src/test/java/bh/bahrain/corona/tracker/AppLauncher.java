/*
 * Drives the app through intent extras, then pumps the two places where work runs, the main looper
 * and the bridge pool, until both stay empty. Other tests reuse runUntilIdle to let background
 * work finish before they assert.
 */
package bh.bahrain.corona.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric, its host here: launches MainActivity with the JSON commands given as
 * -Dcommands=..., then runs the main looper and the bridge's thread pool until nothing is left to run.
 * Its name keeps it out of the normal test run; the README gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_COMMANDS, System.getProperty("commands", "[]"));
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        runUntilIdle();
    }

    /**
     * Runs the main looper, delayed tasks included, and waits for the bridge's thread pool,
     * until two rounds in a row find neither with work left.
     */
    public static void runUntilIdle() throws Exception {
        ThreadPoolExecutor pool = BackgroundGeolocation.getThreadPool();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        int quietRounds = 0;
        while (quietRounds < 2) {
            // Blocks until the pool has run an empty task, giving queued work a turn before the
            // checks.
            pool.submit(() -> { }).get();
            // Quiet means no main-looper message is due now or later and nothing is waiting in the
            // pool's queue.
            if (main.isIdle() && main.getNextScheduledTaskTime().equals(Duration.ZERO) && pool.getQueue().isEmpty()) {
                // Two quiet rounds in a row are needed because pool work may post to the main
                // looper and main-looper work may submit to the pool, so one empty check is not
                // enough.
                quietRounds++;
            } else {
                quietRounds = 0;
                // Runs all main-looper tasks, delayed ones included, by advancing the clock. This
                // can queue more pool work for the next round.
                main.runToEndOfTasks();
            }
        }
    }
}
