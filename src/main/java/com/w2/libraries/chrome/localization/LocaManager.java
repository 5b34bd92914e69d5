package com.w2.libraries.chrome.localization;

import android.app.Activity;
import android.widget.TextView;

import java.util.Locale;

/**
 * Formats and sets the app's localised texts.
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

    public void setViewText(Activity activity, TextView textView, int resId) {
        textView.setText(formatSng(activity.getString(resId)));
    }
}
