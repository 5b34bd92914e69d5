/*
 * Maps device model strings to per-device connection settings: a three-byte connection interval
 * and a maximum robot connection count, which can vary by API level. A static table is built once
 * at class load and keyed case-insensitively. Interval lookups fall back to a default interval, or
 * to the generic entry when the model contains the generic keyword. A process-wide forced
 * interval, set and cleared through the forcedInterval methods, overrides every interval lookup
 * until it is cleared. The name and max-connection lookups match exact keys only, without the
 * keyword fallback.
 */
package com.w2.api.engine.constants;

import com.w2.logging.LoggingHelper;

import java.util.TreeMap;

public class AndroidDeviceSupport {

    // This is not a comprehensive list of known Android devices.

    public static final String DEVICE_MODEL_NEXUS_4 = "Nexus 4";
    public static final String DEVICE_MODEL_NEXUS_7 = "Nexus 7";

    public static final String DEVICE_MODEL_FIRE_7_2015 = "KFFOWI";
    public static final String DEVICE_MODEL_FIRE_HD_6 = "KFARWI";
    public static final String DEVICE_MODEL_FIRE_HD_7 = "KFASWI";
    public static final String DEVICE_MODEL_FIRE_HDX_8_9 = "KFSAWI";
    public static final String DEVICE_MODEL_FIRE_HD_8_2015 = "KFMEWI";
    public static final String DEVICE_MODEL_FIRE_HD_10_2015 = "KFTBWI";
    public static final String DEVICE_MODEL_FIRE_HD_8_2016 = "KFGIWI";
    public static final String DEVICE_CHROMEBOOK_GENERIC = "Chromebook";


    private final static String TAG = "AndroidDeviceSupport";

    /**
     * Each interval array is three bytes: the 0xC9 marker followed by the minimum and maximum
     * interval values that the constant's name describes.
     */
    private static final byte[] CONNECTION_INTERVAL_24ms_TO_28ms = new byte[]{(byte) 0xC9,
            (byte) 0x18, (byte) 0x1C};
    private static final byte[] CONNECTION_INTERVAL_8ms_TO_8ms = new byte[]{(byte) 0xC9, (byte)
            0x08, (byte) 0x08};
    private static final byte[] CONNECTION_INTERVAL_24ms_TO_24ms = new byte[]{(byte) 0xC9, (byte)
            0x18, (byte) 0x18};

    /**
     * Returned for devices with no table entry, and used as the base interval of the second Nexus
     * entry.
     */
    private static final byte[] DEFAULT_CONNECTION_INTERVAL = CONNECTION_INTERVAL_24ms_TO_28ms;

    /**
     * Shared static override; null means no forced interval is active.
     */
    private static byte[] forcedInterval = null;

    private static final TreeMap<String, AndroidDeviceInfo> MappedValues;

    static {
        // CASE_INSENSITIVE_ORDER lets a lookup such as "nexus 4" find the "Nexus 4" key.
        MappedValues = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        MappedValues.put(DEVICE_MODEL_NEXUS_4, new AndroidDeviceInfo("Nexus 4",
                CONNECTION_INTERVAL_8ms_TO_8ms, 1));

        AndroidDeviceInfo nexusSevenInfo = new AndroidDeviceInfo("Nexus 7",
                DEFAULT_CONNECTION_INTERVAL,
                AndroidDeviceInfo.MaxRobotConnections);
        // Adds an API-level mapping for the 19..22 range that uses the shorter interval and a
        // single robot connection in place of the entry's base values.
        nexusSevenInfo.addAPILevelMapping(19, 22, CONNECTION_INTERVAL_8ms_TO_8ms, 1);
        MappedValues.put(DEVICE_MODEL_NEXUS_7, nexusSevenInfo);

        MappedValues.put(DEVICE_MODEL_FIRE_7_2015, new AndroidDeviceInfo("2015 Kindle Fire 7",
                CONNECTION_INTERVAL_24ms_TO_24ms, 1));
        MappedValues.put(DEVICE_MODEL_FIRE_HD_6, new AndroidDeviceInfo("2014 Kindle Fire HD 6",
                CONNECTION_INTERVAL_8ms_TO_8ms, 2));
        MappedValues.put(DEVICE_MODEL_FIRE_HD_7, new AndroidDeviceInfo("2014 Kindle Fire HD 7",
                CONNECTION_INTERVAL_8ms_TO_8ms, 2));
        MappedValues.put(DEVICE_MODEL_FIRE_HDX_8_9, new AndroidDeviceInfo("2014 Kindle Fire HDX " +
                        "8.9",
                CONNECTION_INTERVAL_24ms_TO_24ms, 2));
        MappedValues.put(DEVICE_MODEL_FIRE_HD_8_2015, new AndroidDeviceInfo("2015 Kindle Fire HD " +
                        "8",
                CONNECTION_INTERVAL_24ms_TO_24ms, 2));
        MappedValues.put(DEVICE_MODEL_FIRE_HD_10_2015, new AndroidDeviceInfo("2015 Kindle Fire HD " +
                        "10",
                CONNECTION_INTERVAL_24ms_TO_24ms, 2));
        MappedValues.put(DEVICE_MODEL_FIRE_HD_8_2016, new AndroidDeviceInfo("2016 Kindle Fire HD " +
                        "8",
                CONNECTION_INTERVAL_24ms_TO_24ms, 2));
        MappedValues.put(DEVICE_CHROMEBOOK_GENERIC, new AndroidDeviceInfo("Chromebook Generic",
                CONNECTION_INTERVAL_8ms_TO_8ms, 2));
    }

