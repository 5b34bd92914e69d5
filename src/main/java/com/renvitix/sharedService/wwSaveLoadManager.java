package com.renvitix.sharedService;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads and writes whole text files in UTF-8.
 */
public class wwSaveLoadManager {
    private static final String TAG = "wwSaveLoadManager";

    /**
     * The file's text, or null when it is absent or unreadable.
     */
    public static String load(File file) {
        if (!file.exists()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.w(TAG, "Could not read " + file, e);
            return null;
        }
    }

    public static void save(String text, File file) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w(TAG, "Could not write " + file, e);
        }
    }
}
