/*
 * Wraps android.util.Log behind one process-wide switch that is off by default. Each public log
 * method passes its level to commonLog, which drops the message while logging is disabled.
 * Otherwise it replaces a null message with a fixed text, prefixes the tag, and calls the matching
 * Log method. stagingLog adds a second condition: StreamSDK must report the app is on staging.
 */
package com.zalnolin.mazsdk;

import android.util.Log;

class CommonLogger {

    public static final String kMazStreamPrefix = "MazStreamLibrary-";

    /**
     * Static and shared by every caller; nothing is logged until setLoggingEnabled(true) is
     * called.
     */
    private static boolean mLoggingEnabled = false;

    enum LoggingType {
        ERROR,
        WARN,
        INFO,
        DEBUG,
        VERBOSE
    }

    public static void setLoggingEnabled(boolean enabled) {
        mLoggingEnabled = enabled;
    }

    public static boolean getLoggingEnabled() {
        return mLoggingEnabled;
    }

    // Logs at debug level, but only while the app is on staging.
    public static void stagingLog(String tag, String message) {
        // Staging alone is not enough, since commonLog still drops the message while logging is
        // disabled.
        if (StreamSDK.isAppOnStaging()) {
            commonLog(LoggingType.DEBUG, tag, message);
        }
    }


    public static void logError(String tag, String message) {
        commonLog(LoggingType.ERROR, tag, message);
    }

    public static void logWarn(String tag, String message) {
        commonLog(LoggingType.WARN, tag, message);
    }

    public static void logDebug(String tag, String message) {
        commonLog(LoggingType.DEBUG, tag, message);
    }

    public static void logInfo(String tag, String message) {
        commonLog(LoggingType.INFO, tag, message);
    }

    public static void logVerbose(String tag, String message) {
        commonLog(LoggingType.VERBOSE, tag, message);
    }

    private static void commonLog(LoggingType logType, String tag, String message) {
        if (mLoggingEnabled) {
            if (message == null)
                message = "Stream Log";
            // structure logs to easier identify them
            tag = kMazStreamPrefix + tag;
            switch (logType) {
                case ERROR:
                    Log.e(tag, message);
                    break;
                case WARN:
                    Log.w(tag, message);
                    break;
                case INFO:
                    Log.i(tag, message);
                    break;
                case DEBUG:
                    Log.d(tag, message);
                    break;
                case VERBOSE:
                    Log.v(tag, message);
                    break;
            }
        }
    }
}
