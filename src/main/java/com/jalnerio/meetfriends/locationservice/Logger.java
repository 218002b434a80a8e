/*
 * A process-wide logger. Each message goes to Android's log under the tag, and also to a short
 * Toast when toast is true.
 */
package com.jalnerio.meetfriends.locationservice;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * The plugin's logger: writes Android's log under its tag and, when toast is set, shows a Toast too.
 */
public class Logger {
    /**
     * This is null until setLogger runs, and getLogger returns it unchecked. The last setLogger
     * call wins for the whole process.
     */
    private static Logger logger;

    private final String tag;
    private final Context context;
    private final boolean toast;

    public Logger(String tag, Context context, boolean toast) {
        this.tag = tag;
        this.context = context;
        this.toast = toast;
    }

    public static void setLogger(Logger logger) {
        Logger.logger = logger;
    }

    public static Logger getLogger() {
        return logger;
    }

    public void log(int priority, String message) {
        Log.println(priority, tag, message);
        if (toast) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
