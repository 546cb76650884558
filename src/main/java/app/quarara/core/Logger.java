package app.quarara.core;

import android.util.Log;

/** Logger - the SDK's log, written through android.util.Log while enabled */
public abstract class Logger {

    /**
     * Set by initialize from the config's enableLogs.
     */
    public static boolean enabled;

    public static void debug(String tag, String message) {
        if (enabled) Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        if (enabled) Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        if (enabled) Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        if (enabled) Log.e(tag, message);
    }

    public static void log(String tag, String message) {
        info(tag, message);
    }
}
