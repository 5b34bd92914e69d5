package com.w2.libraries.chrome.utils;

/**
 * Permission prompts name the app; the host sets its name here.
 */
public class PermissionUtil {
    private static String sAppName;

    public static void setAppName(String appName) {
        sAppName = appName;
    }

}
