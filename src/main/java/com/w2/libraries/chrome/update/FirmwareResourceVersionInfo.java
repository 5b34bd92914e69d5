/*
 * Parses an update's version JSON and keeps the JSONObject. Each getter reads the build version,
 * resource bundle version or bundle hash from that object again on every call. parseJsonData
 * checks that all three keys can be read before it builds the object.
 */
package com.w2.libraries.chrome.update;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The build info of a robot update: the firmware build and the resource bundle's version and MD5,
 * the MD5 as lower-case hex without leading zeros.
 */
public class FirmwareResourceVersionInfo {
    private static final String kBuildVersion = "buildVersion";
    private static final String kResourceBundleVersion = "resourceBundleVersion";
    private static final String kResourceBundleHash = "resourceBundleHash";

    private final JSONObject json;

    private FirmwareResourceVersionInfo(JSONObject json) {
        this.json = json;
    }

    public static FirmwareResourceVersionInfo parseJsonData(String jsonData) throws JSONException {
        JSONObject json = new JSONObject(jsonData);
        // The results are discarded. These calls exist only to make parsing throw JSONException
        // when a key is missing, so such a record is rejected here instead of later yielding empty
        // strings from optString.
        json.getString(kBuildVersion);
        json.getString(kResourceBundleVersion);
        json.getString(kResourceBundleHash);
        return new FirmwareResourceVersionInfo(json);
    }

    /**
     * Returns the live object, not a copy, so a caller's edits change what the getters return.
     */
    public JSONObject getJson() throws JSONException {
        return json;
    }

    public String getBuildVersion() throws JSONException {
        return json.getString(kBuildVersion);
    }

    public String getResourceBundleVersion() {
        return json.optString(kResourceBundleVersion);
    }

    public String getResourceBundleHash() {
        return json.optString(kResourceBundleHash);
    }
}
