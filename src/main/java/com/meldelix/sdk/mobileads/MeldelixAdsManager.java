/*
 * Boots the ad SDK as a single process-wide instance and then serves as the static entry point for
 * creating ads, confirming rewarded credits and editing global targeting. Startup is a chain:
 * start checks input and marks the instance as initializing, initialize builds the ad factory and
 * requests an anonymous auth session, the session callback starts EOSManager with this instance as
 * listener, and onFetchAssignmentsComplete applies the fetched assignments before the instance
 * start() brings up the factory, consent, ad quality and mediator. Assignment values land in
 * shared fields read through static getters. Targeting calls need only the factory; ad creation
 * needs the started flag.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.adquality.AdQualityAdapter;
import com.meldelix.sdk.mobileads.adquality.AdQualityAdapterFactory;
import com.meldelix.sdk.mobileads.adquality.AdQualityConstants;
import com.meldelix.sdk.mobileads.adquality.AdQualityInitErrorCode;
import com.meldelix.sdk.mobileads.auth.AbstractAuthCallback;
import com.meldelix.sdk.mobileads.auth.AnonymousAuthorizationProvider;
import com.meldelix.sdk.mobileads.auth.AnonymousSession;
import com.meldelix.sdk.mobileads.auth.AuthManager;
import com.meldelix.sdk.mobileads.auth.AuthProvider;
import com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization;
import com.meldelix.sdk.mobileads.config.AmazonPrebidConfigData;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.MediatorContext;
import com.meldelix.sdk.mobileads.config.ZadeContext;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;
import com.meldelix.sdk.mobileads.eos.EOSAssignment;
import com.meldelix.sdk.mobileads.eos.EOSManager;
import com.meldelix.sdk.mobileads.eos.FetchAssignmentsListener;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.googleplayservices.GooglePlayServicesProxy;
import com.meldelix.sdk.mobileads.mediator.BaseMediator;
import com.meldelix.sdk.mobileads.mediator.Mediator;
import com.meldelix.sdk.mobileads.mediator.MediatorFactory;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionConstructor;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ClientParameters;
import com.meldelix.sdk.mobileads.util.ZadeAppLoadId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FetchAssignmentsListener so that INSTANCE can be handed to EOSManager.start and
 * receive the experiment assignments that gate the last step of startup.
 */
public final class MeldelixAdsManager implements FetchAssignmentsListener {

    private static final String LOG_TAG = MeldelixAdsManager.class.getSimpleName();

    /**
     * Keys of the map built by retrieveAdvertiserInfo and read back in reportInitializedDetails;
     * both sides must use these constants for the values to be found.
     */
    public static final String ADVERTISER_ID = "advertiserId";
    public static final String LIMITED_AD_TRACKING_ENABLED = "limitedAdTrackingEnabled";

    /**
     * Experiment names requested from EOSManager in initializeAuthSession.
     * onFetchAssignmentsComplete looks each one up by the same literal string, so a name added
     * here has no effect until it is also read there.
     */
    private static final String[] EOS_EXPERIMENTS = new String[] {
        "zade_amazon",
        "zade_mediator",
        "zade_network_init",
        "zade_banner",
        "zade_config",
        "zade_expiredads_retry",
        "zade_ilrd_onloaded",
        "zade_mediation_parameters",
    };

    /**
     * Created once in initialize and kept by stop, so a later initialize reuses the same manager.
     */
    private EOSManager mEOSManager;

    //App id, app version, client API key and client id of the Zade client.
    private ClientParameters mClientParameters;

    /**
     * Read only when initialize calls setUpMediatorContextFromZadeContext, so setDefaultMediator
     * must run before start to change the mediator; the ZadeContext and the zade_mediator
     * assignment can still override it afterwards.
     */
    public static MediatorType DEFAULT_MEDIATOR = MediatorType.HELIUM;

    /**
     * Static state written by the EOS handlers. isISAdQualityEnabled is also cleared by
     * initializeAdQualitySDK when no adapter can be created, so getAdQualityEnabled reports
     * whether an adapter actually started rather than only what EOS asked for.
     */
    private static boolean isISAdQualityEnabled = false;
    private static boolean isAmazonPrebidEnabled = false;
    /**
     * Keyed by ad unit id; holds data only after setupAmazonPrebidData parsed every entry of the
     * mediator's config array, and is set to null on its failure paths.
     */
    private static HashMap<String, AmazonPrebidConfigData> amazonPrebidData = null;
    private static AdQualityAdapter mAdQualityAdapter = null;
    /**
     * Filled by the update methods from the zade_banner, zade_expiredads_retry and
     * zade_ilrd_onloaded assignments; each flag stays false when its assignment is absent from the
     * fetched map.
     */
    private boolean mEagerReloadExpiredAdsEnabled;
    private boolean mBannerAdaptiveRotateEnabled;
    private boolean mZadeIlrdOnLoadedEnabled;
    private boolean mBannerHiddenLoadEnabled;
    private boolean mIsDestroyHeliumBannersBeforeLoadDisabled;
    private boolean mBannerSideLoadEnabled;
    private boolean mHeliumSuperBannerEnabled;
    /**
     * Stays true unless a zade_config assignment arrives; then it takes that assignment's
     * useBlockingUiThread variable, which parses to false when the variable is missing.
     */
    private boolean mUseBlockingUiThread = true;

    /**
     * Set by updateMediationParameters; the map is non-null only while the
     * zade_mediation_parameters assignment is enabled.
     */
    private boolean mMediationParametersEnabled;
    private Map<String, String> mMediationParameters;

    /**
     * Host-supplied settings; within this class only memoryThresholdEnabled is read, to log once
     * at the end of start().
     */
    private static boolean memoryThresholdEnabled = false;
    private static long memoryThreshold = 0L;
    public static boolean memoryFeatureEnabled = false;

    /**
     * Shared by every caller of getMediatorContext. Its type and context JSON are written first
     * from DEFAULT_MEDIATOR and the ZadeContext during initialize, then possibly replaced by the
     * zade_mediator assignment, and start() reads the result to build the mediator and the
     * client.mediator targeting value.
     */
    private static MediatorContext mMediatorContext = new MediatorContext();
    /**
     * Null until start() runs initializeMediator, and remains null if MediatorFactory returns
     * nothing for the chosen type; showMediationDebugger and getAdsNetworkInfo check for that.
     */
    private Mediator mMediator;

    public MediatorType getMediatorType() {
        return mMediatorContext != null ? mMediatorContext.getMediatorType() : DEFAULT_MEDIATOR;
    }

    public static MeldelixAdsManager getInstance() { return INSTANCE; }

    public static void setDefaultMediator(MediatorType mediatorType) {
        DEFAULT_MEDIATOR = mediatorType;
    }

    //Names of the networks whose initialization is disabled by EOS.
    private List<String> networkDisableList = new ArrayList<>();
    public List<String> getNetworkDisableList() {
        return networkDisableList;
    }
    /**
     * The list is replaced whole, not merged, each time the zade_network_init assignment yields a
     * mediator section; names in it are lowercase.
     */
    private void setNetworkDisableList(List<String> networkDisableList) {
        this.networkDisableList = networkDisableList;
    }

    public static boolean isHelium() {
        return getInstance().getMediatorType().isHelium();
    }

    public static boolean getAdQualityEnabled() {
        return isISAdQualityEnabled;
    }

    public static AdQualityAdapter getAdQualityAdapter() {
        return mAdQualityAdapter;
    }

    /**
     * Written as a side effect of getEosExperimentsAndVariants inside the pool task started by
     * reportInitializedDetails, so getEOSAssignments returns null until that task has run and
     * whenever no assignments were fetched.
     */
    private String eosAssignments;

    public static String getEOSAssignments() {
        return getInstance().eosAssignments;
    }

    private static ZadeContext mZadeContext;
    /**
     * The one instance all static methods work on; the private constructor keeps other code from
     * creating more. It is declared after mMediatorContext, so that static field is already set
     * when this line runs.
     */
    static final MeldelixAdsManager INSTANCE = new MeldelixAdsManager();

    private Context mContext;
    public ClientConfigOptions mOptions;

    /**
     * Empty by default. createDefaultAdFactory passes the current value to the remote service, so
     * an override set before start reaches the new factory, and setAdEngineUrlOverride forwards
     * later changes to an existing factory.
     */
    private String mAdEngineUrlOverride = "";

