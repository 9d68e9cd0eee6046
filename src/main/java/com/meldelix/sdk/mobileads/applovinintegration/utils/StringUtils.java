/*
 * Static string helper that can't be instantiated.
 */
package com.meldelix.sdk.mobileads.applovinintegration.utils;

public final class StringUtils {

    private StringUtils() {}

    /**
     * Removes every whitespace character, not only spaces; null stays null.
     */
    public static String removeSpaceInString(String value) {
        return value == null ? null : value.replaceAll("\\s", "");
    }
}
