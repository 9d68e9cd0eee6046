package com.meldelix.sdk.mobileads.reflection;

import android.util.Log;

/**
 * A general utility class for reflection.  ReflectionFoo classes should be
 * used to get Foo and SomeOtherFoo objects via reflection.  That is, Foo
 * hierarchy should not depend on Reflection hierarchy.
 */
public class ReflectionClass {
	private static final String LOG_TAG = ReflectionClass.class.getSimpleName();
	
	private ReflectionClass() {}
	
	//
	// factory method
	//
	public static Class<?> load(String className) {
		
		Class<?> result = null;
		try {
			ClassLoader loader = ReflectionClass.class.getClassLoader();
			result = loader.loadClass(className);
			
		} catch (ClassNotFoundException cnfe) {
			// A missing class is logged and returned as null rather than thrown, so every caller
			// must check the result.
			Log.e(LOG_TAG, className + " could not be found");
			result = null;
		}
		return result;
	}
}
