/*
 * Static helpers callable from Unity: checking whether a class can be loaded, detecting the store
 * build type, and reading or setting the calling thread's priority.
 */
package com.meldelix.MeldelixUnityActivity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

/**
 * Static utility methods.
 */
public class MeldelixUnityUtils {

    private static final String AMAZON = "amazon";

    /**
     * Passing false skips static initialization, so the check has no side effects. The lookup uses
     * obj's class loader, and errors other than ClassNotFoundException propagate.
     */
    public static boolean isClass(Object obj, String className) {
        try {
            Class.forName(className, false, obj.getClass().getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * The PaymentStoreBuildType string resource wins when present and is compared ignoring case;
     * only without it does the exact, case-sensitive manufacturer check decide.
     */
    public static boolean isAmazonBuild(Context context) {
        Resources res = context.getResources();

        int resId = res.getIdentifier("PaymentStoreBuildType", "string", context.getPackageName());
        if (resId != 0) {
            String android_store_type = res.getString(resId);
            return android_store_type.equalsIgnoreCase(AMAZON);
        }
        
        return android.os.Build.MANUFACTURER.equals("Amazon");
    }
    
    /**
     * Returns 0 on failure, a value outside Java's valid priority range of 1 to 10.
     */
    public static int getThreadPriority() {
        try {
            return Thread.currentThread().getPriority();
        } catch (Exception e) {
            Log.e("MeldelixUnityActivityException", e.getMessage());
        }
        return 0;
    }

    /**
     * Out-of-range values or a denied change throw inside setPriority; the exception is logged and
     * the priority stays unchanged.
     */
    public static void setThreadPriority( int value ) {
        try {
            Thread.currentThread().setPriority(value);
        } catch (Exception e) {
            Log.e("MeldelixUnityActivityException", e.getMessage());
        }
    }
}
