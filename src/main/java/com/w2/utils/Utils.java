/*
 * Treats a null string and a zero-length string alike as empty, while whitespace-only text is not
 * empty.
 */
package com.w2.utils;

public class Utils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
