package com.w2.libraries.chrome.localization;

import java.util.Locale;

/**
 * Formats the app's localised texts.
 */
public class LocaManager {
    private static final LocaManager sInstance = new LocaManager();

    public static LocaManager getInstance() {
        return sInstance;
    }

    /**
     * Fills the format arguments in; with none the text is returned as it is.
     */
    public String formatSng(String text, Object... args) {
        return args.length == 0 ? text : String.format(Locale.getDefault(), text, args);
    }
}
