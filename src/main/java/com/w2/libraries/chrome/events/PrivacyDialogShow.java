package com.w2.libraries.chrome.events;

/**
 * Asks the robot toggle to open the privacy policy. Its address is the system property
 * "privacy.policy.url", so each deployment points it where it wants.
 */
public class PrivacyDialogShow {
    public static final String URL_PROPERTY = "privacy.policy.url";

    public static String GetPrivacyPolicyURL() {
        return System.getProperty(URL_PROPERTY, "http://localhost/privacy");
    }
}
