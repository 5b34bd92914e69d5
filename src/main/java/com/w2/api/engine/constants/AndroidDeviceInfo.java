/*
 * Looks up Bluetooth connection settings for one device model by Android API level. Each lookup
 * walks the added ranges in insertion order and takes the first whose inclusive bounds hold the
 * level. When no range holds it, the constructor's defaults apply. Ranges are only added, never
 * removed.
 */
package com.w2.api.engine.constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Bluetooth settings of one Android device model: a default connection interval and robot count,
 * and API level ranges (inclusive) that override them.
 */
public class AndroidDeviceInfo {
    public static final int MaxRobotConnections = 3;

    public final String userFacingName;
    private final byte[] interval;
    private final int maxConnections;
    private final List<ApiLevelMapping> apiLevelMappings = new ArrayList<>();

    private static class ApiLevelMapping {
        final int fromApiLevel;
        final int toApiLevel;
        final byte[] interval;
        final int maxConnections;

        ApiLevelMapping(int fromApiLevel, int toApiLevel, byte[] interval, int maxConnections) {
            this.fromApiLevel = fromApiLevel;
            this.toApiLevel = toApiLevel;
            this.interval = interval;
            this.maxConnections = maxConnections;
        }
    }

    public AndroidDeviceInfo(String userFacingName, byte[] interval, int maxConnections) {
        this.userFacingName = userFacingName;
        this.interval = interval;
        this.maxConnections = maxConnections;
    }

    public void addAPILevelMapping(int fromApiLevel, int toApiLevel, byte[] interval, int maxConnections) {
        apiLevelMappings.add(new ApiLevelMapping(fromApiLevel, toApiLevel, interval, maxConnections));
    }

    public byte[] getConnectionInterval(int apiLevel) {
        ApiLevelMapping mapping = mappingFor(apiLevel);
        return mapping == null ? interval : mapping.interval;
    }

    public int getMaxRobotConnection(int apiLevel) {
        ApiLevelMapping mapping = mappingFor(apiLevel);
        return mapping == null ? maxConnections : mapping.maxConnections;
    }

    /**
     * The first matching range wins, so where ranges overlap the one added earlier decides: with
     * 21–23 added before 22–25, level 22 gets the 21–23 settings. Null means no range covers the
     * level.
     */
    private ApiLevelMapping mappingFor(int apiLevel) {
        for (ApiLevelMapping mapping : apiLevelMappings) {
            if (apiLevel >= mapping.fromApiLevel && apiLevel <= mapping.toApiLevel) {
                return mapping;
            }
        }
        return null;
    }
}
