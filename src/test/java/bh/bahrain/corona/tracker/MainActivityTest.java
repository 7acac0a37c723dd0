/*
 * Checks that MainActivity keeps running its JSON command list past a command name it does not
 * know. The test passes only if the enabled flag, set true first, is false once everything has
 * run.
 */
package bh.bahrain.corona.tracker;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.TSConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void commandsRunInOrderPastAnUnknownOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Enabled is set first so that the final assertion can pass only if a command turned it
        // off.
        TSConfig.getInstance(context).setEnabled(true);
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra(MainActivity.EXTRA_COMMANDS, "[[\"nosuch\"],[\"\",null]]");

        Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Commands may continue on the pool or the main looper, so the test waits for both to go
        // quiet before asserting.
        AppLauncher.runUntilIdle();

        assertFalse(TSConfig.getInstance(context).getEnabled());
    }
}
