/*
 * Reads loosely typed values by type: if the object is non-null and an instance of the wanted type
 * it is cast and returned, otherwise the caller's default is returned.
 */
package com.meldelix.sdk.mobileads.util;

public class ZadeObjectUtils {
    private ZadeObjectUtils() {

    }

    public static boolean getBoolean(Object object, boolean defaultValue) {
        Boolean result = castObjectOfType(object, Boolean.class, defaultValue);
        return result != null ? result : defaultValue;
    }

    public static String getString(Object object, String defaultValue) {
        String result = castObjectOfType(object, String.class, defaultValue);
        // A null default with a non-String input yields null.
        return result != null ? result : defaultValue;
    }

    private static <Type> Type castObjectOfType(Object object, Class<Type> typeName, Type defaultValue) {
        if (object != null && typeName.isInstance(object)) {
            return typeName.cast(object);
        }
        return defaultValue;
    }
}
