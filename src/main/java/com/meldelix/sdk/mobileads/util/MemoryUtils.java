package com.meldelix.sdk.mobileads.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;

import com.meldelix.sdk.mobileads.MeldelixAdsManager;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static memory helpers built on ActivityManager, Debug and Runtime. Raw getters return bytes.
 * Formatted and map values are in megabytes (bytes / 1048576).
 */
public class MemoryUtils {

    public static final boolean LOGGING_ENABLED = true;
    public static final String TAG = "MEMORY_LOG";
    /**
     * A float, so dividing by it yields fractional megabytes instead of integer division.
     */
    public static final float MegabyteInBytes = 1024F * 1024F;
    /**
     * Debug.MemoryInfo totals are in kilobytes; multiply by this to get bytes.
     */
    public static final int kilobyteInBytes = 1024;
    public static final String TOTAL_PSS = "TOTAL_PSS";
    public static final String TOTAL_PRIVATE_DIRTY = "TOTAL_PRIVATE_DIRTY";
    public static final String TOTAL_SHARED_DIRTY = "TOTAL_SHARED_DIRTY";
    public static final String USED_PSS = "USED_PSS";
    public static final String AVAILABLE_PSS = "AVAILABLE_PSS";
    public static final String IS_WITHIN_MEMORY_THRESHOLD = "IS_WITHIN_MEMORY_THRESHOLD";
    public static final String TOTAL_DEVICE_MEM = "TOTAL_DEVICE_MEM";
    public static final String MESSAGE = "MESSAGE";
    public static final String THRESHOLD_PSS = "THRESHOLD_PSS";

    /**
     * Returns Runtime.maxMemory() in bytes, e.g. 268435456 for a 256 MB limit.
     */
    public static long getMaxRuntimeHeapBeforeError(final Context context) {
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = getActivityManager(context);
        activityManager.getMemoryInfo(memInfo);
        return Runtime.getRuntime().maxMemory();
    }

