package com.w2.libraries.chrome.signal;

import android.app.Application;

import com.squareup.picasso.Picasso;

/**
 * Application base: builds the shared Picasso instance and then calls the willCreateApplication
 * hook.
 */
public class WWApplication extends Application {
    private static Picasso sPicasso;

    public static Picasso getPicasso() {
        return sPicasso;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sPicasso = new Picasso.Builder(this).build();
        willCreateApplication();
    }

    /**
     * Hook for subclasses, run at the end of onCreate.
     */
    public void willCreateApplication() {
    }
}
