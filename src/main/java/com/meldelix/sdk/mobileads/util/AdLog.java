/*
 * Wraps android.util.Log so that errors are always written. Debug, warning, verbose and info
 * output appears only after setEnabled(true), and memory reports also need
 * setMemoryLogEnabled(true). Both flags are static fields shared across the process. Messages
 * without a throwable go out under the fixed logcat tag "[ZADE]", with the caller's tag prefixed
 * to the text. Long messages are split into chunks of at most 4000 characters.
 */
package com.meldelix.sdk.mobileads.util;

import android.content.Context;
import android.util.Log;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;

// Apart from errors, logging is dependent on a debug flag. This
// class encapsulates that dependency.
public class AdLog {
    private static boolean sEnabled = false;
    private static boolean sMemoryLogEnabled = false;

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static boolean isEnabled() {
        return sEnabled;
    }

    public static void setMemoryLogEnabled(boolean memoryLogEnabled) {
        sMemoryLogEnabled = memoryLogEnabled;
    }

    public static boolean isMemoryLogEnabled() {
        return sMemoryLogEnabled;
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    /**
     * With a throwable, the caller's tag is used directly as the logcat tag, and the stack trace
     * is appended to the message before chunking.
     */
    public static void e(String tag, String msg, Throwable t) {
        log(Log.ERROR, tag, msg, t);
    }

    public static void d(String tag, String msg) {
        if (sEnabled)
            log(Log.DEBUG, tag, msg);
    }

    public static void w(String tag, String msg) {
        if (sEnabled)
            log(Log.WARN, tag, msg);
    }

    public static void v(String tag, String msg) {
        if (sEnabled)
            log(Log.VERBOSE, tag, msg);
    }

    public static void i(String tag, String msg) {
        if (sEnabled)
            log(Log.INFO, tag, msg);
    }

    /**
     * Byte counts are converted to megabytes and formatted with "#.00", rounding up, e.g. 12.341
     * becomes "12.35" and 0.5 becomes ".50"; percentages are used / total * 100.
     * MemoryUtils.getPSSforProcess throws a RuntimeException when no running process name contains
     * the package name, and this method does not catch it.
     */
    public static void m(final String tag, final String message, final Context context) {
        if (!sEnabled || !sMemoryLogEnabled) {
            return;
        }
        DecimalFormat df = new DecimalFormat("#.00");
        df.setRoundingMode(RoundingMode.CEILING);
        final String packageName = context.getPackageName();
        final float nativeHeapSize = (float) MemoryUtils.getNativeHeapAllocatedSize() / MemoryUtils.MegabyteInBytes;
        final float nativeHeapMaxSize = (float) MemoryUtils.getNativeHeapSize() / MemoryUtils.MegabyteInBytes;
        final float runtimeHeapSize = (float) MemoryUtils.getRuntimeAllocatedHeap() / MemoryUtils.MegabyteInBytes;
        final float runtimeHeapMaxSize = (float) MemoryUtils.getRuntimeTotalHeap() / MemoryUtils.MegabyteInBytes;
        final HashMap<String, Long> pssMap = MemoryUtils.getPSSforProcess(context, packageName);
        final float availableMem = (float) MemoryUtils.getAvailableMemory(context) / MemoryUtils.MegabyteInBytes;
        final float appMem = (float) pssMap.get(MemoryUtils.TOTAL_PSS) / MemoryUtils.MegabyteInBytes;
        final String nativeHeapLog = "Native Heap Allocation: " + df.format(nativeHeapSize) + "MB" + " / " + df.format(nativeHeapMaxSize) + "MB" + " [" + df.format(nativeHeapSize / nativeHeapMaxSize * 100) + "%]";
        final String runtimeHeapLog = "VM Heap Allocation: " + df.format(runtimeHeapSize) + "MB" + " / " + df.format(runtimeHeapMaxSize) + "MB" + " [" + df.format(runtimeHeapSize / runtimeHeapMaxSize * 100) + "%]";
        final String appMemoryLog = "PSS Usage for this Process:" + df.format(appMem) + "MB" + " / " + df.format(availableMem) + "MB" + " [" + df.format(appMem / availableMem * 100) + "%]";
        AdLog.i(tag, "Memory Log for: " + message);
        AdLog.i(tag, nativeHeapLog);
        AdLog.i(tag, runtimeHeapLog);
        AdLog.i(tag, appMemoryLog);
    }

    private static void log(int priority, String tag, String msg, Throwable t) {
        if (t != null)
            msg += "\n" + Log.getStackTraceString(t);
        
        final int MAX_LOG_LENGTH = 4000;
        int msgLength = msg.length();
        Log.println(priority, tag, msg.substring(0, Math.min(MAX_LOG_LENGTH, msgLength)));
        // The remainder goes back through the three-argument log, so each later chunk is prefixed
        // "[ZADE]: ". A 9000-character message prints 4000 characters, then 4000 of the
        // 5008-character rest, then the final 1016.
        if (msgLength > MAX_LOG_LENGTH)
            log(priority, tag, msg.substring(MAX_LOG_LENGTH));
    }

    private static void log(int priority, String tag, String msg) {
        log(priority, "[ZADE]" , tag + ": " + msg, null);
    }

}
