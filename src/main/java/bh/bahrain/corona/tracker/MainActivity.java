/*
 * Parses the JSON text passed in the launch intent and queues it with the command bridge. Without
 * the extra it does nothing, and malformed JSON is only logged.
 */
package bh.bahrain.corona.tracker;

import android.app.Activity;
import android.os.Bundle;

import com.dorbefen.locationmanager.command.BridgeCommand;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The launcher activity: hands the JSON commands it is launched with (the string extra "commands",
 * one command ["name", argument] or a batch [[...], [...]]) to the command bridge, and stays open
 * while the bridge, which keeps only a weak reference to it, runs them.
 */
public class MainActivity extends Activity {
    public static final String EXTRA_COMMANDS = "commands";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String commands = getIntent().getStringExtra(EXTRA_COMMANDS);
        // A launch without the "commands" extra is a plain start, and nothing is queued.
        if (commands == null) {
            return;
        }
        try {
            // JSONArray's constructor accepts only an array, so a bare object or a string throws
            // JSONException and ends up in the log below.
            BridgeCommand.enqueue(this, new JSONArray(commands));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
    }
}
