/*
 * Holds process-wide configuration in static fields. initialize stores the application context and
 * its label and creates the single instance. getInstance and getApplicationName read those fields
 * and return null until initialize has run. setFirstUserExperience writes a flag into the private
 * preferences file.
 */
package com.w2.libraries.chrome.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the app kept in SharedPreferences. initialize must run before getInstance.
 */
public class WWConfiguration {
    public static final String PREFERENCES_NAME = "WWConfiguration";
    public static final String KEY_FIRST_USER_EXPERIENCE = "firstUserExperience";

    private static WWConfiguration sInstance;
    /**
     * The application context, also used by SoundFileHelper for the app's files directory.
     */
    static Context sContext;
    private static String sApplicationName;

    public static void initialize(Context context) {
        // Keeping the application context, not the caller's, means a passed Activity is not held
        // by this static field.
        sContext = context.getApplicationContext();
        sApplicationName = sContext.getApplicationInfo().loadLabel(sContext.getPackageManager()).toString();
        // Repeat calls refresh the context and the name but keep the first instance.
        if (sInstance == null) {
            sInstance = new WWConfiguration();
        }
    }

    public static WWConfiguration getInstance() {
        return sInstance;
    }

    public static String getApplicationName() {
        return sApplicationName;
    }

    public void setFirstUserExperience(boolean enabled, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        preferences.edit().putBoolean(KEY_FIRST_USER_EXPERIENCE, enabled).apply();
    }
}