    public static ActivityManager getActivityManager(final Context context) {
        return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public static ActivityManager.MemoryInfo getMemoryInfo(final Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        return memInfo;
    }

    /**
     * How much heap memory each Activity should, in theory, be kept to.
     */
    public static int getIdealHeapUseSize(final Context context) {
        // getMemoryClass is in megabytes, unlike the byte-valued getters in this class.
        final ActivityManager activityManager = getActivityManager(context);
        return activityManager.getMemoryClass();
    }

    public static long getAvailableMemory(final Context context) {
        final ActivityManager.MemoryInfo memInfo = getMemoryInfo(context);
        return memInfo.availMem;
    }
    
    public static long getTotalMemory(final Context context) {
        final ActivityManager.MemoryInfo memInfo = getMemoryInfo(context);
        return memInfo.totalMem;
    }

    /**
     * Returns memory information, including whether the device is within its memory threshold.
     */
    public static HashMap<String, Object> getWithinMemoryThresholdInfo(final Context context, final String message) {
        // IS_WITHIN_MEMORY_THRESHOLD compares in megabytes: (available RAM - system low-memory
        // threshold) > MeldelixAdsManager.getMemoryThreshold(). For example, 1500 available, 200
        // threshold and a limit of 1000 gives 1300 > 1000, so true.
        HashMap<String, Object> outputMap = new HashMap<String, Object>();
        final long memoryThreshold = MeldelixAdsManager.getMemoryThreshold();
        final String packageName = context.getPackageName();
        DecimalFormat df = new DecimalFormat("#.00");
        df.setRoundingMode(RoundingMode.CEILING);
        // Throws RuntimeException when no process matches, and it is not caught in this method.
        final HashMap<String, Long> pssMap = MemoryUtils.getPSSforProcess(context, packageName);
        float availableMemoryDevice = (float) MemoryUtils.getAvailableMemory(context) / MemoryUtils.MegabyteInBytes;
        float deviceThreshold = (float) getLowMemoryThreshold(context) / MegabyteInBytes;
        float totalMemoryDevice = (float) getTotalMemory(context) / MegabyteInBytes;
        float appMemory = (float) pssMap.get(MemoryUtils.TOTAL_PSS) / MemoryUtils.MegabyteInBytes;
        float nativeMemoryUse = (float) MemoryUtils.getNativeHeapAllocatedSize() / MemoryUtils.MegabyteInBytes;
        float nativeMemorySize = (float) MemoryUtils.getNativeHeapSize() / MemoryUtils.MegabyteInBytes;
        float runtimeMemoryUse = (float) MemoryUtils.getRuntimeAllocatedHeap() / MemoryUtils.MegabyteInBytes;
        float runtimeMemorySize = (float) MemoryUtils.getRuntimeTotalHeap() / MemoryUtils.MegabyteInBytes;
        JSONObject jsonMessages = new JSONObject();
        // The first failing put ends this block, so later keys are absent from MESSAGE. outputMap
        // is still filled below either way.
        try {
            jsonMessages.put("Private Dirty Process PSS (RAM) (MB)", df.format((float) pssMap.get(MemoryUtils.TOTAL_PRIVATE_DIRTY) / MemoryUtils.MegabyteInBytes));
            jsonMessages.put("Total Process PSS (RAM) (MB)", df.format((float) pssMap.get(MemoryUtils.TOTAL_PSS) / MemoryUtils.MegabyteInBytes));
            jsonMessages.put("Device", MemoryUtils.getDeviceModel());
            jsonMessages.put("Low Memory State", MemoryUtils.isLowMemory(context));
            jsonMessages.put("Event", message);
            jsonMessages.put("Percent Used Memory", df.format(appMemory));
            jsonMessages.put("OS", MemoryUtils.getDeviceOS());
            jsonMessages.put("Available Memory (RAM) (MB)", df.format(availableMemoryDevice));
            jsonMessages.put("Native Heap Allocated (MB)", df.format(nativeMemoryUse));
            jsonMessages.put("Shared Dirty Process PSS (RAM) (MB)", df.format((float) pssMap.get(MemoryUtils.TOTAL_SHARED_DIRTY) / MemoryUtils.MegabyteInBytes));
            jsonMessages.put("Runtime Heap Available Size (MB)", df.format(runtimeMemoryUse));
            jsonMessages.put("Native Heap Available Size (MB)", df.format(nativeMemorySize));
            // A raw byte count, not megabytes; 226492416 prints as "226492416.00".
            jsonMessages.put("Low Memory Threshold", df.format(getLowMemoryThreshold(context)));
            jsonMessages.put("Native Heap Usage Percentage (%)", df.format(nativeMemoryUse / nativeMemorySize * 100F));
            jsonMessages.put("Runtime Heap Available Percent (%)", df.format(runtimeMemoryUse / runtimeMemorySize * 100F));
        } catch (JSONException e) {
            AdLog.e(TAG, "JSON exception putting memory usage information in message");
        } catch (NullPointerException e) {
            AdLog.e(TAG, "Nullpointer exception putting memory usage information in message");
        }
        outputMap.put(IS_WITHIN_MEMORY_THRESHOLD, (availableMemoryDevice - deviceThreshold) > memoryThreshold);
        // The long casts truncate: 812.7 MB is stored as 812.
        outputMap.put(USED_PSS, (long) ((float) pssMap.get(MemoryUtils.TOTAL_PSS) / MemoryUtils.MegabyteInBytes));
        outputMap.put(AVAILABLE_PSS, (long) ((float) MemoryUtils.getAvailableMemory(context) / MemoryUtils.MegabyteInBytes));
        outputMap.put(MESSAGE, jsonMessages.toString());
        outputMap.put(THRESHOLD_PSS, (long) deviceThreshold);
        outputMap.put(TOTAL_DEVICE_MEM, (long) totalMemoryDevice);

        return outputMap;
    }

    /**
     * True if the system has declared itself short on memory over all processes.
     * 
     * This is usually only signalled when
     * the current process is "important" for example, while the foreground app
     */
    public static boolean isLowMemory(final Context context) {
        final ActivityManager.MemoryInfo memInfo = getMemoryInfo(context);
        return memInfo.lowMemory;
    }

    /**
     * Returns the low memory threshold for the device in bytes
     */
    public static long getLowMemoryThreshold(final Context context) {
        final ActivityManager.MemoryInfo memInfo = getMemoryInfo(context);
        return memInfo.threshold;
    }

    /**
     * Returns the memory currently allocated in the runtime heap, in bytes.
     */
    public static long getRuntimeAllocatedHeap() {
        // Bytes in use within the currently reserved heap, not within maxMemory(). A 64 MB total
        // with 16 MB free gives 48 MB.
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    public static long getRuntimeTotalHeap() {
        // Heap currently reserved by the runtime, which can grow up to Runtime.maxMemory().
        return Runtime.getRuntime().totalMemory();
    }

    /**
     * Returns the number of bytes allocated in the native heap.
     */
    public static long getNativeHeapAllocatedSize() {
        return Debug.getNativeHeapAllocatedSize();
    }

    /**
     * Returns the total size of the native heap in bytes.
     */
    public static long getNativeHeapSize() {
        return Debug.getNativeHeapSize();
    }

    /**
     * Returns the amount of the current native heap size that is unused.
     */
    public static long getNativeHeapFreeSize() {
        return Debug.getNativeHeapFreeSize();
    }

    /**
     * Get the PSS for the running processes whose name contains the package name. Multi-process applications on android
     * also run processes named [package_name]:*, for example com.test.app:breakpad. The values of the matching process
     * with the highest pid end up in the returned map.
     */
    public static HashMap<String, Long> getPSSforProcess(final Context context, final String packageName) {
        HashMap<String, Long> outputMap = new HashMap<String, Long>();
        Boolean processExists = false;

        final List<ActivityManager.RunningAppProcessInfo> procInfos = getActivityManager(context).getRunningAppProcesses();
        // Sorted by pid, so the overwrites below leave the values of the highest matching pid.
        final Map<Integer, String> pidMap = new TreeMap<Integer, String>();

        // create a pid map for each process
        for (ActivityManager.RunningAppProcessInfo runningAppProcInfo : procInfos) {
            // this is where we check the package name of each process that is running
            if (runningAppProcInfo.processName.contains(packageName)) {
                pidMap.put(runningAppProcInfo.pid, runningAppProcInfo.processName);
                processExists = true;
            }
        }

        if (!processExists) {
            throw new RuntimeException("Could not find Process with name" + packageName);
        }

        // read proportional set size (PSS) and dirty memory for each matching pid
        for (Integer key : pidMap.keySet()) {

            // One pid per getProcessMemoryInfo call.
            int pids[] = new int[1];
            pids[0] = key;
            Debug.MemoryInfo[] memoryInfoArray = getActivityManager(context).getProcessMemoryInfo(pids);

            for (Debug.MemoryInfo pidMemoryInfo : memoryInfoArray) {
                // Kilobytes to bytes: 51200 KB becomes 52428800.
                outputMap.put(MemoryUtils.TOTAL_PRIVATE_DIRTY, ((long) (pidMemoryInfo.getTotalPrivateDirty() * kilobyteInBytes)));
                outputMap.put(MemoryUtils.TOTAL_SHARED_DIRTY, ((long) (pidMemoryInfo.getTotalSharedDirty() * kilobyteInBytes)));
                outputMap.put(MemoryUtils.TOTAL_PSS, ((long) (pidMemoryInfo.getTotalPss() * kilobyteInBytes)));
            }
        }
        return outputMap;
    }

    /**
     * Get the device's model name.
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Get the device's OS version.
     */
    public static String getDeviceOS() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Get the amount of physical RAM on the device
     */
    public static long getDevicePhysicalRAM(final Context context) {
        // Same value as getTotalMemory, total device RAM in bytes.
        final ActivityManager service = MemoryUtils.getActivityManager(context);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        service.getMemoryInfo(info);
        return info.totalMem;
    }
}
