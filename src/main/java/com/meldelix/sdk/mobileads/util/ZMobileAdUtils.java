package com.meldelix.sdk.mobileads.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Android Utility methods.
 */
public class ZMobileAdUtils {
    private static final String LOG_TAG = ZMobileAdUtils.class.getSimpleName();

    /**
     * Closes the given reader or stream. Null is ignored, and an IOException on close is only
     * logged (when AdLog is enabled), never rethrown.
     */
    protected static void close(Closeable reader) {
        if (null != reader) {
            try {
                reader.close();

            } catch (IOException exception) {
                if (AdLog.isEnabled()) {
                    AdLog.e(LOG_TAG, "reader I/O exception occurred when closing: " + exception);
                }
            }
        }
    }

    /**
     * Appends '\n' after every line read, so a non-empty result always ends in a newline and
     * "\r\n" endings come back as "\n". Returns null on a read error. The reader is left open;
     * callers close it.
     */
    protected static String readRawTextFile(BufferedReader reader) {

        try {

            StringBuilder builder = new StringBuilder();

            String line;

            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append('\n');
            }

            return builder.toString();

        } catch (IOException exception) {

            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "could not read raw text file:" + exception);
            }

            return null;
        }
    }

    /**
     * Reads a text file into a {@link String}. Returns null if the input is invalid.
     * @param context
     * @param fileName The name of the text file with extension
     * @return String instance of the file data
     */
    public static String readAssetTextFile(Context context, String fileName) {

        // A null name is rejected before the asset manager is touched.
        if (null == fileName) {
            AdLog.e(LOG_TAG, "fileName specified is null!");
            return null;
        }

        AssetManager assetManager = context.getAssets();
        InputStream inputStream;

        BufferedReader reader = null;

        try {

            inputStream = assetManager.open(fileName);
            // InputStreamReader without a charset decodes with the platform default charset.
            reader = new BufferedReader(new InputStreamReader(inputStream));

        } catch (IOException e) {
            AdLog.e(LOG_TAG, "InputStream is invalid!");
            return null;
        }

        // Opening and reading use separate try blocks. An open failure returns null with nothing
        // to close, while a read failure still closes the reader in finally.
        try {

            return readRawTextFile(reader);

        } finally {
            close(reader);
        }

    }

    /**
     * Reads a raw text file into a String.
     * @param context
     * @param resId raw resource id of the text file
     * @return String instance of the file data
     */
    public static String readRawTextFile(Context context, int resId) {

        // openRawResource throws the unchecked Resources.NotFoundException for an unknown id, and
        // that propagates to the caller.
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(resId)));

        try {

            return readRawTextFile(reader);

        } finally {
            close(reader);
        }
    }

    /**
     * Return the basename of a file name (file name without path).
     * @param fileName
     * @return String instance containing the base name
     */
    public static String basename(String fileName) {

        if (null == fileName) {
            return null;
        }

        // "dir/clip.mp4" becomes "clip.mp4". A name with no separator, or one ending in the
        // separator (e.g. "dir/"), is returned unchanged.
        int index = fileName.lastIndexOf(File.separator);
        if (-1 != index && index != fileName.length() - 1)
            fileName = fileName.substring(index + 1);

        return fileName;
    }

    /**
     * Returns the base url of the passed in url.
     * @param fileUrl String instance with the full URL
     * @return String instance with the base URL
     */
    public static String getBaseUrl(final String fileUrl) {
        // Keeps everything up to and including the last '/': "a/b/c.mp4" gives "a/b/". With no
        // '/', lastIndexOf gives -1 + 1 = 0, so the result is an empty string. A null argument
        // throws.
        return fileUrl.substring(0, fileUrl.lastIndexOf( "/" ) + 1);
    }

    /**
     * Returns the size of the device display in DP units
     *
     * @param widthSize if true then we return the width size else height size
     * @return the size in DP of the device display
     */
    public static int getDeviceSize(Activity activity, boolean widthSize) {
        // Get width from display.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Pixels divided by density, truncated toward zero. For example, 1080 px at density 2.625
        // gives 411 dp.
        return (int)((widthSize ? metrics.widthPixels : metrics.heightPixels) / metrics.density);
    }

    /**
     * @return return the device orientation.
     */
    public static int getDeviceOrientation(Activity activity) {
        // One of the Configuration.ORIENTATION_* values. When it is ORIENTATION_UNDEFINED, both
        // checks below return false.
        return activity.getResources().getConfiguration().orientation;
    }

    /**
     * @return whether the device orientation is portrait.
     */
    public static boolean isDeviceInPortrait(Activity activity) {
        return getDeviceOrientation(activity) == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * @return whether the device orientation is landscape.
     */
    public static boolean isDeviceInLandscape(Activity activity) {
        return getDeviceOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Attempt to grab a field given the fields name within a class.
     * @param className Name of the class to inspect.
     * @param fieldName Name of the field within the class that you are requesting.
     * @return {@link Field} if the field was found.
     * @throws ClassNotFoundException {@link java.lang.ClassNotFoundException}
     * @throws NoSuchFieldException {@link java.lang.NoSuchFieldException}
     */
    public static Field getField(String className, String fieldName) throws ClassNotFoundException, NoSuchFieldException {
        // Class.forName also initializes the class. getDeclaredField finds only fields declared by
        // that class itself, not inherited ones.
        Class<?> targetClass = Class.forName(className);
        return targetClass.getDeclaredField(fieldName);
    }

    /**
     * Attempt to grab a method of a given name from a class.
     * @param className Name of the class to inspect.
     * @param methodName Name of the method within the class that you are requesting.
     * @param parameters The parameters of the method(s).
     * @return {@link Method} if the method was found.
     * @throws NoSuchMethodException {@link java.lang.NoSuchMethodException}
     * @throws ClassNotFoundException {@link java.lang.ClassNotFoundException}
     */
    public static Method getMethod(String className, String methodName, Class<?>... parameters) throws ClassNotFoundException, NoSuchMethodException {
        // getDeclaredMethod finds only methods declared by the class itself, matched on the exact
        // parameter types.
        Class<?> targetClass = Class.forName(className);
        return targetClass.getDeclaredMethod(methodName, parameters);
    }

    /**
     * This method uses Jackson to convert a string of JSON into the corresponding object
     *
     * @param jsonString of type String containing the JSON to be deserialized into an object
     * @param clazz of type Class<T> representing the class
     * @param <T> representing the class
     * @return an object of class type T representing the deserialized input
     * @throws Exception in case there's a Jackson deserialization error
     */
    public static <T> T deserializeFromJson(final String jsonString, final Class<T> clazz) throws Exception {

        // A new ObjectMapper is built per call, so no mapper configuration is shared between
        // calls.
        final ObjectMapper mapper = new ObjectMapper();

        return mapper.readValue(jsonString, clazz);
    }

    /**
     * This method uses Jackson to convert an object to a corresponding String form
     *
     * @param object an object to convert to String form
     * @return a String representing the object passed in
     * @throws Exception Throws and exception in case there's a Jackson serialization error
     */
    public static String serializeToJson(Object object) throws Exception {

        final ObjectMapper mapper = new ObjectMapper();

        return mapper.writeValueAsString(object);
    }
}
