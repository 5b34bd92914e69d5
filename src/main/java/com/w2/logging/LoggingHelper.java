/*
 * Wraps Android logging in static methods that write every message under one fixed tag, prefixed
 * with the caller-supplied parent name. Each level method checks isLoggingEnabled, builds its text
 * with makeMessage, which applies the level filter and formatting, and logs only when the text is
 * not null. Both settings are hard-coded to enabled and Verbose, so every level passes. Helpers
 * also log exceptions, split long strings into chunks and turn bytes into hex.
 */
package com.w2.logging;

import android.util.Log;

import com.w2.utils.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;

/**
 * Log helper can be used to centralize and customize writing logs in the application.
 */
public class LoggingHelper {
    private static final String LOG_TAG = "WonderWorks_API";

    /**
     * Counted in characters, since chunks are cut with substring rather than by bytes.
     */
    private static final int LOG_CHUNK_SIZE = 1024;

    public static void d(String parent, String format, Object... params) {
        if (!isLoggingEnabled())
            return;

        String dbg = makeMessage(LOG_LEVEL.Debug, parent, format, params);
        if (dbg != null)
            Log.d(LOG_TAG, dbg);
    }

    public static void e(String parent, String format, Object... params) {
        if (!isLoggingEnabled())
            return;

        String err = makeMessage(LOG_LEVEL.Error, parent, format, params);
        if (err != null)
            Log.e(LOG_TAG, err);
    }

    public static void e(Throwable e, String parent, String format, Object... params) {
        if (!isLoggingEnabled())
            return;

        String err = makeMessage(LOG_LEVEL.Error, parent, format, params);
        if (err != null)
            Log.e(LOG_TAG, err, e);
    }

    public static void i(String parent, String format, Object... params) {
        if (!isLoggingEnabled())
            return;

        String inf = makeMessage(LOG_LEVEL.Info, parent, format, params);
        if (inf != null)
            Log.i(LOG_TAG, inf);
    }

    public static void v(String parent, String format, Object... params) {
        if (!isLoggingEnabled())
            return;

        String ver = makeMessage(LOG_LEVEL.Verbose, parent, format, params);
        if (ver != null)
            Log.v(LOG_TAG, ver);
    }

    public static void w(String parent, String format, Object... params){
        if (!isLoggingEnabled())
            return;

        String wrn = makeMessage(LOG_LEVEL.Warning, parent, format, params);
        if (wrn != null)
            Log.w(LOG_TAG, wrn);
    }

    public static void w(Throwable e, String parent, String format, Object... params) {
        if (!isLoggingEnabled())
            return;

        String wrn = makeMessage(LOG_LEVEL.Warning, parent, format, params);
        if (wrn != null)
            Log.w(LOG_TAG, wrn, e);
    }

    //region Private Methods

    private static String makeMessage(LOG_LEVEL level, String parent, String format, Object... params) {
        String finalText = null;
        // Ordinals run Error 0 to Verbose 4, so a message passes when its level is at or below the
        // configured one; with Info configured, Debug and Verbose would be dropped.
        if (level.ordinal() <= getLogLevel().ordinal()) {
            // A null or empty format gives a null message, and the callers then log nothing.
            if (format != null && !Utils.isEmpty(format))
                finalText = getLogText(parent, format, params);
        }
        return finalText;
    }

    private static String getLogText(String parent, String format, Object... params) {
        String text = format;
        // Formatting runs only when arguments are given, so a format with a literal percent sign
        // and no arguments is logged verbatim.
        if (params != null && params.length > 0)
            text = String.format(format, params);
        // For example parent "Net", format "x=%d" and argument 5 give "Net: x=5".
        text = parent + ": " + text;
        return text;
    }

    private static String getStackTraceAsString(Throwable throwable) {
        StringWriter sw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    //region Setting Methods
    private static boolean isLoggingEnabled() {
        return true;
    }

    private static LOG_LEVEL getLogLevel() {
        return LOG_LEVEL.Verbose;
    }
    //endregion

    //endregion

    //region Exceptions Methods
    public static void logException(String from, String actionToReport, String domain, String exceptionType, String message) {
        // Writes two error entries: a header with the source, action and domain, then the message
        // body.
        e("Exception", " %s, Action - %s, Title - %s", from, actionToReport, domain);
        e("Exception body", " %s", message);
    }

    public static void logException(Throwable e) {
        if (!isLoggingEnabled())
            return;

        // The trace is passed as a format with no arguments, so its percent signs are not
        // interpreted, and Log.e also receives the throwable itself.
        e(e, "Exception", getStackTraceAsString(e));
    }
    //endregion

    public static void logLargeString(String tag, int priority, String message) {
        if (!isLoggingEnabled())
            return;

        // The check uses the caller's tag at INFO whatever the priority, although output goes
        // under LOG_TAG.
        if(!Log.isLoggable(tag, Log.INFO))
            return;

        // The byte count is taken first because the loop below consumes message.
        byte[] utf8Array = message.getBytes(Charset.forName("UTF-8"));

        // For 2500 characters the loop logs chunks of 1024, 1024 and 452; an empty string yields
        // one empty chunk, which makeMessage drops.
        do {
            String pieceOfLog = message.length() > LOG_CHUNK_SIZE ? message.substring(0, LOG_CHUNK_SIZE) : message;
            i(tag, pieceOfLog);
            message = message.length() > LOG_CHUNK_SIZE ? message.substring(LOG_CHUNK_SIZE) : null;
        } while(message != null);

        message = "UTF8 Length: " + utf8Array.length;
        // The length line is written at the given priority and then again at info.
        log(tag, priority, message);
        i(tag, message);
    }

    public static String byteArrayToHexString(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking turns the signed byte into 0 to 255, so -1 becomes 255 and prints as "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    private static void log(String tag, int priority, String msg) {
        // Priorities other than these four, such as VERBOSE, log nothing.
        switch(priority) {
            case Log.DEBUG:
                LoggingHelper.d(tag, msg);
                break;
            case Log.INFO:
                LoggingHelper.i(tag, msg);
                break;
            case Log.WARN:
                LoggingHelper.w(tag, msg);
                break;
            case Log.ERROR:
                LoggingHelper.e(tag, msg);
                break;
        }
    }

    /**
     * Order matters, because makeMessage compares ordinals to filter levels.
     */
    public enum LOG_LEVEL {
        Error, Warning, Info, Debug, Verbose
    }
}
