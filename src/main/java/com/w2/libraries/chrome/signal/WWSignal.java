/*
 * Keeps the application passed to initialize so that isInitialized can tell whether initialize has
 * run. It also logs each reported error, with its type and message, under the tag WWSignal.
 */
package com.w2.libraries.chrome.signal;

import android.app.Application;

import com.w2.logging.LoggingHelper;

/**
 * Reports errors of the library. initialize must run first, from the application.
 */
public class WWSignal {
    private static final String TAG = "WWSignal";
    private static Application sApplication;

    public static void initialize(Application application) {
        sApplication = application;
    }

    public static boolean isInitialized() {
        return sApplication != null;
    }

    /**
     * This only logs, so it works whether or not initialize has run.
     */
    public static void onError(String type, String message, Throwable throwable) {
        LoggingHelper.e(throwable, TAG, "%s: %s", type, message);
    }
}
