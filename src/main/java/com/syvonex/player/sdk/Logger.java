package com.syvonex.player.sdk;

import android.util.Log;

/**
 * Writes debug messages, formatted with their arguments, to the Android log.
 */
public final class Logger {
    private Logger() {
    }

    public static void d(String tag, String message, Object... args) {
        Log.d(tag, args.length == 0 ? message : String.format(message, args));
    }
}
