package com.w2.libraries.chrome.update.cache;

import com.w2.libraries.chrome.update.FirmwareResourceVersionInfo;

import java.io.File;

/**
 * A robot's update operations (JSON) and the directory holding the files they name.
 */
public class CachedResource {
    private final FirmwareResourceVersionInfo versionInfo;
    private final String json;
    private final File directory;

    public CachedResource(FirmwareResourceVersionInfo versionInfo, String json, File directory) {
        this.versionInfo = versionInfo;
        this.json = json;
        this.directory = directory;
    }

    public String getJson() {
        return json;
    }

    public File getDirectory() {
        return directory;
    }
}
