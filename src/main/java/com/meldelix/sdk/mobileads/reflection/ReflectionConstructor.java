/*
 * Wraps a public constructor found by reflection so callers can build objects of a class that may
 * be absent at runtime. A null class gives an empty wrapper whose invoke returns null, while a
 * class without the requested constructor fails at once with IllegalArgumentException. Errors
 * raised while invoking are logged and turn into a null result.
 */
package com.meldelix.sdk.mobileads.reflection;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * A class for a reflection constructor.  To keep the Foo class hierarchy
 * separate from the ReflectionFoo class hierarchy, only ReflectionFoo can
 * instantiate Foo objects.  It does this using reflection.
 */
public class ReflectionConstructor {
	private static final String LOG_TAG = ReflectionConstructor.class.getSimpleName();
	
	private final Constructor<?> mConstructor;
	
	public ReflectionConstructor(Class<?> cls, Class<?>...types) {
		if (cls == null) {
			// A null class, such as one ReflectionClass.load could not find, leaves the wrapper
			// empty instead of failing.
			mConstructor = null;
			
		} else {
			try {
				// Only public constructors whose parameter types match exactly are found.
				mConstructor = cls.getConstructor(types);
				
			} catch (NoSuchMethodException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}
	
	public boolean hasConstructor() {
		return mConstructor != null;
	}

	public Object invoke(Object... args) {
		
		Object result = null;
		if (mConstructor != null) {
			try {
				// An exception thrown inside the constructor itself arrives wrapped in
				// InvocationTargetException.
				result = mConstructor.newInstance(args);
				
			} catch (InvocationTargetException e) {
				Log.e(LOG_TAG, "error calling constuctor " + this, e);
				
			} catch (IllegalAccessException e) {
				Log.e(LOG_TAG, "error calling constuctor " + this, e);
				
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "error calling constuctor " + this, e);
				
			} catch (InstantiationException e) {
				Log.e(LOG_TAG, "error calling constuctor " + this, e);
			}
		}
		return result;
	}
	
	public String toString() {
		return (mConstructor == null) ? "<null>" : mConstructor.getDeclaringClass().getName();
	}
}