    /**
     * Tries an exact, case-insensitive key first, then any model whose lower-cased text contains
     * the generic keyword, and returns null when neither matches; deviceName must be non-null.
     */
    private static AndroidDeviceInfo DeviceInfoForDeviceName(String deviceName) {
        if (MappedValues.containsKey(deviceName)) {
            return MappedValues.get(deviceName);
        }

        // if there is a "Chromebook" in there
        if (deviceName.toLowerCase().contains(DEVICE_CHROMEBOOK_GENERIC.toLowerCase())) {
            return MappedValues.get(DEVICE_CHROMEBOOK_GENERIC);
        }

        // not found
        return null;
    }

    /**
     * Get a Bluetooth connection interval for a particular Android device and API level.
     *
     * @param deviceName Android device model string
     * @param apiLevel   API level as string
     * @return 3 bytes long: 0xC9 marker, min and max interval in ms
     */
    public static byte[] GetConnectionInterval(String deviceName, String apiLevel) {
        // The override is returned before apiLevel is parsed, so a non-numeric apiLevel does not
        // fail while an override is set.
        if (forcedInterval != null) {
            LoggingHelper.i(TAG, "Using forced interval: " + forcedInterval[1] + " - " + forcedInterval[2] + "ms");
            return forcedInterval;
        }

        // Integer.valueOf throws NumberFormatException for a non-numeric or null apiLevel.
        Integer api = Integer.valueOf(apiLevel);

        // String representation of the byte array, for logging
        String byteArrayRep;

        byte[] interval = DEFAULT_CONNECTION_INTERVAL;

        AndroidDeviceInfo deviceInfo = DeviceInfoForDeviceName(deviceName);
        if (deviceInfo != null) {
            // The per-device interval for this API level comes from AndroidDeviceInfo, which
            // applies the API-level mappings added in the static block.
            interval = deviceInfo.getConnectionInterval(api);
            byteArrayRep = LoggingHelper.byteArrayToHexString(interval);
            LoggingHelper.i(TAG, "found a match: " + "device: (" + deviceName + "), " + "API level: " +
                    "(" + api + "), byte array: " + byteArrayRep);
        } else {
            LoggingHelper.i(TAG, "device (" + deviceName + "), " + "API level: (" + api + ") has " +
                    "no preset connection interval");
        }

        // When no entry matches, this is the shared DEFAULT_CONNECTION_INTERVAL array itself, so
        // writing into it would change later results.
        return interval;
    }

    /**
     * The swap puts the minimum first: (28, 24) is stored as {0xC9, 24, 28}. Bytes are signed, so
     * values above 127 compare as negative and sort before smaller positive values.
     */
    public static void forcedIntervalSet(byte first, byte second) {
        if (first > second) {
            byte swap = first;
            first = second;
            second = swap;
        }

        forcedInterval = new byte[]{(byte) 0xC9, first, second};
        LoggingHelper.i(TAG, "setting forced connection interval for future connections to " +
                "" + forcedInterval[1] + " - " + forcedInterval[2] + "ms");
    }

    public static void forcedIntervalClear() {
        LoggingHelper.i(TAG, "clearing forced connection interval");

        forcedInterval = null;
    }

    /**
     * Returns a new two-byte array holding min and max without the marker, or null when no
     * override is set; changing it leaves the stored override untouched.
     */
    public static final byte[] forcedIntervalGet() {
        if (forcedInterval == null) {
            return null;
        }

        // remove 0xC9
        return new byte[]{forcedInterval[1], forcedInterval[2]};
    }

    /**
     * Uses only the exact, case-insensitive table key, with no keyword fallback, so an unmapped
     * model is logged as an error and returned unchanged as its name.
     */
    public static String GetUserFacingName(String deviceName) {
        String name;
        if (MappedValues.containsKey(deviceName)) {
            name = MappedValues.get(deviceName).userFacingName;
        } else {
            LoggingHelper.e(TAG, "unknown device (" + deviceName + ") without a mapped name!");
            name = deviceName;
        }

        LoggingHelper.i(TAG, "device: (" + deviceName + "), name: " + name);

        return name;
    }

    /**
     * apiLevel is parsed before the lookup, so a non-numeric value throws even for unmapped
     * devices. Models matched only through the keyword fallback in GetConnectionInterval get the
     * MaxRobotConnections default here.
     */
    public static int GetMaxRobotConnection(String deviceName, String apiLevel) {
        Integer api = Integer.valueOf(apiLevel);

        int maxConnections = AndroidDeviceInfo.MaxRobotConnections;
        if (MappedValues.containsKey(deviceName)) {
            AndroidDeviceInfo deviceInfo = MappedValues.get(deviceName);
            maxConnections = deviceInfo.getMaxRobotConnection(api);
        }

        LoggingHelper.i(TAG, "device: (" + deviceName + "), " + "API level: (" + api + "), max " +
                "robot connections: " + maxConnections);

        return maxConnections;
    }
}