    /**
     * The two flags give three states: idle with both false, initializing after start accepted a
     * call and auth plus EOS are pending, and started. start() sets mStarted before clearing
     * mInitializing, so a check in between sees at least one of them true.
     */
    private AtomicBoolean mStarted = new AtomicBoolean(false);
    private AtomicBoolean mInitializing = new AtomicBoolean(false);

    private AuthManager mAuthManager;

    private MeldelixAdsManager() {
    }

    /**
     * The context is cast to Activity, so passing another Context type throws ClassCastException.
     * Before initialize has built the factory, the call returns without doing anything.
     */
    public static void pause(Context context) {
        if ((INSTANCE == null) || (INSTANCE.mFactory == null)) {
            return;
        }

        INSTANCE.mFactory.pause();
        MeldelixMediationSettingsManager.getInstance().pause((Activity) context);

        if(AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "Meldelix Ads Manager is paused.");
        }
    }

    public static void resume(Context context) {
        if ((INSTANCE == null) || (INSTANCE.mFactory == null)) {
            return;
        }

        INSTANCE.mFactory.resume();
        MeldelixMediationSettingsManager.getInstance().resume((Activity) context);

        if(AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "Meldelix Ads Manager has resumed.");
        }
    }

    /**
     * Reports paused when no factory exists yet, so callers treat a manager that was never
     * initialized as paused.
     */
    public static boolean isPaused() {
        if ((INSTANCE == null) || (INSTANCE.mFactory == null)) {
            return true;
        }

        return INSTANCE.mFactory.isPaused();
    }

    /**
     * Checks only that the factory exists, so this works during the initializing phase as well as
     * after start.
     */
    public static void startStandInAdLoad(Context context, AdsDelegate delegate) {
        INSTANCE.assertFactoryNotNull();
        INSTANCE.mFactory.startStandInAdLoad(context, delegate);
    }

    /**
     * The factory exists from initialize onward, earlier than mStarted becomes true. Targeting and
     * delegate methods use this check, while ad creation uses assertStarted and fails until
     * startup has fully finished.
     */
    private void assertFactoryNotNull() {
        if (mFactory == null) {
            throw new IllegalStateException("MeldelixAdsManager has not been started");
        }
    }

    public static String version() {
        return "13.0.1";
    }

    /**
     * Static so setTrackCallback can be called before start; makeTrackCall silently drops events
     * while this is null.
     */
    static AdsTrackDelegate mTrackCallback = null;

    /**
     * Determine whether or not the Meldelix Ads Manager was already started.
     *
     * @return whether or not the Meldelix Ads Manager was already started
     */
    public static boolean wasStarted()
    {
        return INSTANCE.mStarted.get();
    }

    /**
     * Synchronized on the class so two concurrent callers cannot both pass
     * wasStartedOrIsInitializing and each run initialize. A null context throws, while an empty
     * appId or appVersion only logs and returns, leaving the manager idle so a later call can try
     * again. An accepted call returns right after initialize, before auth and EOS complete;
     * mStarted only becomes true later, in the instance start().
     */
    public static synchronized void start(Context context, ZadeContext zadeContext,
                                          AnonymousAuthorizationProvider authProvider,
                                          String appId, int clientId, AdsDelegate delegate,
                                          ClientConfigOptions options, String clientApiKey, String appVersion) {
        if (context == null) {
            throw new NullPointerException("context == null");
        }

        if (TextUtils.isEmpty(appId)) {
            Log.e(LOG_TAG, "Empty appID was passed.");
            return;
        }

        if (TextUtils.isEmpty(appVersion)) {
            Log.e(LOG_TAG, "Empty appVersion was passed.");
            return;
        }

        if(INSTANCE.wasStartedOrIsInitializing()) {
            return;
        }

        // Set before initialize so any further start call is rejected while the auth session and
        // EOS fetch are still pending.
        INSTANCE.mInitializing.set(true);

        // Records the main looper's thread for ThreadChecker before any component is created.
        ThreadChecker.MAIN_THREAD = Looper.getMainLooper().getThread();

        MeldelixAdsTracker.setAppId(appId);
        INSTANCE.initialize(context, appId, clientId, delegate, zadeContext, authProvider, options, clientApiKey, appVersion);
    }

    /**
     * Returns true in both the started and the initializing state, so start only proceeds from
     * idle; each case logs its own reason when AdLog is enabled.
     */
    private boolean wasStartedOrIsInitializing() {
        if(INSTANCE.mStarted.get()) {
            if(AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Meldelix Ads Manager already started.");
            }
            return true;
        }
        else if(INSTANCE.mInitializing.get()) {
            if(AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Meldelix Ads Manager is in initializing state.");
            }
            return true;
        }

        return false;
    }

    /**
     * Resets the type to DEFAULT_MEDIATOR first, then copies the ZadeContext's mediator context
     * JSON and, only if it names one, its type. For example, with DEFAULT_MEDIATOR HELIUM and a
     * ZadeContext mediator context whose type is null, the type stays HELIUM while its JSON is
     * still taken.
     */
    private void setUpMediatorContextFromZadeContext() {
        mMediatorContext.setMediatorType(DEFAULT_MEDIATOR);

        MediatorContext mediatorContext = mZadeContext.getMediatorContext();
        if (mediatorContext != null) {
            mMediatorContext.setContextJSONObject(mediatorContext.getContextJSONObject());

            if (mediatorContext.getMediatorType() != null) {
                mMediatorContext.setMediatorType(mediatorContext.getMediatorType());
            }
        }
    }

    private void initialize(Context context, String appId, int clientId, AdsDelegate delegate,
                            ZadeContext zadeContext, AnonymousAuthorizationProvider authProvider,
                            ClientConfigOptions options, String clientApiKey, String appVersion) {
        // Rejects a second run once started; reaching here while already initializing is prevented
        // by the check in start.
        if(mStarted.get()) {
            return;
        }

        mContext = context;
        mZadeContext = zadeContext;
        mAdsDelegate = delegate;
        mOptions = options;

        // Must come after mZadeContext is assigned, because it reads the new ZadeContext.
        setUpMediatorContextFromZadeContext();

        // The client parameters, auth manager and EOS manager are created only when absent, so a
        // repeated initialize keeps the existing objects; stop clears only mClientParameters and
        // the factory.
        if (mClientParameters == null) {
            mClientParameters = new ClientParameters(appId, appVersion, clientApiKey, clientId);
        }

        if(mAuthManager == null) {
            mAuthManager = new AuthManager(authProvider);
        }

        if (mEOSManager == null) {
            mEOSManager = new EOSManager();
        }

        // The factory is built before any addGlobalTargetingParameter call below, because that
        // method asserts the factory exists and would throw IllegalStateException otherwise.
        AdTargetingParameters globalContextParameters = mZadeContext.getUserContext().getActiveParameters();
        mFactory = createDefaultAdFactory(appId, clientId, mAuthManager, globalContextParameters, mOptions);

        addGlobalTargetingParameter("custom.game_version", new AdTargetingValue(appVersion));

        // Each EOS context attribute becomes a targeting parameter with a custom. prefix; for
        // example an attribute level with value 12 is added as custom.level with value 12.
        if (mZadeContext.getEOSContext() != null) {
            for (Map.Entry<String, String> entry : mZadeContext.getEOSContext().getAttributes().entrySet()) {
                String key = "custom." + entry.getKey();
                String value = entry.getValue();
                addGlobalTargetingParameter(key, new AdTargetingValue(value));
            }
        }
        // Startup continues asynchronously from here: the auth callback starts EOSManager, whose
        // completion calls onFetchAssignmentsComplete, which calls start().
        initializeAuthSession(false);
    }

    /**
     * Called at the end of start() to tell the host that startup finished; does nothing when no
     * delegate was given.
     */
    public void triggerSessionStartSuccessful() {
        if (mAdsDelegate != null) {
            mAdsDelegate.sessionStartSuccessful("zade", "Session start was successful!");
        }
    }

    /**
     * Reads through the factory, so it requires initialize to have run; before that mFactory is
     * null.
     */
    public AdReportService getReportService() {
        return mFactory.getConfiguration().getReportService();
    }

    public String getAlternatePlayerId() {
        return getAlternatePlayerId(ZapAnonymousAuthorization.getZid());
    }

    /**
     * A non-null alternate player id from the ZadeContext user context takes priority; otherwise
     * the given zid is returned as is, which may itself be null.
     */
    private String getAlternatePlayerId(String zid) {
        if (mZadeContext != null &&
            mZadeContext.getUserContext() != null &&
            mZadeContext.getUserContext().getAlternatePlayerId() != null) {
            return mZadeContext.getUserContext().getAlternatePlayerId();
        }
        return zid;
    }

    /**
     * On success EOSManager receives the app id, player id, client id, targeting attributes,
     * device attributes and experiment list, with INSTANCE as the listener that finishes startup.
     * On error this method calls itself again with isRetryRequest true, so the manager stays in
     * the initializing state until a session is obtained.
     */
    private void initializeAuthSession(boolean isRetryRequest) {
        mAuthManager.start(mContext, isRetryRequest,new AbstractAuthCallback(false) {
            @Override
            public void onSuccess(AnonymousSession anonymousSession) {
                Map<String, String> targetingParameters = new HashMap<String, String>();
                if (mZadeContext.getEOSContext() != null) {
                    targetingParameters = mZadeContext.getEOSContext().getAttributes();
                }
                // The game_version sent to EOS matches the value initialize added as
                // custom.game_version targeting.
                if (mClientParameters != null) {
                    targetingParameters.put("game_version", mClientParameters.getAppVersion());
                }
                // A null client parameters object would pass null app and client ids; initialize
                // always creates one before this callback can run.
                mEOSManager.start(mAuthManager, mClientParameters != null ? mClientParameters.getAppId() : null,
                        getAlternatePlayerId(anonymousSession.getZid()),
                        mClientParameters != null ? mClientParameters.getClientId() : null,
                        targetingParameters,
                        getZadeEOSAttributes(), Arrays.asList(EOS_EXPERIMENTS), INSTANCE);

                if(AdLog.isEnabled()) {
                    AdLog.d(LOG_TAG, String.format("ZID: %s", anonymousSession.getZid()));
                }
            }

            @Override
            public void onError(String errorMessage) {
                if(AdLog.isEnabled()) {
                    AdLog.d(LOG_TAG, String.format("Initialize Auth Manager failed. Error Message: %s", errorMessage));
                }
                // Retry the call to initialize the Auth session
                initializeAuthSession(true);
            }
        });
    }

    /**
     * Public entry for fetching a session token on demand; the result reaches the ads delegate
     * through authSessionFetchSuccessful or authSessionFetchFailure, not the caller. It needs
     * mAuthManager, which initialize creates.
     */
    public static void retrieveAuthSession(){
        INSTANCE.initializeUserSession();
    }

    private void initializeUserSession() {
        mAuthManager.initializeUserSession(new AbstractAuthCallback(false) {

            @Override
            public void onSuccess(AnonymousSession anonymousSession) {
                if (mAdsDelegate != null) {
                    mAdsDelegate.authSessionFetchSuccessful(anonymousSession.getAuthToken());
                }
            }

            @Override
            public void onError(String errorMsg) {
                if (mAdsDelegate != null) {
                    mAdsDelegate.authSessionFetchFailure(errorMsg);
                }
            }
        });
    }

    /**
     * All assignments are applied before start() so the factory, mediator and ad-quality adapter
     * come up with EOS values. start() also runs when assignmentMap is null, and then the values
     * set during initialize and the field defaults are used.
     */
    @Override
    public void onFetchAssignmentsComplete(Map<String, EOSAssignment> assignmentMap) {
        if (assignmentMap != null) {
            AdReportService reportService = mFactory.getConfiguration().getReportService();
            // Validation is reported through the factory's report service, which exists since
            // initialize.
            mEOSManager.validateEOSAssignments(reportService);

            EOSAssignment amazon = assignmentMap.get("zade_amazon");
            EOSAssignment mediator = assignmentMap.get("zade_mediator");
            EOSAssignment networkInit = assignmentMap.get("zade_network_init");
            EOSAssignment banner = assignmentMap.get("zade_banner");
            EOSAssignment zadeConfig = assignmentMap.get("zade_config");
            EOSAssignment eagerReloadExpiredAds = assignmentMap.get("zade_expiredads_retry");
            EOSAssignment ilrdOnLoaded = assignmentMap.get("zade_ilrd_onloaded");
            EOSAssignment mediationParameters = assignmentMap.get("zade_mediation_parameters");

            // The mediator is applied first because setUpNetworksToDisable picks its JSON section
            // by getMediatorType and loadAmazonPrebidJsonConfig reads the mediator type as well.
            if (mediator != null && mediator.eosAssignmentEnabled()) {
                setUpMediatorContextFromEOS(mediator);
            }

            if (networkInit != null && networkInit.eosAssignmentEnabled()) {
                setUpNetworksToDisable(networkInit);
            }

            // Prebid setup runs only after the network list is known, so that an APS entry in the
            // disable list skips it.
            if (!getNetworkDisableList().contains(BaseMediator.EOSNetworkInitNetworkKey.APS.getNetworkName()) && amazon != null && amazon.eosAssignmentEnabled()) {
                setupAmazonPrebidConfig(amazon);
            }

            // The banner, expired-ads, ilrd and zade_config updates read variables without
            // checking eosAssignmentEnabled, while updateMediationParameters checks that flag
            // itself.
            if (banner != null) {
                updateBannerConfig(banner);
            }

            if (eagerReloadExpiredAds != null) {
                updateEagerReloadExpiredAdsEnabled(eagerReloadExpiredAds);
            }

            if (ilrdOnLoaded != null) {
                updateZadeIlrdOnLoadedEnabled(ilrdOnLoaded);
            }

            if (zadeConfig != null) {
                updateZadeConfig(zadeConfig);
            }

            if (mediationParameters != null) {
                updateMediationParameters(mediationParameters);
            }


        }

        start();
    }

    /**
     * An enabled assignment supplies its variables as the parameters and a disabled one clears
     * them to null. The debug log shows only the keys, for example "a, b" for keys a and b, or N/A
     * when the map is null.
     */
    private void updateMediationParameters(EOSAssignment mediationParameters) {
        this.mMediationParametersEnabled = mediationParameters.eosAssignmentEnabled();

        if (this.mMediationParametersEnabled) {
            this.mMediationParameters = mediationParameters.getVariables();
        } else {
            this.mMediationParameters = null;
        }

        String paramKeys = this.mMediationParameters != null ? String.join(", ", this.mMediationParameters.keySet()) : "N/A";
        AdLog.d(
            LOG_TAG,
            String.format(
                "Received mediation parameters from EOS: Enabled: %s Parameters: %s",
                this.mMediationParametersEnabled ? "true" : "false",
                paramKeys
            )
        );
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case, so a missing or
     * differently spelt variable turns the flag off; "TRUE" enables a flag while "1" or "yes"
     * disables it.
     */
    private void updateBannerConfig(EOSAssignment adaptiveBanners) {
        this.mBannerAdaptiveRotateEnabled = Boolean.parseBoolean(adaptiveBanners.getVariable("adaptiveBannerRotateEnabled"));
        mBannerHiddenLoadEnabled = Boolean.parseBoolean(adaptiveBanners.getVariable("bannerHiddenLoadEnabled"));
        mIsDestroyHeliumBannersBeforeLoadDisabled = Boolean.parseBoolean(adaptiveBanners.getVariable("destroyHeliumBannersDisabled"));
        mBannerSideLoadEnabled = Boolean.parseBoolean(adaptiveBanners.getVariable("bannerSideLoadEnabled"));
        mHeliumSuperBannerEnabled = Boolean.parseBoolean(adaptiveBanners.getVariable("heliumSuperBannerEnabled"));
    }

    /**
     * Same parsing rule: the flag is true only when eagerReloadExpiredAdsEnabled is the string
     * true, ignoring case.
     */
    private void updateEagerReloadExpiredAdsEnabled(EOSAssignment eagerReloadExpiredAds) {
        this.mEagerReloadExpiredAdsEnabled = Boolean.parseBoolean(eagerReloadExpiredAds.getVariable("eagerReloadExpiredAdsEnabled"));
    }

    /**
     * Same parsing rule, applied to the ilrdOnLoadedEnabled variable.
     */
    private void updateZadeIlrdOnLoadedEnabled(EOSAssignment ilrdOnLoaded) {
        this.mZadeIlrdOnLoadedEnabled = Boolean.parseBoolean(ilrdOnLoaded.getVariable("ilrdOnLoadedEnabled"));
    }

    /**
     * These static getters read INSTANCE's flags, which keep their defaults until
     * onFetchAssignmentsComplete has applied the assignments.
     */
    public static boolean isEagerReloadExpiredAdEnabled() {
        return INSTANCE.mEagerReloadExpiredAdsEnabled;
    }

    public static boolean isAdaptiveRotateEnabled() {
        return INSTANCE.mBannerAdaptiveRotateEnabled;
    }

    public static boolean isBannerHiddenLoadEnabled() {
        return INSTANCE.mBannerHiddenLoadEnabled;
    }
    public static boolean isDestroyHeliumBannersBeforeLoadDisabled() {
        return INSTANCE.mIsDestroyHeliumBannersBeforeLoadDisabled;
    }

    public static boolean isBannerSideLoadEnabled(){
        return INSTANCE.mBannerSideLoadEnabled;
    }

    public static boolean isHeliumSuperBannerEnabled() {
        return INSTANCE.mHeliumSuperBannerEnabled;
    }

    public static boolean isOnLoadedIlrdEnabled() {
        return INSTANCE.mZadeIlrdOnLoadedEnabled;
    }

    public boolean useBlockingUiThread() {
        return this.mUseBlockingUiThread;
    }

    public boolean isMediationParametersEnabled() {
        return this.mMediationParametersEnabled;
    }

    /**
     * Returns the map held from the assignment, or null when the assignment was disabled or never
     * received.
     */
    public Map<String, String> getMediationParameters() {
        return this.mMediationParameters;
    }

    /**
     * Overwrites the default true; for example a zade_config assignment without a
     * useBlockingUiThread variable leaves blocking turned off.
     */
    private void updateZadeConfig(EOSAssignment jsonAssignment) {
        this.mUseBlockingUiThread = Boolean.parseBoolean(jsonAssignment.getVariable("useBlockingUiThread"));
    }

    /**
     * Treats the context as empty when either argument is null, when no key equals
     * mediatorType.toString(), when that key holds an empty object, or when it holds a non-object,
     * which makes getJSONObject throw a JSONException that is logged. For a type whose toString is
     * X, the JSON {"X":{}} counts as empty.
     */
    private boolean isMediatorJSONContextEmpty(JSONObject mediatorContextJson, MediatorType mediatorType) {
        if (mediatorContextJson == null || mediatorType == null) {
            return true;
        }

        try {
           JSONObject mediatorJSONContext = mediatorContextJson.has(mediatorType.toString()) ?
                    mediatorContextJson.getJSONObject(mediatorType.toString()) : null;

           return mediatorJSONContext == null || mediatorJSONContext.length() == 0;

        } catch (JSONException e) {
            AdLog.w(LOG_TAG, "Failed to parse mediatorJSONContext: " + e.getMessage());
            return true;
        }
    }

    /**
     * The mediator type changes only when the mediator variable names a known type; an unknown or
     * missing name, read with an empty default, keeps the earlier type and logs a warning. The
     * context JSON is replaced only when it has a non-empty section for the resulting type, so
     * switching to a type without its own section keeps the earlier JSON.
     */
    private void setUpMediatorContextFromEOS(EOSAssignment mediator) {
        AdLog.d(LOG_TAG, "Mediator context before potential EOS overrides: " + mMediatorContext);

        String mediatorName = mediator.getVariable("mediator", "");
        MediatorType mediatorTypeFromEOS = MediatorType.findByStringValue(mediatorName);

        if (mediatorTypeFromEOS != null) {
            mMediatorContext.setMediatorType(mediatorTypeFromEOS);
        } else {
            AdLog.w(LOG_TAG, String.format("Invalid mediator type: %s", mediatorName));
        }

        JSONObject mediatorJSONContext = mediator.getJSONObject("context");

        if (!isMediatorJSONContextEmpty(mediatorJSONContext, mMediatorContext.getMediatorType())) {
            mMediatorContext.setContextJSONObject(mediatorJSONContext);
        }

        AdLog.d(LOG_TAG, "Finished updating MediatorContext. Mediator context: " + mMediatorContext);
    }

    /**
     * If the context variable fails to parse, amazonContextFromEOS stays null, both loaders return
     * null, and setupAmazonPrebidData leaves prebid disabled because the app key is null.
     */
    private void setupAmazonPrebidConfig(EOSAssignment amazon) {
        if (!amazon.variableExists("context")) {
            AdLog.d(LOG_TAG, "Failed to set up Amazon Prebid Configuration - 'context' does not exist in EOS assignment");
            return;
        }

        AdLog.d(LOG_TAG, "Setting up Amazon Prebid Configuration");
        JSONObject amazonContextFromEOS = null;
        try {
            amazonContextFromEOS = new JSONObject(amazon.getVariable("context", null));
        } catch (JSONException e) {
            AdLog.e(LOG_TAG, "Failed to encode json object", e);
        }
        String amazonAppKey = loadAmazonAppKey(amazonContextFromEOS);
        JSONArray amazonPrebidConfig = loadAmazonPrebidJsonConfig(amazonContextFromEOS);
        setupAmazonPrebidData(amazonAppKey, amazonPrebidConfig);
        AdLog.d(LOG_TAG, "Finished setting up Amazon Prebid Configuration");
    }

    /**
     * A missing amazon_app_key key throws JSONException and yields null, which disables prebid
     * setup.
     */
    private String loadAmazonAppKey(JSONObject amazonContextFromEOS) {
        if (amazonContextFromEOS == null) {
            return null;
        }

        try {
           return amazonContextFromEOS.getString("amazon_app_key");
        } catch (JSONException e) {
            AdLog.w(LOG_TAG, "Failed to get amazonAppKey");
            return null;
        }
    }

    /**
     * Reads the array stored under the lowercase enum name of the current mediator type, for
     * example HELIUM gives helium; a missing key or a non-array value yields null.
     */
    private JSONArray loadAmazonPrebidJsonConfig(JSONObject amazonContextFromEOS) {
        if (amazonContextFromEOS == null) {
            return null;
        }

        try {
            String medKey = mMediatorContext.getMediatorType().name().toLowerCase();
            return amazonContextFromEOS.getJSONArray(medKey);
        } catch (JSONException e) {
            AdLog.w(LOG_TAG, "Failed to get amazonConfigContext");
            return null;
        }
    }

    /**
     * Expects JSON like
     * {"ISAdQuality":{"enabled":true},"helium":{"NetA":{"enabled":false},"NetB":{}}}; with
     * mediator HELIUM this enables ISAdQuality and produces the list [neta], because NetB has no
     * enabled value and defaults to true. An empty or absent section for the mediator leaves the
     * previous list in place.
     */
    private void setUpNetworksToDisable(EOSAssignment networkListFromEOS) {
        try {
            JSONObject networkJson = networkListFromEOS.getJSONObject("json");

            // ISAdQuality is read before the mediator section, so its value is kept even if
            // parsing fails later in this method.
            if (networkJson.has("ISAdQuality")) {
                isISAdQualityEnabled =
                    networkJson.getJSONObject("ISAdQuality").optBoolean("enabled", false);
                AdLog.d(
                    LOG_TAG,
                    "EOS Setting - ISAdQuality is " + (isISAdQualityEnabled ? "enabled" : "disabled")
                );
            }

            String medKey = getMediatorType().name().toLowerCase();
            List<String> networksToDisable = new ArrayList<>();

            if (networkJson.has(medKey)) {
                JSONObject networkJsonContext = networkJson.getJSONObject(medKey);
                if (networkJsonContext.length() == 0) {
                    AdLog.e(LOG_TAG, "No networks listed in JSON from network_init EOS experiment");
                    return;
                }

                Iterator<String> networkJsonIter = networkJsonContext.keys();

                while (networkJsonIter.hasNext()) {
                    String network = networkJsonIter.next();
                    // A network entry that is not a JSON object throws JSONException, which ends
                    // the loop in the catch below before the list is set, so the previous disable
                    // list stays in place.
                    JSONObject jsonContextForNetwork = networkJsonContext.getJSONObject(network);
                    boolean enabled = jsonContextForNetwork.optBoolean("enabled", true);

                    if (!enabled) {
                        // Names are stored lowercase, for example NetA becomes neta.
                        networksToDisable.add(network.toLowerCase());
                    }
                }

                AdLog.d(LOG_TAG, String.format("Disabling network initialization for - %s", TextUtils.join(",", networksToDisable)));
                setNetworkDisableList(networksToDisable);
                AdLog.d(LOG_TAG, "Finished setting the list of networks to be disabled");
            }

        } catch (JSONException e) {
            AdLog.e(LOG_TAG, "Failed to parse JSON from network_init EOS experiment");
        }
    }

    /**
     * Device and SDK attributes sent to EOS alongside the targeting attributes; the locale and
     * country come from the default locale, so en_US gives locale en_US and country US.
     */
    private static Map<String, String> getZadeEOSAttributes() {
        Map<String, String> eosAttributes = new HashMap<>();

        eosAttributes.put("zade_version", version());
        eosAttributes.put("zade_device.os", "Android");
        eosAttributes.put("zade_device.osVersion", Build.VERSION.RELEASE);
        eosAttributes.put("zade_device.manufacturer", Build.MANUFACTURER);
        eosAttributes.put("zade_device.model", Build.MODEL);
        eosAttributes.put("zade_device.locale", Locale.getDefault().toString());
        eosAttributes.put("zade_device.country", Locale.getDefault().getCountry());

        return eosAttributes;
    }

    public static ZadeContext getZadeContext() {
        return mZadeContext;
    }

    public static MediatorContext getMediatorContext(){
        return mMediatorContext;
    }

    public ClientParameters getClientParameters(){ return mClientParameters; }

    /**
     * Replaces the factory's delegate only; mAdsDelegate, which receives the session and startup
     * callbacks, keeps the delegate passed to start.
     */
    public static void setAdsDelegate(AdsDelegate delegate) {
        INSTANCE.assertFactoryNotNull();
        INSTANCE.mFactory.setAdsDelegate(delegate);
    }

    public static void setMemoryThresholdEnabled(boolean isEnabled) {
        memoryThresholdEnabled = isEnabled;
    }
    public static void setMemoryThreshold(long threshold) {
        memoryThreshold = threshold;
    }
    public static boolean isMemoryThresholdEnabled() {
        return memoryThresholdEnabled;
    }
    public static long getMemoryThreshold() {
        return memoryThreshold;
    }
    /**
     * Create a Banner View with an ad slot.
     *
     * @param activityContext The Activity that is associated with the Banner View.
     * @param slotName        The mediation GamId associated with the Banner View.
     * @param maxWidth        The max width of the banner in pixels.
     * @param maxHeight       The max height of the banner in pixels.
     * @return A BannerView initialized with the parameters.
     */
    public static BannerView createBannerView(Activity activityContext, String slotName, int maxWidth, int maxHeight) {
        // assertStarted runs before the argument checks, so an unstarted manager throws
        // IllegalStateException even when the arguments are null.
        INSTANCE.assertStarted();

        AdLog.d(LOG_TAG, String.format("createBannerView called with activityContext: %s, slotName %s, maxAdSize (%d, %d)", activityContext, slotName, maxWidth, maxHeight));
        if (activityContext == null) {
            throw new NullPointerException("activityContext == null");
        }

        if (slotName == null) {
            throw new NullPointerException("slotName == null");
        }

        return INSTANCE.mFactory.createBannerView(activityContext, slotName, maxWidth, maxHeight);
    }

    /**
     * Create a DAPView with an ad slot.
     *
     * @param activityContext The Activity that is associated with the DAPView.
     * @param slotName        The mediation GamId associated with the DAPView.
     * @param maxWidth        The max width of the view in pixels.
     * @param maxHeight       The max height of the view in pixels.
     * @return A DAPView initialized with the parameters.
     */
    public static DAPView createDAPView(Activity activityContext, String slotName, int maxWidth, int maxHeight) {
        // Same order of checks as createBannerView: started state first, then non-null activity
        // and slot name.
        INSTANCE.assertStarted();

        if (activityContext == null) {
            throw new NullPointerException("activityContext == null");
        }

        if (slotName == null) {
            throw new NullPointerException("slotName == null");
        }

        return INSTANCE.mFactory.createDAPView(activityContext, slotName, maxWidth, maxHeight);
    }

    /**
     * Create a PrestitialAd object with the passed activityContext and slotId.
     *
     * @param activityContext The Activity that is associated with the Prestitial.
     * @param slotName        The mediation GamId for the slot associated with the Prestitial Ad.
     *                        This object manages resources related with the native Prestitial Ad.
     * @return A PrestitialAd initialized with the parameters.
     */
    public static PrestitialAd createPrestitialAd(Activity activityContext, String slotName) {
        // Only slotName is checked here; the activity goes to the factory as given.
        INSTANCE.assertStarted();

        AdLog.d(LOG_TAG, "createPrestitialAd called with activityContext: " + activityContext + " and slotName: " + slotName);
        if (slotName == null) {
            throw new NullPointerException("slotName == null");
        }
        return INSTANCE.mFactory.createPrestitialAd(activityContext, slotName);
    }

    /**
     * Create a InterstitialAd object with the passed activityContext and slotId.
     *
     * @param activityContext The Activity that is associated with the Interstitial.
     * @param slotName        The mediation GamId for the slot associated with the Interstitial Ad.
     *                        This object manages resources related with the native Interstitial Ad.
     * @return A InterstitialAd initialized with the parameters.
     */
    public static InterstitialAd createInterstitialAd(Activity activityContext, String slotName) {
        INSTANCE.assertStarted();

        AdLog.d(LOG_TAG, "createInterstitialAd called with activityContext: " + activityContext + " and slotName: " + slotName);
        if (slotName == null) {
            throw new NullPointerException("slotName == null");
        }

        return INSTANCE.mFactory.createInterstitialAd(activityContext, slotName);
    }

    /**
     * Create a interstitial controller Wrapper to avoid exposing unnecessary public method.
     *
     * @param activityContext The Activity that is associated with the Interstitial.
     * @param slotName        The mediation GamId for the slot associated with the Interstitial Ad.
     *                        This object manages resources related with the native Interstitial Ad.
     * @return A InterstitialController initialized with the parameter.
     */
    protected static InterstitialController createInterstitialControllerInternal(Activity activityContext, String slotName) {
        // Protected variant that returns the controller instead of a public ad wrapper, with the
        // same started and slot name checks.
        INSTANCE.assertStarted();

        AdLog.d(LOG_TAG, "createInterstitialControllerInternal called with activityContext: " + activityContext + " and slotName: " + slotName);
        if (slotName == null) {
            throw new NullPointerException("slotName == null");
        }

        return INSTANCE.mFactory.createInterstitialControllerInternal(activityContext, slotName);
    }

    /**
     * Create a {@link InterstitialAd} used to load a specific ad from Ad Engine.
     *
     * @param activityContext The {@link Activity} that is associated with the {@link InterstitialAd}.
     * @param slotNames       An array of slot GamIds.
     * @return A InterstitialAd initialized with the parameters.
     */
    public static InterstitialAd createInterstitialAd(Activity activityContext, String... slotNames) {
        // Overload taking several slot names; they are joined with commas only for the debug log
        // and passed to the factory as an array.
        INSTANCE.assertStarted();

        AdLog.d(LOG_TAG, "createInterstitialAd called with activityContext: " + activityContext + " and slotName: " + TextUtils.join(",", slotNames));

        return INSTANCE.mFactory.createInterstitialAd(activityContext, slotNames);
    }

    /**
     * Load Custom Content from the passed activity and the slotName
     */
    public static void loadCustomContent(Activity activity, CustomContentDelegate customContentDelegate, String slotName) {
        // A null slotName logs an error and returns, whereas the create methods throw
        // NullPointerException for it.
        INSTANCE.assertStarted();
        if(slotName == null) {
            AdLog.e(LOG_TAG, "slotName for loadCustomContent == null");
            return;
        }
        INSTANCE.mFactory.loadCustomContent(activity, customContentDelegate, slotName);
    }

    /**
     * Create a {@link RewardedAd} used to provide an Incentivized Ad experience.
     *
     * @param activityContext The {@link Activity} that is associated with the {@link RewardedAd}.
     * @param slotName        The mediation GamId associated with the {@link RewardedAd}.
     */
    public static RewardedAd createRewardedAd(Activity activityContext, String slotName) {
        INSTANCE.assertStarted();

        AdLog.d(LOG_TAG, "createRewardedAd called with Activity: " + activityContext + " and slotName: " + slotName);
        if (slotName == null) {
            throw new NullPointerException("slotName == null");
        }

        return INSTANCE.mFactory.createRewardedAd(activityContext, slotName);
    }

    /**
     * Create a {@link RewardedController} wrapper to avoid exposing unnecessary public method.
     *
     * @param activityContext The {@link Activity} that is associated with the {@link RewardedController}.
     * @param slotName        The mediation GamId associated with the {@link RewardedController}.
     */
    protected static RewardedController createRewardedControllerInternal(Activity activityContext, String slotName) {
        INSTANCE.assertStarted();

        AdLog.d(LOG_TAG, "createRewardedControllerInternal called with Activity: " + activityContext + " and slotName: " + slotName);
        if (slotName == null) {
            throw new NullPointerException("slotName == null");
        }

        return INSTANCE.mFactory.createRewardedControllerInternal(activityContext, slotName);
    }

    /**
     * Confirm with Meldelix Ads Engine that a game has rewarded an Incentivized Ad completion to the user.
     *
     * @param activityContext  The {@link Activity} that is associated with the {@link RewardedAd}.
     * @param incentivizedCredit The {@link IncentivizedCredit} representing the the completion of the
     *                         incentivized ad.
     */
    public static void completeActivity(Activity activityContext, IncentivizedCredit incentivizedCredit, CompleteActivityListener listener) {
        // The listener is handed to the factory, which reports the outcome of the confirmation
        // through it.
        INSTANCE.assertStarted();

        if (incentivizedCredit == null) {
            throw new NullPointerException("credit == null");
        }

        INSTANCE.mFactory.completeActivity(activityContext, incentivizedCredit, listener);
    }

    /**
     * Confirm with Meldelix Ads Engine that a game has rewarded an Incentivized Ad completion to the user.
     *
     * @param incentivizedCredit The {@link IncentivizedCredit} representing the the completion of the
     *                         incentivized ad.
     */
    public static void onProcessedCredit(IncentivizedCredit incentivizedCredit) {
        // Tells the factory's credit queue that the host finished processing this credit.
        INSTANCE.assertStarted();

        if (incentivizedCredit == null) {
            throw new NullPointerException("credit == null");
        }

        INSTANCE.mFactory.getIncentivizedCreditQueue().onCreditProcessed(incentivizedCredit);
    }

    /**
     * Builds the credit from its five fields and takes the same path, including the started check.
     */
    public static void onProcessedCredit(
        String impressionId,
        String creditId,
        String creditName,
        String creditValue,
        String creditSignature
    ) {
        IncentivizedCredit incentivizedCredit = new IncentivizedCredit(
            impressionId, creditId, creditName, creditValue, creditSignature
        );

        onProcessedCredit(incentivizedCredit);
    }


    /**
     * Also forwards the callback to MeldelixAdsTracker, so events from both classes reach the same
     * delegate.
     */
    public static void setTrackCallback(AdsTrackDelegate trackCallback) {
        mTrackCallback = trackCallback;
        MeldelixAdsTracker.setTrackCallback(mTrackCallback);
    }

    /**
     * Does nothing until a callback is set; setupAmazonPrebidData reports its outcomes through
     * this method.
     */
    public static void makeTrackCall(String category, String event, String status, String detail, String info1, String info2, String info3, String info4) {
        if (mTrackCallback != null) {
            mTrackCallback.makeTrackCall(category, event, status, detail, info1, info2, info3, info4);
        }
    }
    /**
     * Plain static flag that this class only stores and returns.
     */
    public static boolean gamTrackingEnabled = false;
    public static void setGamTrackingEnabled(boolean gamTrackingEnable) {
        gamTrackingEnabled = gamTrackingEnable;
    }
    public static boolean isGamTrackingEnabled() {
        return gamTrackingEnabled;
    }
    public static boolean isAmazonPrebidEnabled() {
        return isAmazonPrebidEnabled;
    }
    public static HashMap<String, AmazonPrebidConfigData> getAmazonPrebidConfigData() {
        return amazonPrebidData;
    }
    /**
     * Requires only the factory, which is why initialize can add custom.game_version and the EOS
     * attributes before startup completes; before initialize it throws IllegalStateException.
     */
    public static void addGlobalTargetingParameter(String key, AdTargetingValue value) {
        AdLog.d(LOG_TAG, "addGlobalTargetingParameter called with key: " + key + "and value: " + value);
        INSTANCE.assertFactoryNotNull();
        INSTANCE.mFactory.addGlobalContextParameter(key, value);
    }

    /**
     * Remove the value associated with key from the collection of global targeting parameters
     *
     * @param key the key of the targeting parameter to remove
     */
    public static void removeGlobalTargetingParameter(String key) {
        // Needs the factory like addGlobalTargetingParameter and throws IllegalStateException
        // before initialize.
        INSTANCE.assertFactoryNotNull();
        INSTANCE.mFactory.removeGlobalContextParameter(key);
    }

    /**
     * Clear the global targeting parameters
     */
    public static void removeAllGlobalTargetingParameters() {
        INSTANCE.assertFactoryNotNull();
        INSTANCE.mFactory.removeAllGlobalContextParameters();
    }

    /**
     * Stored even without a factory, so a value set before start is picked up by
     * createDefaultAdFactory.
     */
    public static void setAdEngineUrlOverride(String adEngineUrlOverride) {
        INSTANCE.mAdEngineUrlOverride = adEngineUrlOverride;
        if (INSTANCE.mFactory != null) {
            INSTANCE.mFactory.setAdEngineUrlOverride(adEngineUrlOverride);
        }
    }

    /**
     * Get the last full screen ad impression details.
     * @param context will be used to initialize the storage if necessary.
     */
    public static AdImpressionDetails getLastFullScreenImpressionDetails(Context context) {
        // Reads local storage directly, so it works whether or not the manager was started.
        return DefaultAdLocalStorage.getLastFullScreenAdImpressionDetails(context);
    }

    /**
     * Get the last banner impression details.
     * @param context will be used to initialize the storage if necessary.
     */
    public static AdImpressionDetails getLastBannerImpressionDetails(Context context) {
        return DefaultAdLocalStorage.getLastBannerAdImpressionDetails(context);
    }

    /**
     * Delegates to ZadeAppLoadId and returns its validation result to the caller.
     */
    public static ZadeAppLoadId.ValidationResult setAppLoadId(Long appLoadId) {
        return ZadeAppLoadId.INSTANCE.set(appLoadId);
    }

    private AdsDelegate mAdsDelegate;

    /**
     * Refuses to build once started. Every periodic service shares the one HandlerThread named
     * AdsPeriodicTasks. The remote and report services refer to each other, so the report service
     * is built from the remote service and then handed back through setReportService.
     */
    private static AdFactory createDefaultAdFactory(String appId,
                                                    int clientId,
                                                    AuthProvider authProvider,
                                                    AdTargetingParameters globalContextParameters,
                                                    ClientConfigOptions options) {
        if (INSTANCE.mStarted.get()) {
            throw new IllegalStateException("MeldelixAdsManager has already been started - cannot created default factory");
        }

        HandlerThread periodicHandlerThread = new HandlerThread("AdsPeriodicTasks");

        AdConfiguration configuration = new DefaultAdConfiguration(periodicHandlerThread);
        DefaultAdLocalStorage localStorage = new DefaultAdLocalStorage(configuration, periodicHandlerThread);
        AdRemoteService remoteService = new DefaultCacheableAdRemoteService(authProvider, configuration, clientId, globalContextParameters, INSTANCE.mAdEngineUrlOverride);
        DefaultAdReportService reportService = new DefaultAdReportService(remoteService, localStorage, configuration, periodicHandlerThread);
        DefaultIncentivizedCreditQueue incentivizedCreditQueue = new DefaultIncentivizedCreditQueue(reportService, configuration);
        DefaultAdStandInLoadService standInAdLoadService = new DefaultAdStandInLoadService(configuration);

        // Done after both services exist; the configuration also gets both so other components can
        // reach them through getConfiguration.
        remoteService.setReportService(reportService);

        configuration.setRemoteService(remoteService);
        configuration.setReportService(reportService);

        DefaultAdFactory.DefaultAdFactoryParameters factoryParameters = new DefaultAdFactory.DefaultAdFactoryParameters();
        factoryParameters.mConfiguration = configuration;
        factoryParameters.mLocalStorage = localStorage;
        factoryParameters.mRemoteService = remoteService;
        factoryParameters.mIncentivizedCreditQueue = incentivizedCreditQueue;
        factoryParameters.mReportService = reportService;
        factoryParameters.mAdServices = setupAdServices(configuration, options);
        factoryParameters.mStandInLoadService = standInAdLoadService;
        factoryParameters.mHandlerThread = periodicHandlerThread;
        // Null options are replaced by a default ClientConfigOptions for the factory, but mOptions
        // itself can stay null, which is why start() checks it before use.
        if (options != null) {
            factoryParameters.mClientConfigOptions = options;
        } else {
            factoryParameters.mClientConfigOptions = new ClientConfigOptions();
        }
        factoryParameters.mAppId = appId;
        factoryParameters.mClientId = clientId;

        return new DefaultAdFactory(factoryParameters);
    }

    /**
     * Each key and class name pair is loaded by reflection; an entry that cannot produce an
     * AdService is skipped with a warning, so the returned map can be empty.
     */
    private static Map<String, AdService> setupAdServices(AdConfiguration configuration,
                                                          ClientConfigOptions options) {
        Map<String, AdService> services = new HashMap<>();
        Map<String, String> classNamesByKey = createAdServiceClassNameByKeyMap(options);
        for (Map.Entry<String, String> classNameByKey : classNamesByKey.entrySet()) {
            String key = classNameByKey.getKey();
            String className = classNameByKey.getValue();

            AdService service = createAdService(className, configuration);
            if (service != null) {
                services.put(key, service);
            } else {
                Log.w(LOG_TAG, "Warning: " + className + " could not be found and the mediator will not be started. If your game is not integrated with this mediator, please ignore this message");
            }
        }
        return services;
    }

    private static final String CLIENT_MEDIATOR_KEY = "client.mediator";
    private static final String GAM_AD_SERVICE_KEY = "gam";
    private static final String GAM_AD_SERVICE_CLASS_NAME = "com.meldelix.sdk.mobileads.gamintegration.GAMService";
    /**
     * Maps the gam key to the GAMService class name; that is the only entry put into the map.
     */
    private static Map<String, String> createAdServiceClassNameByKeyMap(ClientConfigOptions options) {
        Map<String, String> classNamesByKey = new HashMap<>();
        classNamesByKey.put(GAM_AD_SERVICE_KEY, GAM_AD_SERVICE_CLASS_NAME);

        return classNamesByKey;
    }

    /**
     * Loads the class, takes its constructor accepting an AdConfiguration and invokes it with the
     * configuration; any result that is not an AdService, null included, makes this return null.
     */
    private static AdService createAdService(String className, AdConfiguration configuration) {
        Class<?> adServiceClass = ReflectionClass.load(className);
        ReflectionConstructor adServiceConstructor =
            new ReflectionConstructor(adServiceClass, AdConfiguration.class);

        Object adService =
            adServiceConstructor.invoke(configuration);

        if (adService instanceof AdService) {
            return (AdService) adService;
        }
        return null;
    }

    public Mediator getMediator() {
        return mMediator;
    }

    /**
     * The CCPA flag passed to the mediator is the negation of the player's CCPA consent. The
     * mediator is built for the context's type, initialized and its network SDKs pre-initialized
     * on the calling thread; initializeSdkIfNecessary is posted to the main looper so it runs
     * after the work already queued there.
     */
    private void initializeMediator(Context context, AdsDelegate adsDelegate, AdReportService reportService, MediatorContext mediatorContext) {
        MeldelixFacebookMediator.toggleCCPAStatus(!PrivacyConsent.getInstance().isPlayerCCPAConsent());
        mMediator = MediatorFactory.create(mediatorContext.getMediatorType());
        if (mMediator != null) {
            mMediator.initialize(context, adsDelegate, reportService, mediatorContext);
            mMediator.preInitializeNetworkSdks();

            //posting to the main thread (UI Thread) so the SDK initialization runs there later
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Reads the field when the runnable runs on the main thread.
                    mMediator.initializeSdkIfNecessary();
                }
            });
        } else {
            AdLog.e(LOG_TAG, "Failed to initialize " + mediatorContext.getMediatorType().toString() + " mediator");
        }
    }

    /**
     * Returns false when no mediator was created; otherwise the mediator's own result.
     */
    public static boolean showMediationDebugger() {
        if (INSTANCE.mMediator == null) {
            return false;
        }
        return INSTANCE.mMediator.showMediationDebugger();
    }

    public static MeldelixPrivacyPolicy getPrivacyPolicy() {
        return PrivacyConsent.getInstance();
    }

    public static AdsNetworkInfo getAdsNetworkInfo() {
        if (INSTANCE.mMediator == null){
            return null;
        }
        return INSTANCE.mMediator.getAdsNetworkInfo();
    }

    private AdFactory mFactory;

    AdFactory getAdFactory() {
        return mFactory;
    }

    /**
     * Reached here from onFetchAssignmentsComplete. The factory starts before client.mediator
     * targeting is added and before its report service is read, and PrivacyConsent is initialized
     * before initializeMediator reads the player's consent. mStarted is set before mInitializing
     * is cleared, after which ad creation methods pass assertStarted.
     */
    void start() {
        if (mStarted.get()) {
            return;
        }

        mFactory.start(mContext, mAdsDelegate, mOptions);
        // Carries the final mediator type after any EOS override, so ad requests are tagged with
        // the mediator actually initialized below.
        mFactory.addGlobalContextParameter(CLIENT_MEDIATOR_KEY, new AdTargetingValue(mMediatorContext.getMediatorType().toString()));
        toggleNetworksTestMode(this.mOptions != null && this.mOptions.isNetworksTestModeEnabled());

        PrivacyConsent.getInstance().initialize(mContext);

        MeldelixAdsImpressionTracker.getInstance().initialize(mAdsDelegate);

        AdReportService reportService = getAdFactory().getConfiguration().getReportService();

        // When ISAdQuality is off, the report records a not-attempted duration, a false result and
        // DisabledByNetworkInitEos so the skip is still reported.
        if (isISAdQualityEnabled) {
            AdLog.d(LOG_TAG, "ISAdQuality - initializing");
            initializeAdQualitySDK("ISAdQuality", reportService);
        } else {
            AdLog.d(LOG_TAG, "ISAdQuality - will not be initialized");
            reportService.reportAqInitialized(
                    AdQualityConstants.AQ_INIT_NOT_ATTEMPTED_DURATION,
                    false,
                    AdQualityInitErrorCode.DisabledByNetworkInitEos);
        }

        // Development mode starts only when options were supplied and enable it.
        if (mOptions != null && mOptions.isDevelopmentModeEnabled()) {
            DevelopmentModeController.start();
        }

        initializeMediator(mContext, mAdsDelegate, reportService, mMediatorContext);

        MeldelixMediationSettingsManager.getInstance().initialize(mContext);
        reportService.reportInitialized(PrivacyConsent.getInstance().isConsentExplicitlyYesAsInt());
        reportInitializedDetails(reportService);
        mStarted.set(true);
        mInitializing.set(false);

        // The only place memoryThresholdEnabled is read in this class.
        if (memoryThresholdEnabled) {
            AdLog.m(LOG_TAG, "Initializing ZADEAdsManager with MemoryThreshold Enabled", mContext);
        }
        // The user context is marked reward enabled and given the optional feature sendRequest
        // before the delegate is told that the session started.
        mZadeContext.getUserContext().setRewardEnabled(true);
        List<String> optionalFeatures = new ArrayList<>();
        optionalFeatures.add("sendRequest");
        mZadeContext.getUserContext().setOptionalFeatures(optionalFeatures);
        triggerSessionStartSuccessful();
        AdLog.d(LOG_TAG, "MeldelixAdsManager started with context: " + mContext + ", mediatorType: " + mMediatorContext.getMediatorType() + ", zadeContext: " + mZadeContext + ", factory: " + mFactory + ", delegate: " + mAdsDelegate + ", options: " + mOptions);
    }

    /**
     * If the factory yields no adapter, the flag is cleared so getAdQualityEnabled returns false,
     * and the report records ReflectionError with a not-attempted duration.
     */
    private void initializeAdQualitySDK(String adapterName, AdReportService reportService) {
        mAdQualityAdapter = AdQualityAdapterFactory.createAdQualityAdapterFactory(adapterName);

        if (mAdQualityAdapter != null) {
            mAdQualityAdapter.start(mContext, reportService);
        } else {
            isISAdQualityEnabled = false;
            AdLog.d(LOG_TAG, "mAdQualityAdapter is null, hence Ad Quality will not be initialized.");

            reportService.reportAqInitialized(
                    AdQualityConstants.AQ_INIT_NOT_ATTEMPTED_DURATION,
                    false,
                    AdQualityInitErrorCode.ReflectionError);
        }
    }

    /**
     * Runs on a shared pool thread, not the caller's. Device info is formatted as
     * manufacturer:model, the country comes from the default locale, and both advertiser values
     * are null when retrieveAdvertiserInfo returned an empty map.
     */
    private void reportInitializedDetails(final AdReportService reportService) {
        ServiceThreadPoolExecutor.getSharedThreadPool().execute(
            new Runnable() {
                @Override
                public void run() {
                    String deviceManufacturer = Build.MANUFACTURER;
                    String deviceModel = Build.MODEL;
                    String deviceInfo = String.format("%s:%s", deviceManufacturer, deviceModel);
                    String locale = Locale.getDefault().getCountry();
                    String eosExperimentAndVariantDetails = getEosExperimentsAndVariants();
                    Map<String, String> advertiserInfo = retrieveAdvertiserInfo();
                    String advertiserId = (advertiserInfo == null) ? null : advertiserInfo.get(MeldelixAdsManager.ADVERTISER_ID);
                    String limitedAdTrackingEnabled = (advertiserInfo == null) ? null : advertiserInfo.get(MeldelixAdsManager.LIMITED_AD_TRACKING_ENABLED);

                    reportService.reportInitializedDetails(deviceInfo, locale, eosExperimentAndVariantDetails, advertiserId, limitedAdTrackingEnabled);
                }
            }
        );
    }

    /**
     * Joins each assignment as key:variant separated by semicolons, in the map's iteration order.
     * For zade_banner with variant B and zade_config with variant A the builder holds
     * ;zade_banner:B;zade_config:A, and substring(1) drops the leading semicolon. An empty or null
     * map returns null and leaves eosAssignments unchanged.
     */
    private String getEosExperimentsAndVariants(){
        StringBuilder eosAssignmentsBuilder = new StringBuilder();
        Map<String, EOSAssignment> assignmentMap = mEOSManager.getAssignments();
        if (assignmentMap == null || assignmentMap.isEmpty()) {
            return null;
        }
        Iterator iterator = assignmentMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, EOSAssignment> mapElement = (Map.Entry<String, EOSAssignment>) iterator.next();
            eosAssignmentsBuilder.append(";").append(mapElement.getKey()).append(":").append(mapElement.getValue().getVariant());
        }
        eosAssignments = eosAssignmentsBuilder.substring(1);
        return eosAssignments;
    }

    /**
     * Returns an empty map, not null, when there is no proxy instance or the play services classes
     * are missing; otherwise it holds the ad id and the limited tracking flag as the string true
     * or false.
     */
    private Map<String, String> retrieveAdvertiserInfo() {
        Map<String, String> adIdInfo = new HashMap<>();
        final GooglePlayServicesProxy googlePlayServicesProxy = GooglePlayServicesProxy.getInstance();
        if(googlePlayServicesProxy == null) {
            return adIdInfo;
        }

        try {
            googlePlayServicesProxy.loadAdvertisingInfo(mContext);
        } catch(ClassNotFoundException e) {
            AdLog.e(LOG_TAG, "The GooglePlayServices SDK was not included", e);
            return adIdInfo;
        }

        adIdInfo.put(ADVERTISER_ID, googlePlayServicesProxy.getAdId());
        adIdInfo.put(LIMITED_AD_TRACKING_ENABLED, Boolean.toString(googlePlayServicesProxy.getLimitedAdTracking()));

        return adIdInfo;
    }

    /**
     * Resets both flags, destroys the factory, shuts the auth manager down and clears the factory
     * and client parameters. The auth and EOS managers are kept, so a later initialize reuses them
     * and creates new client parameters.
     */
    private void stop(Context context) {
        mStarted.set(false);
        mInitializing.set(false);

        if (mFactory != null) {
            mFactory.destroy();
        }

        mAuthManager.shutdown();

        mFactory = null;
        mClientParameters = null;
    }

    /**
     * Throws until the instance start() has set mStarted, which happens only after the EOS
     * assignments are applied.
     */
    private void assertStarted() {
        if (!INSTANCE.mStarted.get()) {
            throw new IllegalStateException("MeldelixAdsManager has not been started");
        }
    }

    /**
     * The enabled flag is cleared first so every early return leaves prebid off. An app key k
     * gives the account id amazon:k, which every track call below reports. A null key returns
     * before the map is touched, while every other failure sets the map to null.
     */
    private void setupAmazonPrebidData(String amazonAppKey, JSONArray amazonPrebidJsonContext) {

        isAmazonPrebidEnabled = false;
        if (amazonAppKey == null) {
            return;
        }

        String amazonAccountId = "amazon:" + amazonAppKey;

        amazonPrebidData = new HashMap<>();
        // An absent or empty config array for the mediator counts as missing data and is reported
        // as failed.
        if (amazonPrebidJsonContext == null || amazonPrebidJsonContext.length() == 0) {
            makeTrackCall(
                "ads_prebid",
                "initialize_library",
                "failed",
                "zade: config-data missing",
                amazonAccountId, null, null, null);
            amazonPrebidData = null;
            return;
        }

        int length = amazonPrebidJsonContext.length();
        // Every entry needs non-empty name, ad_unit and amazon_uuid strings and a non-negative
        // height and width; a single invalid or unparsable entry discards the whole map.
        for (int i = 0; i < length; i++) {
            try {
                JSONObject configJsonObject = amazonPrebidJsonContext.getJSONObject(i);

                String networkName = configJsonObject.getString("name");
                String adUnitID = configJsonObject.getString("ad_unit");
                String amazonUUID = configJsonObject.getString("amazon_uuid");
                int adHeight = configJsonObject.getInt("height");
                int adWidth = configJsonObject.getInt("width");

                if (TextUtils.isEmpty(networkName)
                    || TextUtils.isEmpty(adUnitID)
                    || TextUtils.isEmpty(amazonUUID)
                    || (adHeight < 0)
                    || (adWidth < 0)) {
                    makeTrackCall(
                        "ads_prebid",
                        "initialize_library",
                        "failed",
                        "zade: config-data invalid",
                        amazonAccountId, null, null, null);
                    amazonPrebidData = null;
                    return;
                }

                final AmazonPrebidConfigData newInstance = new AmazonPrebidConfigData(networkName,
                    adUnitID, amazonAppKey, amazonUUID, adHeight, adWidth);

                // The first entry for an ad unit wins; for two entries with ad_unit u1 the second
                // is dropped with a warning track call, and setup still succeeds.
                if (!amazonPrebidData.containsKey(adUnitID)) {
                    amazonPrebidData.put(adUnitID, newInstance);
                } else {
                    makeTrackCall(
                        "ads_prebid",
                        "initialize_library",
                        "warning",
                        "zade: duplicate adUnit entry",
                        amazonAccountId, null, null, null);
                }
            } catch (JSONException e) {
                makeTrackCall(
                    "ads_prebid",
                    "initialize_library",
                    "failed",
                    "zade: config-data parsing exception",
                    amazonAccountId, null, null, null);
                amazonPrebidData = null;
                return;
            }
        }

        // Reached only after every entry was checked, so the flag is true only while
        // amazonPrebidData holds at least one entry.
        isAmazonPrebidEnabled = true;
    }

    /**
     * Forwards the flag to MeldelixFacebookMediator.toggleFacebookTestMode, the only mediator this
     * method toggles.
     */
    private void toggleNetworksTestMode(boolean isTestModeEnabled) {
        MeldelixFacebookMediator.toggleFacebookTestMode(isTestModeEnabled);
    }


}
