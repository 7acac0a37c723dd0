/*
 * A Runnable that shows an error code and message as a long toast. It needs a thread with a
 * looper, which is why it is posted to the main thread.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows an error to the user; posted to the main thread by LocationServiceController.reportError.
 */
public class ErrorNotifier implements Runnable {
    private final Context context;
    private final String code;
    private final String message;

    public ErrorNotifier(Context context, String code, String message) {
        this.context = context;
        this.code = code;
        this.message = message;
    }

    @Override
    public void run() {
        // The toast reads as "code: message".
        Toast.makeText(context, code + ": " + message, Toast.LENGTH_LONG).show();
    }
}
