package com.meldelix.wonkamatch;

// This class provides you with static access to common permission values within
// the uses-permission entries in your AndroidManifest.xml.  For example :
//     <uses-permission android:name="android.permission.INTERNET" />
// Becomes :
//     Manifest.permission.INTERNET

public final class Manifest
{
	public static final class permission
	{
		/**
		 * Each value must match the android:name in the manifest exactly; the package prefix keeps
		 * it app-specific.
		 */
		public static final String C2D_MESSAGE = "com.meldelix.wonkamatch.permission.C2D_MESSAGE";
		public static final String RECEIVE_ADM_MESSAGE = "com.meldelix.wonkamatch.permission.RECEIVE_ADM_MESSAGE";
	}
}
