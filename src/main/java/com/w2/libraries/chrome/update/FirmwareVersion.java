/*
 * Parses a dotted three-part firmware version and orders versions by major, then minor, then
 * sub-minor, with only the low six bits of the major number taking part.
 */
package com.w2.libraries.chrome.update;

import com.w2.libraries.chrome.signal.WWSignal;
import com.w2.logging.LoggingHelper;

public class FirmwareVersion {

    private static final String TAG = "FirmwareVersion";

    /**
     * 65 & 0x3F is 1, so 65.0.0 and 1.0.0 compare as equal in major; toString still prints the
     * unmasked value.
     */
    private static final int MAJOR_VERSION_MASK = 0x3F;

    private int mMajor;
    private int mMinor;
    private int mSubMinor;


    /**
     * Splits on literal dots and parses the first three parts, ignoring any further ones. Fewer
     * than three parts, or a non-numeric part, is reported and logged, and null is returned.
     */
    public static FirmwareVersion fromString(String versionString) {
        String[] comps = versionString.split("\\.");
        try {
            int major = Integer.parseInt(comps[0]);
            int minor = Integer.parseInt(comps[1]);
            int subminor = Integer.parseInt(comps[2]);
            return new FirmwareVersion(major, minor, subminor);
        } catch (Exception e) {
            String errorMessage = String.format("Illegal version string %s", versionString);

            WWSignal.onError("APIException", errorMessage, e);
            LoggingHelper.w(TAG, "Illegal version string %s", versionString);
        }

        return null;
    }

    public FirmwareVersion(int major, int minor, int subminor) {
        mMajor = major;
        mMinor = minor;
        mSubMinor = subminor;
    }

    public boolean laterVersionThan(FirmwareVersion other) {
        if ((mMajor & MAJOR_VERSION_MASK) > (other.mMajor & MAJOR_VERSION_MASK)) {
            return true;
        } else if ((mMajor & MAJOR_VERSION_MASK) < (other.mMajor & MAJOR_VERSION_MASK)) {
            return false;
        }

        if (mMinor > other.mMinor) {
            return true;
        } else if (mMinor < other.mMinor) {
            return false;
        }

        return (mSubMinor > other.mSubMinor);
    }


    /**
     * Returns 1, -1 or 0 by asking laterVersionThan in both directions, so equal masked versions
     * give 0.
     */
    public int compareTo(FirmwareVersion other) {
        if (laterVersionThan(other)) {
            return 1;
        } else if (other.laterVersionThan(this)) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public String toString() {
        return String.format("%d.%d.%d", mMajor, mMinor, mSubMinor);
    }

}
