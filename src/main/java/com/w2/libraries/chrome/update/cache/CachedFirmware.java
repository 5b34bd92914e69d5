/*
 * Pairs a firmware image's bytes with the version info and path it was cached under. Only the
 * bytes are read back.
 */
package com.w2.libraries.chrome.update.cache;

import com.w2.libraries.chrome.update.FirmwareResourceVersionInfo;

/**
 * A cached firmware image with the version info it came with.
 */
public class CachedFirmware {
    private final FirmwareResourceVersionInfo versionInfo;
    private final byte[] firmware;
    private final String path;

    public CachedFirmware(FirmwareResourceVersionInfo versionInfo, byte[] firmware, String path) {
        this.versionInfo = versionInfo;
        this.firmware = firmware;
        this.path = path;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getFirmware() {
        return firmware;
    }
}
