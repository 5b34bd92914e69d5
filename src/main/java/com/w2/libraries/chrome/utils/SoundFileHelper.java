package com.w2.libraries.chrome.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * One recorded clip per app and slot, kept in the app's files directory. WWConfiguration must be
 * initialised first.
 */
public class SoundFileHelper {

    public static String getFullPathToAudioFile(String applicationName, int slotIndex) {
        File directory = new File(WWConfiguration.sContext.getFilesDir(), applicationName + "/sounds");
        directory.mkdirs();
        return new File(directory, "slot_" + slotIndex + ".pcm").getPath();
    }

    public static void removeUserRecordForSlot(String applicationName, int slotIndex) {
        new File(getFullPathToAudioFile(applicationName, slotIndex)).delete();
    }

    /**
     * The clip's bytes, or null when the slot has none.
     */
    public static byte[] getContentForRecordWithIndex(String applicationName, int slotIndex) {
        File file = new File(getFullPathToAudioFile(applicationName, slotIndex));
        try {
            return file.exists() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
