/*
 * Wraps one declared method found by reflection and made accessible, and calls it with exceptions
 * logged rather than thrown. The result becomes a typed value, with a default from the caller.
 * safeReflectionCall does lookup and call together, taking parameter types and argument values
 * from the keys and values of one ordered map so both follow the same order.
 */
package com.meldelix.sdk.mobileads.reflection;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;

public class ReflectionMethod {

    public final static String Instantiate = "instantiate";

    private static final String LOG_TAG = ReflectionMethod.class.getSimpleName();

    private final Method mMethod;

    /**
     * Only methods declared on classType itself are found; inherited ones throw
     * NoSuchMethodException.
     */
    public ReflectionMethod(Class<?> classType, String methodName, Class<?>... parameterTypes) throws NoSuchMethodException {
        if (classType == null) {
            mMethod = null;
        } else {
            mMethod = classType.getDeclaredMethod(methodName, parameterTypes);
            if (mMethod != null) {
                mMethod.setAccessible(true);
            }
        }
    }

    /**
     * A null params map selects the no-argument overload, and a null resultType calls the method
     * and discards its return value. instance must not be null, since its runtime class is
     * searched.
     */
    public static <Type> Type safeReflectionCall(Class<Type> resultType, Object instance, String methodName, LinkedHashMap<Class<?>, Object> params) {
        if (params == null) {
            params = new LinkedHashMap<>();
        }
        try {
            // Insertion order of the map gives the parameter order. Keys are unique, so one map
            // cannot list two parameters of the same class.
            ReflectionMethod rMethod = new ReflectionMethod(instance.getClass(), methodName, params.keySet().toArray(new Class<?>[params.size()]));
            if (rMethod.hasMethod()) {
                Object[] arguments = params.values().toArray(new Object[params.size()]);

                if (resultType == null) {
                    rMethod.invokeObject(instance, arguments);
                    return null;
                } else {
                    return rMethod.invokeObjectOfType(instance, resultType, null, arguments);
                }
            }
        } catch (NoSuchMethodException e) {
            Log.w(LOG_TAG, "safeReflectionCall failed with message: " + e.toString());
        }

        return null;
    }

    public boolean hasMethod() {
        return mMethod != null;
    }

    /**
     * An exception thrown by the method or an access failure is logged and gives null, the same as
     * a method returning null or void.
     */
    public Object invokeObject(Object object, Object... params) {
        if (mMethod == null) {
            return null;
        }

        try {
            return mMethod.invoke(object, params);
        } catch (InvocationTargetException e) {
            Log.e(LOG_TAG, "error calling method " + this, e);
        } catch (IllegalAccessException e) {
            Log.e(LOG_TAG, "error calling method " + this, e);
        }

        return null;
    }

    public <Type> Type invokeObjectOfType(Object object, Class<Type> type, Type defaultObj, Object... params) {
        if (mMethod == null) {
            return null;
        }

        Object ret = invokeObject(object, params);

        // Null passes on to the cast. A non-null value of another type gives defaultObj; for
        // example, invokeString on a method returning an Integer yields defaultStr.
        if (ret != null && !type.isInstance(ret)) {
            return defaultObj;
        }
           return type.cast(ret);
    }

    public String invokeString(Object object, String defaultStr, Object... params) {
        return invokeObjectOfType(object, String.class, defaultStr, params);
    }

    public boolean invokeBoolean(Object object, boolean defaultBool, Object... args) {
        // A null or non-Boolean result leaves defaultBool as the return value.
        Boolean ret = invokeObjectOfType(object, Boolean.class, null, args);
        if (ret != null) {
            defaultBool = ret;
        }

        return defaultBool;
    }

    public int invokeInt(Object object, int defaultInt, Object... args) {
        Integer ret = invokeObjectOfType(object, Integer.class, null, args);
        if (ret != null) {
            defaultInt = ret;
        }

        return defaultInt;
    }

    @Override
    public String toString() {
        if (mMethod == null) {
            return "<null>";
        }

        return mMethod.getName();
    }
}
