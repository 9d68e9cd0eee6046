/*
 * Wraps one declared field found by reflection and makes it accessible, so private fields can be
 * read. Static helpers look up and read a field in one step; a missing field is logged and gives
 * null instead of throwing. A null class yields an empty wrapper whose reads return null.
 */
package com.meldelix.sdk.mobileads.reflection;

import android.util.Log;

import java.lang.reflect.Field;

public class ReflectionField {
    private static final String LOG_TAG = ReflectionField.class.getSimpleName();

    private final Field mField;

    /**
     * getDeclaredField searches only classType itself, not its superclasses, so a field inherited
     * from a parent throws NoSuchFieldException here.
     */
    public ReflectionField(Class<?> classType, String fieldName) throws NoSuchFieldException {
        if (classType == null) {
            mField = null;
        } else {
            mField = classType.getDeclaredField(fieldName);
            if (mField != null) {
                mField.setAccessible(true);
            }
        }
    }

    /**
     * The field is looked up on the runtime class of object, so object must not be null.
     */
    public static <Type> Type safeGetFieldValue(Class<Type> resultType, Object object, String fieldName) {
        return safeGetFieldValue(resultType, object.getClass(), object, fieldName);
    }

    public static <Type> Type safeGetStaticFieldValue(Class<Type> resultType, Class<?> classType, String fieldName) {
        return safeGetFieldValue(resultType, classType, null, fieldName);
    }

    private static <Type> Type safeGetFieldValue(Class<Type> resultType, Class<?> classType, Object object, String fieldName) {
        try {
            ReflectionField field = new ReflectionField(classType, fieldName);
            if (field.hasField()) {
                // With a null default, a value of the wrong type also comes back as null.
                return field.getObjectOfType(resultType, object, null);
            }
        } catch (NoSuchFieldException e) {
            Log.w(LOG_TAG, "safeGetFieldValue failed with message: " + e.toString());
        }
        return null;
    }

    public boolean hasField() {
        return mField != null;
    }

    public void setObject(Object object , Object... params) {
        if (mField != null) {
            try {
                mField.get(object);
            } catch (IllegalAccessException e) {
                Log.e(LOG_TAG, "error setting field " + this, e);
            }
        }
    }

    public <Type> Type getObjectOfType(Class<Type> type, Object object, Type defaultObj) {
        Object ret = null;
        if (mField == null) {
            return null;
        }

        try {
            if (object != null) {
                ret = mField.get(object);
            } else {
                // static getter
                ret = mField.get(type);
            }
        } catch (IllegalAccessException e) {
            Log.e(LOG_TAG, "error getting field " + this, e);
        }

        // A null value passes this check and casts to null. A non-null value of another type gives
        // defaultObj; for example, reading an Integer field with type String returns defaultObj.
        if (ret == null || type.isInstance(ret)) {
            return type.cast(ret);
        }
        return defaultObj;
    }

    @Override
    public String toString() {
        if (mField == null) {
            return "<null>";
        }

        return mField.getName();
    }
}
