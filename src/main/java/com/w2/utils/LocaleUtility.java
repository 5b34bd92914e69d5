package com.w2.utils;

import java.util.Locale;

public class LocaleUtility {
    private static final String[] AUDIO_LANGUAGES = {"en"};

    /**
     * The device language when the bundled update has robot audio for it, else English.
     */
    public static String getCanonicalAudioLanguage() {
        String language = Locale.getDefault().getLanguage();
        for (String audioLanguage : AUDIO_LANGUAGES) {
            if (audioLanguage.equals(language)) {
                return audioLanguage;
            }
        }
        return "en";
    }
}
