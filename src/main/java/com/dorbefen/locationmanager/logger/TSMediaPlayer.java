/*
 * Plays a short beep on the notification stream while the config's debug flag is set, through one
 * shared, lazily created instance.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.dorbefen.locationmanager.adapter.TSConfig;

/**
 * Debug sounds: a short tone for an event while the config's debug flag is on.
 */
public class TSMediaPlayer {
    private static TSMediaPlayer instance;

    private ToneGenerator toneGenerator;

    public static synchronized TSMediaPlayer getInstance() {
        if (instance == null) {
            instance = new TSMediaPlayer();
        }
        return instance;
    }

    public synchronized void debug(Context context, String sound) {
        // The flag is read on every call, so turning it off silences sounds at once. The sound
        // name is only logged, and every sound plays the same 150 ms beep.
        if (!TSConfig.getInstance(context).getDebug()) {
            return;
        }
        // Created on the first audible call and reused after that. Because the method is
        // synchronized, two callers cannot create two generators.
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }
        TSLog.logger.debug("Debug sound: " + sound);
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
    }
}
