/*
 * Bridges Unity scripts to the native ad SDK: static calls from C# create, place, show, hide and
 * destroy banner, DAP, interstitial, prestitial, rewarded and custom content ads. View work goes
 * to the UI thread through runTask, which either blocks the caller or just posts the work,
 * depending on the ads manager's blocking-UI setting. Results flow back through delegates bound to
 * one fixed Unity object name, and messages reach Unity from a small thread pool. start must run
 * first, because it builds the shared helper activity that most tasks are posted to. Reward
 * credits are kept by impression id between saveCredit, validateCredit and notifyCreditProcessed,
 * and custom content items are kept by line item id between their add, track and destroy calls.
 */
package com.meldelix.sdk.mobileads.unity;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.meldelix.sdk.mobileads.AdImpressionDetails;
import com.meldelix.sdk.mobileads.AdTargetingValue;
import com.meldelix.sdk.mobileads.AdsNetworkInfo;
import com.meldelix.sdk.mobileads.BannerView;
import com.meldelix.sdk.mobileads.BaseBannerView;
import com.meldelix.sdk.mobileads.BrandedHudIcon;
import com.meldelix.sdk.mobileads.DAPView;
import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.LoadedAdDetails;
import com.meldelix.sdk.mobileads.PrestitialAd;
import com.meldelix.sdk.mobileads.RewardedAd;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.MeldelixMediationSettingsManager;
import com.meldelix.sdk.mobileads.MeldelixPrivacyPolicy;
import com.meldelix.sdk.mobileads.adengine.AdEngineMethodCall;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.auth.AnonymousAuthorizationProvider;
import com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.ConsentManagementContext;
import com.meldelix.sdk.mobileads.config.UserContext;
import com.meldelix.sdk.mobileads.config.ZadeContext;
import com.meldelix.sdk.mobileads.customcontent.CustomContent;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;
import com.meldelix.sdk.mobileads.util.ZadeAppLoadId;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityHelper extends UnityPlayerActivity implements UnityNativeInterface {

    private static final String TAG = "UnityHelper";

    /**
     * Environment names for setEnvironment; only the staging value changes anything, and every
     * other string, production included, selects the default plugin name.
     */
    private static final String PRODUCTION = "production";
    private static final String STAGING = "staging";
    private static final MediatorType DEFAULT_MEDIATOR_TYPE = MediatorType.GAM;

    /**
     * Separators that getAdsNetworkInfo uses to flatten the network map into one string.
     */
    private static final String SEMICOLON = ";";
    private static final String COLON = ":";
    private static final String BLANK = "";

    /**
     * Name of the Unity object that every delegate, track callback and validation message targets;
     * UnitySendMessage finds its receiver by this name, so the Unity scene needs an object called
     * exactly this.
     */
    private static final String MeldelixMobileAdsObject = "MeldelixMobileAdsObject";
    /**
     * Upper bound in milliseconds on how long a caller blocks for banner creation, hide and
     * destroy; DAP calls reuse the same 300 ms.
     */
    private static final long BANNER_WAIT_TIMEOUT = 300L;
    private static final long DAP_WAIT_TIMEOUT = BANNER_WAIT_TIMEOUT;
    /**
     * Zero means the wait in waitForRunOnUiThread has no limit and uses the plain get().
     */
    private  static final long DO_NOT_TIMEOUT = 0L;
    /**
     * Set inside start's UI task and used by most later methods as the activity whose
     * runOnUiThread receives their work; it stays null until that task has run.
     */
    private static UnityHelper sSharedHelper = null;

    /**
     * Credits by impression id: saveCredit fills it, validateCredit reads it, and
     * notifyCreditProcessed removes an entry; a concurrent map lets these calls come from
     * different threads without extra locking.
     */
    private static Map<String, IncentivizedCredit> sCreditMap = new ConcurrentHashMap<>();

    // Background pool (max 5 threads) used to send messages to Unity
    private static ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);

    /**
     * Custom content items by line item id: addToCustomContentHashMapAndReturnMessage fills it,
     * the track methods read it on the UI thread, and destroyCustomContent removes entries.
     */
    public static Hashtable<Long, CustomContent> sCustomContentLineItemMap = new Hashtable<>();
    /**
     * Created lazily and changed only inside UI-thread tasks; an entry keeps its delegate strongly
     * referenced until destroyCustomContentLoader removes it.
     */
    public static ArrayList<CustomContentDelegate> customContentDelegateArrayList = null;

    /**
     * Created in start and handed both to the ads manager and to startStandInAdLoad; null until
     * start's task has run.
     */
    public static UnityAdsDelegate adsDelegate = null;

    /**
     * A helper method to run a <T> on the UI thread and wait for result.
     * A timeout of DO_NOT_TIMEOUT waits without limit; null is returned on timeout or error.
     */
    public static <T> T waitForRunOnUiThread(Activity activity, Callable<T> callable, long timeoutMs) {
        T output = null;
        // Wrapping the callable in a FutureTask lets it be posted as a plain Runnable while the
        // caller keeps a handle for the result.
        FutureTask<T> task = new FutureTask<T>(callable);
        activity.runOnUiThread(task);
        try {
            if (timeoutMs == DO_NOT_TIMEOUT) {
                // Blocks the calling thread until the UI thread has run the task, however long
                // that takes.
                output = task.get();
            } else {
                // When the wait runs out the task is not cancelled, so it may still run later on
                // the UI thread even though the caller has already received null.
                output = task.get(timeoutMs, TimeUnit.MILLISECONDS);
            }
        } catch (TimeoutException timeoutException) {
            Log.e(TAG, "Timeout while waiting for future task.", timeoutException);
        } catch (Exception ex) {
            // Anything the callable throws arrives here wrapped in an ExecutionException and is
            // only logged, so callers cannot tell a failure from a null result.
            Log.e(TAG, "There was an error waiting for future result.", ex);
        }
        return output;
    }

    /**
     * Adapter for a Runnable: the result is always null, so the call is useful only to block until
     * the runnable has run or the timeout has passed.
     */
    public static <T> T waitForRunOnUiThread(Activity activity, final Runnable runnable, long timeoutMs) {
        return waitForRunOnUiThread(activity, new Callable<T>() {
            @Override
            public T call() {
                runnable.run();
                return null;
            }
        }, timeoutMs);
    }

    /**
     * Overload with no time limit; the caller waits until the callable has returned.
     */
    public static <T> T waitForRunOnUiThread(Activity activity, final Callable<T> callable) {
        return waitForRunOnUiThread(activity, callable, DO_NOT_TIMEOUT);
    }

    /**
     * Posts the runnable and returns at once without waiting for it.
     */
    public static void runOnUiThread(Activity activity ,Runnable runnable) {
        activity.runOnUiThread(runnable);
    }

    /**
     * The helper is returned as an Activity because callers use it only as the target of
     * runOnUiThread.
     */
    public static Activity getSharedHelper() {
        return sSharedHelper;
    }

    /**
     * Does nothing at all unless context, authProvider and appId are non-null. The work runs on
     * the given context's UI thread, since the shared helper does not exist yet. Inside the task,
     * the helper and the Unity delegates are created before the manager starts, so later calls
     * that depend on them find them in place.
     */
    public static void start(final Activity context,
                             final ZadeContext zadeContext,
                             final AnonymousAuthorizationProvider authProvider,
                             final String appId,
                             final int clientId,
                             final ClientConfigOptions options,
                             final String unityVersion,
                             final String appVersion) {
        if ((context != null)
                && (authProvider != null)
                && (appId != null)) {
            runTask(context, new Runnable() {
                @Override
                public void run() {
                    sSharedHelper = new UnityHelper();
                    MeldelixAdsManager.setTrackCallback(new UnityAdsTrackDelegate(MeldelixMobileAdsObject));
                    adsDelegate = new UnityAdsDelegate(MeldelixMobileAdsObject);

                    // Development mode can only switch logging on; it never switches it off, so an
                    // earlier enableLog(true) stays in force.
                    if (options.isDevelopmentModeEnabled()) {
                        AdLog.setEnabled(true);
                    }

                    MeldelixAdsManager.start(context,
                            zadeContext,
                            authProvider,
                            appId,
                            clientId,
                            adsDelegate,
                            options,
                            unityVersion,
                            appVersion);

                }

            });
        }
    }

    /**
     * The context is only null-checked and handed to the manager; the task itself runs on the
     * shared helper, so start must have run first.
     */
    public static void startStandInAdLoad(final Activity context) {
        if (context == null) return;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                MeldelixAdsManager.startStandInAdLoad(context, adsDelegate);
            }
        };

        runTask(sSharedHelper, task);
    }

    /**
     * Forwards the lifecycle event on the UI thread; in non-blocking mode this returns before the
     * manager has actually paused.
     */
    public static void pause(final Context context) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                MeldelixAdsManager.pause(context);
            }
        };
        runTask(sSharedHelper, task);
    }

    /**
     * Same path as pause: the resume is posted to the shared helper's UI thread and, unless the
     * manager uses blocking mode, happens after this returns.
     */
    public static void resume(final Context context) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                MeldelixAdsManager.resume(context);
            }
        };
        runTask(sSharedHelper, task);
    }

    public static boolean isStarted() {
        return MeldelixAdsManager.wasStarted();
    }

    public static boolean isPaused() {
        return MeldelixAdsManager.isPaused();
    }

    public static void setEnvironment(String env) {
        // env must not be null, because switching on a null String throws NullPointerException
        // before any case is checked.
        switch (env) {
            case STAGING:
                AdEngineMethodCall.setPluginName("adEngine-staging");
                break;
            case PRODUCTION: // fall through to default
            default:
                AdEngineMethodCall.setPluginName("adEngine");
                break;
        }
    }

    public static void setDefaultMediator(String mediatorName) {
        // An unrecognized name yields null, and the current default mediator is then left
        // unchanged.
        MediatorType mediatorType = MediatorType.findByStringValue(mediatorName);
        if (mediatorType != null) {
            MeldelixAdsManager.setDefaultMediator(mediatorType);
        }
    }

    public static String version() {
        return MeldelixAdsManager.version();
    }

    public static String getLastBannerImpressionDetails(Context context) {
        AdImpressionDetails details = MeldelixAdsManager.getLastBannerImpressionDetails(context);
        // Unity gets an empty string rather than null when no impression has been recorded.
        return details == null ? "" : details.toString();
    }

    public static String getLastFullScreenImpressionDetails(Context context) {
        AdImpressionDetails details = MeldelixAdsManager.getLastFullScreenImpressionDetails(context);
        return details == null ? "" : details.toString();
    }

    public static int getNativeScreenWidth(Context context) {
        // Measures the activity's content view in pixels; before the first layout pass this is 0,
        // and the context must be an Activity or the cast fails.
        return ((Activity) context).findViewById(android.R.id.content).getWidth();
    }

    public static int getNativeScreenHeight(Context context) {
        return ((Activity) context).findViewById(android.R.id.content).getHeight();
    }

    public static String getPrivacyPolicy() {
        // Builds a four-key JSON object, for example
        // {"gdprConsent":true,"ccpaConsent":false,"isSubjectToGDPR":true,"timestamp":...}; if a
        // put fails, the keys added so far are still returned.
        JSONObject jsonObject = new JSONObject();
        MeldelixPrivacyPolicy meldelixPrivacyPolicy = MeldelixAdsManager.getPrivacyPolicy();

        try {
            jsonObject.put("gdprConsent", meldelixPrivacyPolicy.isPlayerGDPRConsent());
            jsonObject.put("ccpaConsent", meldelixPrivacyPolicy.isPlayerCCPAConsent());
            jsonObject.put("isSubjectToGDPR", meldelixPrivacyPolicy.isSubjectToGDPR());
            jsonObject.put("timestamp", meldelixPrivacyPolicy.getGDPRTimestamp());

        } catch (JSONException e) {
            Log.w(TAG, "Failure creating JSON for PrivacyConsent", e);
        }

        return jsonObject.toString();
    }

    public static String getAdsNetworkInfo() {
        // Each key is added only when its value is non-null, so Unity must treat every key as
        // optional except AqEnabled, which is added whenever the outer block gets that far.
        JSONObject jsonObject = new JSONObject();
        AdsNetworkInfo adsNetworkInfo = MeldelixAdsManager.getAdsNetworkInfo();
        try {
            if (adsNetworkInfo != null) {
                String mediator = adsNetworkInfo.getMediator();
                if (mediator != null) {
                    jsonObject.put("Mediator", mediator);
                }

                String InitializationDuration = adsNetworkInfo.getInitializationDuration();
                if (InitializationDuration != null) {
                    jsonObject.put("InitializationDuration", InitializationDuration);
                }

                // Turn Map<String, String> networkConfig into a string joined by COLON and SEMICOLON
                @SuppressWarnings("JavaDoc")
                Map<String, String> networkConfig = adsNetworkInfo.getNetworks();
                if (networkConfig != null) {
                    StringBuilder netConfStringBuilder = new StringBuilder();
                    // A map {A=1, B=2} becomes "A:1;B:2;" with a trailing semicolon, and the pairs
                    // appear in the map's own iteration order.
                    for (Map.Entry<String, String> entry : networkConfig.entrySet()) {
                        netConfStringBuilder.append(entry.getKey()).append(COLON).append(entry.getValue()).append(SEMICOLON);
                    }
                    jsonObject.put("Networks", netConfStringBuilder.toString());
                }
            }
            String eosAssignments = MeldelixAdsManager.getEOSAssignments();
            if (eosAssignments != null) {
                jsonObject.put("EosAssignments", eosAssignments);
            }
            jsonObject.put("AqEnabled", MeldelixAdsManager.getAdQualityEnabled());
        } catch (JSONException e) {
            Log.w(TAG, "Failure creating JSON for AdsNetworkInfo", e);
        }
        return jsonObject.toString();
    }

    public static boolean showMediationDebugger() {
        return MeldelixAdsManager.showMediationDebugger();
    }

    public static void setConsentManagementConfigAttributes(String cmpVendor,
                                                            boolean cmpEnable,
                                                            boolean cmpShouldReprompt) {
        // The vendor is stored lowercased, so "Vendor" and "VENDOR" end up as the same value; a
        // null vendor throws here.
        ConsentManagementContext.cmpVendor = cmpVendor.toLowerCase();
        ConsentManagementContext.cmpEnable = cmpEnable;
        ConsentManagementContext.cmpShouldReprompt = cmpShouldReprompt;
    }

    public static void setShouldCollectConsent(boolean shouldCollectConsent) {
        ConsentManagementContext.cmpShouldCollectConsent= shouldCollectConsent;
    }
    //////////////Banner//////////////////////

    public static BannerView createBannerView(Context context,
                                              String slotName,
                                              int xDps,
                                              int yDps,
                                              int maxWidthDps,
                                              int maxHeightDps) {
        //pass in MeldelixMobileAdsObject as the object we call back to
        final Callable<BannerView> callable = new Callable<BannerView>() {
            @Override
            public BannerView call() {
                // Runs on the UI thread: the view is created, its position is recorded, its
                // delegate is bound to the Unity object, and it starts invisible so nothing shows
                // until showBannerAd.
                @SuppressWarnings("UnnecessaryLocalVariable") final BannerView bannerView =
                        MeldelixAdsManager.createBannerView((Activity) context, slotName, maxWidthDps, maxHeightDps);
                bannerView.setPosition(xDps, yDps);
                bannerView.setDelegate(new UnityBannerAdDelegate(bannerView, MeldelixMobileAdsObject));
                bannerView.setVisibility(View.INVISIBLE);
                return bannerView;
            }
        };

        // The caller blocks for at most 300 ms; if creation takes longer, Unity receives null
        // while the UI task may still finish later.
        return waitForRunOnUiThread(UnityHelper.getSharedHelper(), callable, BANNER_WAIT_TIMEOUT);
    }

    /**
     * Update the the BannerView's Parent so it's consistent with the BannerView's size and positioning
     * @param context Activity Context from Unity
     * @param bannerView BannerView of the BannerAd
     * @param xDps X position (in DPS)
     * @param yDps Y position (in DPS)
     * @param adWidthDps Width of the Banner Ad (in DPS)
     * @param adHeightDps Height of the Banner Ad (in DPS)
     */
    private static void updateBannerParentLayoutToBannerSizeAndPosition(Context context, BannerView bannerView, int xDps, int yDps, int adWidthDps, int adHeightDps) {
        RelativeLayout bannerParent = getBannerParent(bannerView);
        // Converts dp to whole pixels by truncation: 50 dp at density 2.625 gives 131.25, which
        // becomes 131; 320 dp at density 2.0 gives 640.
        int adWidthPixels = convertDpToPixels(context, adWidthDps);
        int adHeightPixels = convertDpToPixels(context, adHeightDps);
        //Create the layout only if it doesn't exist , otherwise just set the Frame
        if (bannerParent != null) {
            //Set the bounds of the Frame
            setFrameInternal(bannerView, xDps, yDps, adWidthPixels, adHeightPixels);
        } else {
            bannerParent = setupView(context, bannerView, xDps, yDps, adWidthPixels, adHeightPixels);
        }
        //The parent layout is left INVISIBLE here; callers make it visible when the banner is shown
        bannerParent.setVisibility(View.INVISIBLE);
    }

    /**
     * Get the banner parent, if the banner is attached to one
     * @param bannerView BannerView for the Banner Ad
     * @return bannerParent RelativeLayout, or null
     */
    private static RelativeLayout getBannerParent(BaseBannerView bannerView) {
        RelativeLayout bannerParent = null;
        ViewParent parent = bannerView.getParent();
        // Only a RelativeLayout counts as the wrapper; a banner under any other kind of parent is
        // reported as having none.
        if (parent != null && parent instanceof RelativeLayout) {
            bannerParent = (RelativeLayout) parent;
        }
        return bannerParent;
    }

    /**
     * The x and y values go into the margins exactly as passed, while width and height are taken
     * to be pixels already; FrameLayout params are used because the wrapper sits in the activity's
     * content frame.
     */
    private static void setFrameInternal(BaseBannerView bannerView, int xDps, int yDps, int adWidthPixels, int adHeightPixels) {
        RelativeLayout bannerParent = getBannerParent(bannerView);
        // Has no effect when the view has no wrapper; setupView is what creates one.
        if (bannerParent != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(adWidthPixels, adHeightPixels);
            params.setMargins(xDps, yDps, 0, 0);
            bannerParent.setLayoutParams(params);
        }
    }

    private static RelativeLayout setupView(Context context, BaseBannerView bannerView, int xDps, int yDps, int adWidthPixels, int adHeightPixels) {
            // When a wrapper already exists it is emptied and detached first, because adding a
            // view that still has a parent throws IllegalStateException.
            RelativeLayout bannerParent = getBannerParent(bannerView);
            if (bannerParent == null) {
                bannerParent = new RelativeLayout(context);
            } else {
                bannerParent.removeAllViews();
                ViewParent viewAncestor = bannerParent.getParent();
                if (viewAncestor instanceof ViewGroup) {
                    ((ViewGroup) viewAncestor).removeView(bannerParent);
                }
            }

            bannerParent.addView(bannerView);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(adWidthPixels, adHeightPixels);
            params.setMargins(xDps, yDps, 0, 0);
            ((Activity) context).addContentView(bannerParent, params);
            // The wrapper copies the banner's current visibility, so a banner created invisible
            // gets an invisible wrapper.
            bannerParent.setVisibility(bannerView.getVisibility());
            return bannerParent;
    }

    public static void setBannerAdPosition(final Context context,
                                           final BannerView bannerView,
                                           final int x, final int y,
                                           final int maxWidth,
                                           final int maxHeight) {
        // A null banner is ignored.
        if (bannerView == null) return;

        runTask(sSharedHelper, new Runnable() {
            @Override
            public void run() {
                AdLog.d(TAG, "setBannerAdPosition");
                // The position and max size are stored on the banner, which lets showBannerAd
                // later re-apply them without arguments.
                bannerView.setPosition(x, y);
                bannerView.setMaxAdSize(maxWidth, maxHeight);
                // This also leaves the wrapper INVISIBLE, so moving a banner that is showing hides
                // it until showBannerAd runs again.
                updateBannerParentLayoutToBannerSizeAndPosition(context, bannerView, x, y ,maxWidth, maxHeight);
            }
        });
    }

    public static void showBannerAd(final Context context, final BannerView bannerView) {
     if (bannerView == null) return;

     Runnable task = new Runnable() {
         @Override
         public void run() {
             AdLog.d(TAG, "showBannerAd");
             // Re-applies the stored position and size first; that step leaves the wrapper
             // invisible, so the visibility is switched on only afterwards.
             updateBannerParentLayoutToBannerSizeAndPosition(context, bannerView, bannerView.getXPos(),bannerView.getYPos(),bannerView.getMaxWidth(),bannerView.getMaxHeight());
             RelativeLayout bannerParent = getBannerParent(bannerView);
             if (bannerParent != null) {
                 bannerParent.setVisibility(View.VISIBLE);
             }
             bannerView.setVisibility(View.VISIBLE);
             // The view is told it is shown only after both the wrapper and the banner are
             // visible.
             bannerView.onViewShown();
         }
     };

        runTask(sSharedHelper, task);
    }

    public static String convertAdWidthAndHeightInDpToPixels (Context context, int widthInDp, int heightInDp) throws JSONException {
        // Returns pixel sizes as JSON; for example, 320 by 50 dp at density 2.0 gives
        // {"Width":640,"Height":100}.
        JSONObject jobject = new JSONObject();
        jobject.put("Width", convertDpToPixels(context, widthInDp));
        jobject.put("Height", convertDpToPixels(context, heightInDp));
        return jobject.toString();
    }

    private static int convertDpToPixels(Context context, int adSize) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adSize,
                context.getResources().getDisplayMetrics());
    }

    public static void hide(final BannerView bannerView) {
        if (bannerView == null) return;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                AdLog.d(TAG, "hide Banner Ad");
                // Only the wrapper is set to GONE, which also removes it from layout; the banner's
                // own visibility is left alone, and showBannerAd makes the wrapper visible again.
                bannerView.onViewHidden();
                RelativeLayout bannerParent = getBannerParent(bannerView);
                if (bannerParent != null) {
                    bannerParent.setVisibility(View.GONE);
                }
            }
        };
        // In blocking mode the caller waits at most 300 ms; in non-blocking mode the timeout is
        // ignored.
        runTask(sSharedHelper, task, BANNER_WAIT_TIMEOUT);
    }

    public static void destroyBannerAd(final BannerView bannerView) {
        if (bannerView == null) return;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                AdLog.d(TAG, "destroy Banner Ad");
                // The banner is destroyed first; afterwards its wrapper is emptied and taken out
                // of the view tree, which also leaves the banner without a parent.
                bannerView.destroy();

                RelativeLayout bannerParent = getBannerParent(bannerView);
                if (bannerParent != null) {
                    bannerParent.removeAllViews();
                    ViewParent viewAncestor = bannerParent.getParent();
                    if (viewAncestor instanceof ViewGroup) {
                        ((ViewGroup) viewAncestor).removeView(bannerParent);
                    }
                }
            }
        };

        runTask(sSharedHelper, task, BANNER_WAIT_TIMEOUT);
    }

    //////////////DAP//////////////////////
    public static DAPView createDAPView(Context context,
                                        String useCase,
                                        int width,
                                        int height) {
        // Like banner creation, but no position is stored; the DAP view starts invisible and is
        // placed only when its icon is shown.
        final Callable<DAPView> callable = new Callable<DAPView>() {
            @Override
            public DAPView call() {
                @SuppressWarnings("UnnecessaryLocalVariable") final DAPView dapView =
                        MeldelixAdsManager.createDAPView((Activity) context, useCase, width, height);
                dapView.setDelegate(new UnityDAPDelegate(dapView, MeldelixMobileAdsObject));
                dapView.setVisibility(View.INVISIBLE);
                return dapView;
            }
        };

        // Blocks for at most 300 ms and returns null to Unity if the UI thread has not finished by
        // then.
        return waitForRunOnUiThread(sSharedHelper, callable, DAP_WAIT_TIMEOUT);
    }

    /**
     * Runs on the caller's thread, not on the UI thread.
     */
    public static void precacheDAP(DAPView dapView) {
        if (dapView != null) {
            dapView.precache();
        }
    }

    public static void showDAPIcon(final Context context,
                                   final DAPView dapView,
                                   final String surface,
                                   final int x, final int y,
                                   final int width,
                                   final int height) {
        if (dapView == null) return;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                AdLog.d(TAG, "showDAPIcon");
                // Unlike banners, width and height are passed on as pixels without any dp
                // conversion, and x and y go straight into the margins.
                RelativeLayout bannerParent = getBannerParent(dapView);
                if (bannerParent != null) {
                    setFrameInternal(dapView, x ,y, width, height);
                } else {
                    bannerParent = setupView(context, dapView, x, y, width, height);
                }
                // The wrapper and the view are made visible before showDAPIcon is called with the
                // surface name.
                bannerParent.setVisibility(View.VISIBLE);
                dapView.setVisibility(View.VISIBLE);
                dapView.showDAPIcon(surface);
            }
        };
        runTask(sSharedHelper, task);
    }

    public static void hideDAPIcon(final DAPView dapView) {
        if (dapView == null) return;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                AdLog.d(TAG, "hideDAPIcon");
                // Same as hiding a banner: the view is told it is hidden, and its wrapper is set
                // to GONE.
                dapView.onViewHidden();
                RelativeLayout bannerParent = getBannerParent(dapView);
                if (bannerParent != null) {
                    bannerParent.setVisibility(View.GONE);
                }
            }
        };
        runTask(sSharedHelper, task, DAP_WAIT_TIMEOUT);
    }


    public static void destroyDAP(final DAPView dapView) {
        if (dapView == null) return;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                AdLog.d(TAG, "destroy DAP");
                // The view is destroyed before its wrapper is emptied and removed from the
                // activity's content.
                dapView.destroy();

                RelativeLayout bannerParent = getBannerParent(dapView);
                if (bannerParent != null) {
                    bannerParent.removeAllViews();
                    ViewParent viewAncestor = bannerParent.getParent();
                    if (viewAncestor instanceof ViewGroup) {
                        ((ViewGroup) viewAncestor).removeView(bannerParent);
                    }
                }
            }
        };

        runTask(sSharedHelper, task, DAP_WAIT_TIMEOUT);
    }

    public static InterstitialAd createInterstitialAd(Context context, String useCase) {
        // A null use case returns null without contacting the manager; creation and delegate
        // binding happen on the caller's thread.
        if (useCase != null) {
            InterstitialAd interstitialAd = MeldelixAdsManager.createInterstitialAd((Activity) context, useCase);
            interstitialAd.addDelegate(new UnityInterstitialAdDelegate(interstitialAd, MeldelixMobileAdsObject));
            return interstitialAd;
        } else {
            return null;
        }
    }

    public static void precacheInterstitialAd(InterstitialAd interstitialAd) {
        if (interstitialAd != null) {
            interstitialAd.precache();
        }
    }

    public static boolean isInterstitialAdAvailable(InterstitialAd interstitialAd) {
        // A null ad counts as not available.
        return interstitialAd != null && interstitialAd.isAvailable();
    }

    public static void showInterstitialAd(final InterstitialAd interstitialAd, final String surfaceName) {
        if (interstitialAd == null) return;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The show call is posted to the shared helper's UI thread, so start must have run
                // before this.
                interstitialAd.show(surfaceName);
            }
        };
        runTask(sSharedHelper, task);
    }

    public static void destroyInterstitialAd(final InterstitialAd interstitialAd) {
        if (interstitialAd == null) return;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                interstitialAd.destroy();
            }
        };
        runTask(sSharedHelper, task);
    }

    public static String getOfferImageURL(InterstitialAd interstitialAd) {
        // Returns null for a null ad, just as the other getters below do.
        return interstitialAd != null ? interstitialAd.offerImageUrl() : null;
    }

    public static String getBrandedHudIcon(InterstitialAd interstitialAd) {
        // Returns the icon's toString form, or null when either the ad or its icon is null.
        return interstitialAd != null ? getBrandedHudIconJsonString(interstitialAd.getBrandedHudIcon()) : null;
    }

    public static String getAdCreativeType(InterstitialAd interstitialAd) {
        return interstitialAd != null ? interstitialAd.getAdCreativeType() : null;
    }

    public static PrestitialAd createPrestitialAd(Context context, String useCase) {
        // Same null rule as the interstitial: no use case means no ad, and the delegate is set on
        // the caller's thread.
        if (useCase != null) {
            PrestitialAd prestitialAd = MeldelixAdsManager.createPrestitialAd((Activity) context, useCase);
            prestitialAd.setDelegate(new UnityPrestitialAdDelegate(prestitialAd, MeldelixMobileAdsObject));
            return prestitialAd;
        } else {
            return null;
        }
    }

    public static void precachePrestitialAd(PrestitialAd prestitialAd) {
        if (prestitialAd != null) {
            prestitialAd.precache();
        }
    }

    public static boolean isPrestitialAdAvailable(PrestitialAd prestitialAd) {
        return prestitialAd != null && prestitialAd.isAvailable();
    }

    public static void showIfAvailable(final PrestitialAd prestitialAd) {
        if (prestitialAd == null) return;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Showing only happens when the ad reports content available; the decision is made
                // inside the ad on the UI thread.
                prestitialAd.showIfAvailable();
            }
        };

        runTask(sSharedHelper, task);
    }

    public static void destroyPrestitialAd(PrestitialAd prestitialAd) {
        // Unlike the other destroy methods, this runs directly on the caller's thread.
        if (prestitialAd != null) {
            prestitialAd.destroy();
        }
    }

    public static RewardedAd createRewardedAd(Context context, String useCase) {
        // A null use case returns null; otherwise the Unity delegate is added before the ad goes
        // back to Unity.
        if (useCase != null) {
            RewardedAd ad = MeldelixAdsManager.createRewardedAd((Activity) context, useCase);
            ad.addDelegate(new UnityRewardedAdDelegate(ad, MeldelixMobileAdsObject));
            return ad;
        } else {
            return null;
        }
    }

    public static void precacheRewardedAd(RewardedAd rewardedAd) {
        if (rewardedAd != null) {
            rewardedAd.precache();
        }
    }

    public static boolean isRewardedAdAvailable(RewardedAd rewardedAd) {
        return rewardedAd != null && rewardedAd.isAvailable();
    }

    public static void showRewardedAd(final RewardedAd rewardedAd, final Activity activity, final String surfaceName) {
        if (rewardedAd == null) return;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The activity is passed through explicitly rather than taken from the shared
                // helper.
                rewardedAd.show(activity, surfaceName);
            }
        };
        runTask(sSharedHelper, task);
    }

    public static void destroyRewardedAd(final RewardedAd rewardedAd) {
        if (rewardedAd == null) return;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                rewardedAd.destroy();
            }
        };
        runTask(sSharedHelper, task);
    }

    public static String getOfferImageURL(RewardedAd rewardedAd){
        return rewardedAd != null ? rewardedAd.offerImageUrl() : null;
    }

    public static String getBrandedHudIcon(RewardedAd rewardedAd) {
        return rewardedAd != null ? getBrandedHudIconJsonString(rewardedAd.getBrandedHudIcon()) : null;
    }

    public static String getBrandedHudIconJsonString(BrandedHudIcon branedHudIcon) {
        return branedHudIcon != null ? branedHudIcon.toString() : null;
    }

    public static void didSurface(RewardedAd rewardedAd) {
        // Overloads without a variant name pass null as the surface variant name.
        didSurface(rewardedAd, null);
    }

    public static void didSurface(RewardedAd rewardedAd, String surfaceVariantName) {
        if (rewardedAd != null) {
            rewardedAd.didSurface(surfaceVariantName);
        }
    }

    public static void didSurfaceClick(RewardedAd rewardedAd) {
        didSurfaceClick(rewardedAd, null);
    }

    public static void didSurfaceClick(RewardedAd rewardedAd, String surfaceVariantName) {
        if (rewardedAd != null) {
            rewardedAd.didSurfaceClick(surfaceVariantName);
        }
    }

    public static void didPrompt(RewardedAd rewardedAd) {
        didPrompt(rewardedAd, null);
    }

    public static void didPrompt(RewardedAd rewardedAd, String surfaceVariantName) {
        if (rewardedAd != null) {
            rewardedAd.didPrompt(surfaceVariantName);
        }
    }

    public static void didPromptAccept(RewardedAd rewardedAd) {
        didPromptAccept(rewardedAd, null);
    }

    public static void didPromptAccept(RewardedAd rewardedAd, String surfaceVariantName) {
        if (rewardedAd != null) {
            rewardedAd.didPromptAccept(surfaceVariantName);
        }
    }

    public static void didNotOfferAd(RewardedAd rewardedAd) {
        // Ignored for a null ad, like the other surface and prompt notifications.
        if (rewardedAd != null) {
            rewardedAd.didNotOfferAd();
        }
    }

    /**
     * Produces the success payload, for example {"impressionId":"abc","reward":{...}}, where the
     * inner object comes from the reward's own toJson.
     */
    private static String serializeUnityRewardMsg(String impressionId, IncentivizedReward reward) throws JSONException {
        JSONObject jsonObjectRewardResult = new JSONObject();
        jsonObjectRewardResult.put("impressionId", impressionId);
        jsonObjectRewardResult.put("reward", reward.toJson());
        return jsonObjectRewardResult.toString();
    }

    /**
     * Produces the failure payload with impressionId, errorCode and errorMsg keys, all of which
     * Unity reads from OnValidationFailure.
     */
    private static String serializeUnityRewardErrorMsg(String impressionId, String errorCode, String errorMsg) throws JSONException {
        JSONObject jsonObjectRewardResult = new JSONObject();
        jsonObjectRewardResult.put("impressionId", impressionId);
        jsonObjectRewardResult.put("errorCode", errorCode);
        jsonObjectRewardResult.put("errorMsg", errorMsg);
        return jsonObjectRewardResult.toString();
    }

    public static String serializeUnityCredit(IncentivizedCredit credit ) throws JSONException {
        // With org.json, putting a null value removes the key, so a credit whose signature is null
        // serializes without a providerPayloadSignature key.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("impressionId", credit.getImpressionId());
        jsonObject.put("slotName", credit.getAdSlotName());
        jsonObject.put("surfaceName", credit.getSurfaceName());
        jsonObject.put("providerPayloadSignature", credit.getProviderPayloadSignature());
        jsonObject.put("providerPayload", credit.getProviderPayload());
        jsonObject.put("rewardClaim", credit.getRewardClaim());
        jsonObject.put("rewardClaimSignature", credit.getRewardClaimSignature());

        return jsonObject.toString();
    }
    /**
     * Calls completeActivity to validate the credit saved for the impression.
     * On success, the reward is sent to Unity through OnValidationSuccess.
     * On error, the error is sent to Unity through OnValidationFailure.
     * @param impressionId the impressionId on which the credit is received
     */
    public static void validateCredit(final Context context, final String impressionId) {
        // TextUtils.isEmpty returns true for both null and "", so either value exits here.
        if (TextUtils.isEmpty(impressionId)) {
            Log.i(TAG, "validateCredit(), impressionId is empty");
            return;
        }

        // The credit stays in the map after validation; only notifyCreditProcessed removes it, so
        // the expected order is save, then validate, then notify.
        IncentivizedCredit incentivizedCredit = sCreditMap.get(impressionId);
        // If nothing was saved for this id, a null credit is handed to completeActivity unchanged.
        MeldelixAdsManager.completeActivity((Activity) context, incentivizedCredit, new CompleteActivityListener() {
            @Override
            public void onCompleteActivitySuccess(IncentivizedReward incentivizedReward) {
                // A reward with a null value or a null type is dropped, and Unity then receives
                // neither a success nor a failure message.
                if (incentivizedReward != null && incentivizedReward.getValue() != null && incentivizedReward.getType() != null) {
                    try {
                        String rewardJsonString = serializeUnityRewardMsg(impressionId, incentivizedReward);
                        Log.i(TAG, "completeActivity successful with impressionId=" + impressionId);
                        // The success message is sent from the background pool, not from the
                        // thread that delivered the callback.
                        sendMessageInBackground(MeldelixMobileAdsObject, "OnValidationSuccess", rewardJsonString);
                    } catch (Throwable t)
                    {
                        Log.e(TAG, "Failed to invoke completeActivity due to " + t.getMessage() + " with impressionId " + impressionId);
                    }

                }
            }

            @Override
            public void onCompleteActivityFailure(String errorCode, String errorMsg) {
                Log.e(TAG, "completeActivity Failed. impressionId:" + impressionId + " Error: [" + errorCode + "-" + errorMsg + "]");
                // Serialization and send errors are logged here and not passed on, so Unity
                // receives no message in those cases.
                try {
                    String errorJsonString = serializeUnityRewardErrorMsg(impressionId, errorCode, errorMsg);
                    sendMessageInBackground(MeldelixMobileAdsObject, "OnValidationFailure", errorJsonString);
                } catch (JSONException jsonException) {
                    Log.e(TAG, String.format("completeActivity Failed. impressionId:{0} Error:{1} errorMsg:{2} Failed to create json string, ex={3}", impressionId, errorCode, errorMsg, jsonException));
                } catch (Throwable throwable) {
                    Log.e(TAG, "Failed to send Unity message onCompleteActivityFailure due to " + throwable.getMessage());
                }
            }
        });
    }

    /**
     * Partner should invoke this method when IncentivizedCredit is processed (updated the player) on the client side.
     * @param impressionId the impressionId for which the credit is processed.
     */
    public static void notifyCreditProcessed(String impressionId) {
        if (TextUtils.isEmpty(impressionId)) {
            Log.i(TAG, "notifyCreditProcessed(), impressionId is empty");
            return;
        }
        // An unknown id does nothing; a known one is reported to the manager and only then
        // removed, so a second call for the same id does nothing.
        IncentivizedCredit incentivizedCredit = sCreditMap.get(impressionId);
        if (incentivizedCredit != null) {
            MeldelixAdsManager.onProcessedCredit(incentivizedCredit);
            sCreditMap.remove(impressionId);
        }
    }

    /**
     * Saves the credit against the impressionId.
     * Validate and notify methods will later use this credit.
     * @param impressionId the impressionId for which the credit will be saved
     * @param incentivizedCredit the saved credit
     */
    public static void saveCredit(String impressionId, IncentivizedCredit incentivizedCredit) {
        // Null or empty ids are rejected before the map is touched.
        if (TextUtils.isEmpty(impressionId)) {
            Log.i(TAG, "saveCredit(), impressionId is null");
            return;
        }

        // A second credit for the same id replaces the first; a null credit throws
        // NullPointerException, because ConcurrentHashMap rejects null values.
        sCreditMap.put(impressionId, incentivizedCredit);
    }

    //UnityCustomContentDelegate returned to calling objects within Unity so that we can keep track of
    //instances to be able to trigger callbacks within unity
    public static UnityCustomContentDelegate createCustomContentLoader() {
        final Callable<UnityCustomContentDelegate> callable = new Callable<UnityCustomContentDelegate>() {
            @Override
            public UnityCustomContentDelegate call() {
                // The list is created and changed only inside this UI-thread task, which keeps all
                // access to the ArrayList on one thread.
                if (customContentDelegateArrayList == null) {
                    customContentDelegateArrayList = new ArrayList<>();
                }
                UnityCustomContentDelegate customContentDelegate = new UnityCustomContentDelegate(MeldelixMobileAdsObject);
                customContentDelegateArrayList.add(customContentDelegate);
                AdLog.d(TAG, "custom content delegate created");
                return customContentDelegate;
            }
        };

        // Blocks without a time limit until the UI thread has created the delegate and added it to
        // the list.
        return waitForRunOnUiThread(getSharedHelper(), callable);
    }

    public static void loadCustomContent(final Context context, final UnityCustomContentDelegate customContentDelegate, final String slotName) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The delegate passed in receives the load results, and they reach Unity through
                // the object name the delegate was built with.
                MeldelixAdsManager.loadCustomContent((Activity) context, customContentDelegate, slotName);
                AdLog.d(TAG, "load custom content called");
            }
        };
        runTask(UnityHelper.getSharedHelper(), task);
    }

    public static void trackFailedToDisplayCustomContent(final String lineItemID, final String message) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // lineItemID has to parse as a long, for example "42" looks up key 42L; an id with
                // no entry is only logged.
                CustomContent customContent = sCustomContentLineItemMap.get(Long.parseLong(lineItemID));
                if (customContent != null) {
                    customContent.trackFailedToDisplay(AdEvent.FailedAdCause.DisplayFailed, message);
                    AdLog.d(TAG, "custom content track failed to display called");
                } else {
                    AdLog.d(TAG, "custom content was null");
                }
            }
        };
        runTask(getSharedHelper(), task);
    }

    public static void trackDisplayedCustomContent(final String lineItemID) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Same lookup as above, except the item records a display.
                CustomContent customContent = sCustomContentLineItemMap.get(Long.parseLong(lineItemID));
                if (customContent != null) {
                    customContent.trackDisplayed();
                    AdLog.d(TAG, "custom content track displayed called");
                } else {
                    AdLog.d(TAG, "custom content was null");
                }
            }
        };
        runTask(UnityHelper.getSharedHelper(), task);
    }

    public static void trackAndHandleClickedCustomContent(final String lineItemID, final String url) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Records the click and also lets the item handle the URL, whereas
                // trackClickedCustomContent only records it.
                CustomContent customContent = sCustomContentLineItemMap.get(Long.parseLong(lineItemID));
                if (customContent != null) {
                    customContent.trackAndHandleClicked(url);
                    AdLog.d(TAG, "custom content tracked and handled");
                } else {
                    AdLog.d(TAG, "custom content was null");
                }
            }
        };
        runTask(getSharedHelper(), task);
    }

    public static void trackClickedCustomContent(final String lineItemID, final String url) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Records the click for the URL without asking the item to handle it.
                CustomContent customContent = sCustomContentLineItemMap.get(Long.parseLong(lineItemID));
                if (customContent != null) {
                    customContent.trackClicked(url);
                    AdLog.d(TAG, "custom content track clicked");
                } else {
                    AdLog.d(TAG, "custom content was null");
                }
            }
        };
        runTask(UnityHelper.getSharedHelper(), task);
    }

    public static void destroyCustomContentLoader(final UnityCustomContentDelegate customContentDelegate) {
        if (customContentDelegate == null) return;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (customContentDelegateArrayList != null) {
                    // Removing the delegate drops this class's reference to it; a delegate that is
                    // not in the list is ignored.
                    customContentDelegateArrayList.remove(customContentDelegate);
                }
                AdLog.d(TAG, "Custom Content delegate was removed from delegate arraylist, should be GC'd");
            }
        };
        runTask(UnityHelper.getSharedHelper(), task);
    }

    public static String addToCustomContentHashMapAndReturnMessage(List<CustomContent> items){
        StringBuilder message = new StringBuilder();
        // Recreates the table if it is null before any items are stored.
        if (sCustomContentLineItemMap == null) {
            sCustomContentLineItemMap = new Hashtable<>();
        }
        for (CustomContent item : items) {
            // An item with the same line item id as an earlier one replaces it.
            sCustomContentLineItemMap.put(item.getLineItemID(), item);
            byte[] jsonEncoded = null;
            try {
                // Base64.DEFAULT output uses only letters, digits, '+', '/' and '=' plus the line
                // breaks it inserts, so it never contains ':' or '|'.
                jsonEncoded = Base64.encode(item.getJsonPayload().toString().getBytes("UTF-8"), Base64.DEFAULT);
            } catch (UnsupportedEncodingException e) {
                AdLog.e(TAG, "Base64 encoding JSON payload failed due to Unsupported Encoding Exception");
            }

            // Each entry is "id:slot:base64", and every entry after the first is preceded by '|';
            // two items with ids 7 and 9 give "7:slotA:...|9:slotB:...".
            if (!message.equals(BLANK) && message.length() != 0) {
                message.append("|").append(item.getLineItemID()).append(":").append(item.getAdSlotName()).append(":").append(new String(jsonEncoded));
            } else {
                message.append(item.getLineItemID()).append(":").append(item.getAdSlotName()).append(":").append(new String(jsonEncoded));
            }
        }
        return message.toString();
    }

    public static void destroyCustomContent(final String lineItemID) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // An id that is not a number is logged and ignored, and an unknown numeric id
                    // leaves the table unchanged.
                    sCustomContentLineItemMap.remove(Long.parseLong(lineItemID));
                } catch (NumberFormatException e) {
                    AdLog.d(TAG, "custom content line item id is not a number");
                }
            }
        };
        runTask(UnityHelper.getSharedHelper(), task);
    }

    public static void enableLog(boolean enable) {
        // Changes the SDK logging switch directly; start may switch it on again when development
        // mode is enabled.
        AdLog.setEnabled(enable);
    }

    public static void enableMemoryLog(boolean enable) {
        AdLog.setMemoryLogEnabled(enable);
    }

    public static void enableMemoryThreshold(boolean enable) {
        MeldelixAdsManager.setMemoryThresholdEnabled(enable);
    }

    public static String getAnonymousZid() {
        return ZapAnonymousAuthorization.getAnonymousZid();
    }

    public static String getPlayerId(final Context context) {
        return ZapAnonymousAuthorization.getPlayerId(context);
    }

    public static void retrieveAuthSession() {
        MeldelixAdsManager.retrieveAuthSession();
    }

    public static void setMemoryThresholdValue(long value) {
        MeldelixAdsManager.setMemoryThreshold(value);
    }

    public static ZadeAppLoadId.ValidationResult setZadeAppLoadId(long zadeAppLoadId) {
        // Returns the manager's validation result for the id, so Unity can see whether the value
        // was accepted.
        return MeldelixAdsManager.setAppLoadId(zadeAppLoadId);
    }

    public static void addCustomTargetingParameterToUserContext(UserContext userContext, String key, String value) {
        // The raw string is wrapped as a targeting value before it is added to the user context.
        userContext.addCustomTargetingParameter(key, new AdTargetingValue(value));
    }

    public static void setGDPRConsent(Context context) {
        MeldelixMediationSettingsManager.getInstance().setGDPRConsent(context);
    }

    public static void setGDPRConsent(Context context, String consentSoure, boolean isGDPRCompliant) {
        MeldelixMediationSettingsManager.getInstance().setGDPRConsent(context, consentSoure, isGDPRCompliant);
    }

    public static void sendNativeAdMessageInBackground(String nativeHelperObjectName, String mobileAdMethodName, int objectHashCode, String surfaceName, String impressionId, String adCreativeType, LoadedAdDetails loadedAdDetails, String stageName) {
        try {
            Map<String, Object> params = new HashMap<>();
            // The hash code is sent as a string so that the Unity side can match the message to
            // the object that raised it.
            params.put("objectHashCode", String.valueOf(objectHashCode));
            params.put("surfaceName", surfaceName);
            params.put("impressionId", impressionId);
            params.put("adCreativeType", adCreativeType);
            params.put("loadedAdDetails", loadedAdDetails);
            params.put("stage", stageName);
            String strJson = ZMobileAdUtils.serializeToJson(params);
            sendMessageInBackground(nativeHelperObjectName, mobileAdMethodName, strJson);
        } catch (Throwable t) {
            Log.e(TAG, "Error in parsing in sendNativeAdMessageInBackground", t);
        }
    }

    public static void sendMessageInBackground(final String gameObject, final String methodName, final String message) {
        // Runs on one of five pool threads whose queue has no limit, so sends from different
        // threads are not ordered with respect to each other.
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                UnityPlayer.UnitySendMessage(gameObject, methodName, message);
            }
        });
    }

    private static void runTask(final Activity activity, final Runnable runnable) {
        // Uses no timeout, so in blocking mode the caller waits until the UI work is done.
        runTask(activity, runnable, DO_NOT_TIMEOUT);
    }

    private static void runTask(final Activity activity, final Runnable runnable, long timeoutMs) {
        // The manager's setting decides the mode: in blocking mode the caller waits, with
        // timeoutMs as the limit; otherwise the work is posted and timeoutMs is ignored.
        if (MeldelixAdsManager.getInstance().useBlockingUiThread()) {
            waitForRunOnUiThread(activity, runnable, timeoutMs);
        } else {
            runOnUiThread(activity, runnable);
        }
    }

    public static void reportEvent(final String category, final long timeStamp, final String jsonData, final boolean recordCommerceFlag) {
        try {
            // jsonData must be a JSON object; otherwise the parse fails, the failure is logged,
            // and nothing is reported.
            JSONObject jobject = new JSONObject(jsonData);
            MeldelixAdsManager.getInstance().getReportService().report(null, category, timeStamp, jobject, recordCommerceFlag);
        } catch (JSONException jsonException) {
            Log.w(TAG, String.format("reportEvent eventName:{0} Failed to parse json string, ex={1}", category, jsonException));
        }

    }
}
