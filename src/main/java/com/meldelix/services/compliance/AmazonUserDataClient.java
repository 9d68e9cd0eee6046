/*
 * Reads one row of age data from an appstore content provider and returns it as UserData. Testing
 * state is static and shared by every instance. enableTesting switches the authority and makes
 * each query carry a test option, which setTestOption can change only while testing is on.
 * getMyData runs the query as a background task, waits up to ten seconds and cancels the query on
 * timeout.
 */
package com.meldelix.services.compliance;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.util.Log;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AmazonUserDataClient {
    private static final String TAG = "AmazonUserDataClient";
    /**
     * Not final, because enableTesting and disableTesting swap this value for every instance.
     */
    private static String AUTHORITY = "amzn_appstore";
    private static String BASE_PATH = "/getUserAgeData";
    
    private Context context;
    private static boolean testingEnabled = false;
    /**
     * The option survives disableTesting, so re-enabling testing reuses the last option set.
     */
    private static int currentTestOption = 1;
    
    public AmazonUserDataClient(Context context) {
        this.context = context;
    }
    
    /**
     * Enable testing mode - switches from production to test authority with testing parameters
     */
    public static void enableTesting() {
        testingEnabled = true;
        AUTHORITY = "amzn_test_appstore";
        Log.d(TAG, "Amazon testing mode enabled - using test authority");
    }
    
    /**
     * Disable testing mode - switches back to production authority
     */
    public static void disableTesting() {
        testingEnabled = false;
        AUTHORITY = "amzn_appstore";
        Log.d(TAG, "Amazon testing mode disabled - using production authority");
    }
    
    /**
     * Set the test option (1-11) from Unity string with validation
     * @param testOptionStr String representation of test option (1-11)
     */
    public static void setTestOption(String testOptionStr) {
        // Calls made before enableTesting are dropped rather than stored for later.
        if (!testingEnabled) {
            Log.w(TAG, "Cannot set test option - testing mode not enabled");
            return;
        }
        
        try {
            int testOption = Integer.parseInt(testOptionStr);
            // Out-of-range or non-numeric input is logged and leaves the previous option in place;
            // for example, "12" or "abc" keep the current value.
            if (testOption >= 1 && testOption <= 11) {
                currentTestOption = testOption;
                Log.d(TAG, "Amazon test option set to: " + currentTestOption);
            } else {
                Log.w(TAG, "Invalid Amazon test option: " + testOption + " (must be 1-11)");
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "Invalid Amazon test option string: '" + testOptionStr + "'");
        }
    }
    
    /**
     * Set the test option (1-11) if testing is enabled
     * @param testOption Test option number (1-11)
     */
    public static void setTestOption(int testOption) {
        if (!testingEnabled) {
            Log.w(TAG, "Cannot set test option - testing mode not enabled");
            return;
        }
        
        if (testOption >= 1 && testOption <= 11) {
            currentTestOption = testOption;
            Log.d(TAG, "Amazon test option set to: " + currentTestOption);
        } else {
            Log.w(TAG, "Invalid Amazon test option: " + testOption + " (must be 1-11)");
        }
    }

    /**
     * The query uses the context passed here, not the one given to the constructor.
     */
    public UserData getMyData(Context context) throws TimeoutException, InterruptedException, ExecutionException {
        Log.d(TAG, "getMyData called - using test option: " + currentTestOption);
        
        CancellationSignal cancellationSignal = new CancellationSignal();
        
        // supplyAsync without an executor runs the query on the common ForkJoinPool, and the
        // caller only waits on the future.
        CompletableFuture<UserData> task = CompletableFuture.supplyAsync(() -> queryUserDataInternal(context, cancellationSignal));
        
        try {
            // Exceptions from the query, such as the "Query failed" wrapper, reach the caller
            // wrapped in ExecutionException.
            UserData result = task.get(10, TimeUnit.SECONDS); // 10-second timeout
            Log.d(TAG, "getMyData completed successfully - responseStatus: " + result.getResponseStatus() + ", userStatus: " + result.getUserStatus());
            return result;
        } catch (TimeoutException ex) {
            Log.e(TAG, "Timeout in getMyData with test option: " + currentTestOption, ex);
            // Cancelling the signal asks the content resolver to stop the still-running query
            // before the timeout is rethrown.
            cancellationSignal.cancel();
            throw ex;
        }
    }

    private UserData queryUserDataInternal(Context context, CancellationSignal cancellationSignal) {
        // With testing on and option 3, the test authority is used and "?testOption=3" is appended
        // to the path.
        String baseUri = "content://" + AUTHORITY + BASE_PATH;
        
        // Add testing parameters if testing is enabled
        if (testingEnabled) {
            baseUri += "?testOption=" + currentTestOption;
        }
        
        Uri userDataUri = Uri.parse(baseUri);
        
        try (Cursor cursor = context.getContentResolver().query(
                userDataUri, 
                null, 
                null, 
                null,
                null,
                cancellationSignal)) {
            
            // Get column indexes outside the Optional chain
            final int ageLowerIndex = cursor.getColumnIndex("ageLower");
            final int ageUpperIndex = cursor.getColumnIndex("ageUpper");
            
            // Only the first row is read, and an empty cursor leads to the "No user data
            // available" exception. Null age columns become null Integers rather than 0.
            return Optional.ofNullable(cursor)
                .filter(c -> c.moveToFirst())
                .map(c -> {
                    return new UserData(
                        c.getString(c.getColumnIndex("responseStatus")),
                        c.getString(c.getColumnIndex("userStatus")),
                        !c.isNull(ageLowerIndex) ? c.getInt(ageLowerIndex) : null,
                        !c.isNull(ageUpperIndex) ? c.getInt(ageUpperIndex) : null,
                        c.getString(c.getColumnIndex("userId")),
                        c.getString(c.getColumnIndex("mostRecentApprovalDate"))
                    );
                })
                .orElseThrow(() -> new RuntimeException("No user data available"));
        } catch (Exception e) {
            // Every failure, including the empty-cursor case, is rethrown as an unchecked "Query
            // failed" exception carrying the cause. The try-with-resources closes the cursor
            // before this catch runs.
            throw new RuntimeException("Query failed", e);
        }
    }
}
