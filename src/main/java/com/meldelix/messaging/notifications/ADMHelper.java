package com.meldelix.messaging.notifications;

import android.os.Build;

/**
 * Amazon Device Messaging is used where it is: its library is present and the device is Amazon's.
 */
public class ADMHelper {

    public static boolean IS_ADM_AVAILABLE = isADMAvailable();

    private static boolean isADMAvailable() {
        try {
            Class.forName("com.amazon.device.messaging.ADM");
        } catch (ClassNotFoundException e) {
            return false;
        }
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
