package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.customcontent.CustomContentController;
import com.meldelix.sdk.mobileads.customcontent.CustomContentControllerParameters;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultAdFactory implements AdFactory {
    private static final String LOG_TAG = DefaultAdFactory.class.getSimpleName();

    private final AdConfiguration mConfiguration;
    private final IncentivizedCreditQueue mIncentivizedCreditQueue;
    private final AdLocalStorage mLocalStorage;
    private final AdRemoteService mRemoteService;
    private final AdReportService mReportService;
    /**
     * Null rather than empty when no named services were supplied. Every controller built through
     * setCommonBaseParameters receives this same map instance, or null.
     */
    private final HashMap<String, AdService> mAdServiceMap;
    private final String mAppId;
    private final int mClientId;
    private final ClientConfigOptions mClientConfigOptions;
    private final AdStandInLoadService mStandInLoadService;
    /**
     * Not final because destroy clears it. HandlerThread.start may be called only once per thread,
     * so a factory can be started only once.
     */
    private HandlerThread mHandlerThread;
    /**
     * Makes pause and resume idempotent: a repeated call in the same state does nothing.
     */
    private boolean mPaused;

    /**
     * Carrier for constructor inputs. The constructor reads each field once and copies the service
     * map instead of keeping it.
     */
    static class DefaultAdFactoryParameters {
        AdConfiguration mConfiguration;
        IncentivizedCreditQueue mIncentivizedCreditQueue;
        AdLocalStorage mLocalStorage;
        AdRemoteService mRemoteService;
        AdReportService mReportService;
        Map<String, AdService> mAdServices;
        String mAppId;
        int mClientId;
        ClientConfigOptions mClientConfigOptions;
        AdStandInLoadService mStandInLoadService;
        HandlerThread mHandlerThread;
    }

    DefaultAdFactory(DefaultAdFactoryParameters adFactoryParameters) {
        mConfiguration = adFactoryParameters.mConfiguration;
        mIncentivizedCreditQueue = adFactoryParameters.mIncentivizedCreditQueue;
        mLocalStorage = adFactoryParameters.mLocalStorage;
        mRemoteService = adFactoryParameters.mRemoteService;
        mReportService = adFactoryParameters.mReportService;
        mClientConfigOptions = adFactoryParameters.mClientConfigOptions;
        mStandInLoadService = adFactoryParameters.mStandInLoadService;

        // A null or empty map collapses to null, which modifyAdService treats as no named
        // services. Otherwise the entries are copied into a new HashMap, so later changes to the
        // caller's map do not reach the factory.
        if (adFactoryParameters.mAdServices == null || adFactoryParameters.mAdServices.isEmpty()) {
            mAdServiceMap = null;
        }
        else {
            mAdServiceMap = new HashMap<>();
            mAdServiceMap.putAll(adFactoryParameters.mAdServices);
        }

        mAppId = adFactoryParameters.mAppId;
        mClientId = adFactoryParameters.mClientId;
        mHandlerThread = adFactoryParameters.mHandlerThread;
    }

    /********** Startup Methods **********/

    @Override
    public void start(Context context, AdsDelegate adsDelegate, ClientConfigOptions clientConfigOptions) {
        // Started before any service is started. A second call to start throws
        // IllegalThreadStateException, because a thread cannot be started twice.
        mHandlerThread.start();

        mConfiguration.start(context, adsDelegate, clientConfigOptions);
        mLocalStorage.start(context, adsDelegate, clientConfigOptions);
        mIncentivizedCreditQueue.start(context, adsDelegate, clientConfigOptions);
        mRemoteService.start(context, adsDelegate, clientConfigOptions);
        mReportService.start(context, adsDelegate, clientConfigOptions);
        if (clientConfigOptions != null && clientConfigOptions.isStandInAdLoadEnabled()) {
            mStandInLoadService.start(context, adsDelegate, clientConfigOptions);
        }
        // The GAM service is started regardless of the stand-in ad option
        modifyAdService(context, adsDelegate, clientConfigOptions, "gam", 1);

        // The configuration update is posted to the main looper instead of running inline.
        // beginUpdatingConfig therefore runs on the main thread after start returns and after any
        // messages already queued there.
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                mConfiguration.beginUpdatingConfig();
            }
        };
        handler.post(runnable);
    }

    /**
     * Dispatches one lifecycle operation to the named entry of mAdServiceMap: 1 start, 2
     * setAdsDelegate, 3 pause, 4 resume, 5 destroy. It does nothing when the map is null or empty,
     * the name is null or absent, the code is outside 1..5 or the mapped service is null. For
     * example, modifyAdService(null, null, null, "gam", 3) pauses the "gam" service if one was
     * configured and is a no-op otherwise.
     */
    private void modifyAdService(Context context, AdsDelegate adsDelegate, ClientConfigOptions clientConfigOptions,
                                 String adServiceName, int operation) {
        if (mAdServiceMap != null
                && !mAdServiceMap.isEmpty()
                && adServiceName != null
                && operation <= 5
                && operation >= 1
                && mAdServiceMap.containsKey(adServiceName)) {

            AdService adService = mAdServiceMap.get(adServiceName);

            if (adService == null) {
                return;
            }

            switch (operation) {
                case 1: {
                    // A null context skips start, so the lifecycle calls that pass null context
                    // never start a named service.
                    if (context != null) {
                        adService.start(context, adsDelegate, clientConfigOptions);
                    }
                    break;
                }
                case 2: {
                    // A null delegate is skipped rather than cleared on the service.
                    if (adsDelegate != null) {
                        adService.setAdsDelegate(adsDelegate);
                    }
                    break;
                }
                case 3: {
                    adService.pause();
                    break;
                }
                case 4: {
                    adService.resume();
                    break;
                }
                case 5: {
                    adService.destroy();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Must be the last call on the factory. It tears down every held service and then both named
     * services. It then quits and drops the handler thread, which start and a second destroy both
     * dereference.
     */
    @Override
    public void destroy() {
        mConfiguration.destroy();
        mLocalStorage.destroy();
        mRemoteService.destroy();
        mReportService.destroy();
        if(mStandInLoadService != null) {
            mStandInLoadService.destroy();
        }
        mIncentivizedCreditQueue.destroy();
        // Will call destroy method on standInAd service, if it exists(configured)
        modifyAdService(null, null, null, "standInAd", 5);
        // Will call destroy method on gam service, if it exists(configured)
        modifyAdService(null, null, null, "gam", 5);

        mHandlerThread.quit();
        mHandlerThread = null;
    }

    /********** Delegates **********/
    @Override
    public void setAdsDelegate(AdsDelegate adsDelegate) {
        // The delegate goes to every held service and to both named services. A null delegate
        // still reaches the held services but is skipped for the named ones by modifyAdService.
        mConfiguration.setAdsDelegate(adsDelegate);
        mLocalStorage.setAdsDelegate(adsDelegate);
        mRemoteService.setAdsDelegate(adsDelegate);
        mReportService.setAdsDelegate(adsDelegate);
        if (mStandInLoadService != null) {
            mStandInLoadService.setAdsDelegate(adsDelegate);
        }
        mIncentivizedCreditQueue.setAdsDelegate(adsDelegate);
        // Will set the delegate on standInAd service, if it exists(configured)
        modifyAdService(null, adsDelegate, null, "standInAd", 2);
        // Will set the delegate on gam service, if it exists(configured)
        modifyAdService(null, adsDelegate, null, "gam", 2);
    }

    /********** Config Update **********/

    @Override
    public AdConfiguration getConfiguration() {
        return mConfiguration;
    }

    /********** Global Targeting Parameters **********/

    @Override
    public void addGlobalContextParameter(String key, AdTargetingValue value) {
        // Global targeting parameters live only in the remote service; the factory keeps no copy
        // of them.
        mRemoteService.addGlobalContextParameter(key, value);
    }

    @Override
    public void removeGlobalContextParameter(String key) {
        mRemoteService.removeGlobalContextParameter(key);
    }

    @Override
    public void removeAllGlobalContextParameters() {
        mRemoteService.removeAllGlobalContextParameters();
    }

    /********** Ad View Builders **********/

    @Override
    public BannerView createBannerView(Activity activity, String slotName, int maxAdWidth, int maxAdHeight) {
        // The controller is built around the view's own ad container and given the size limit.
        // Only then is it attached to the view through initialize.
        BannerView bannerView = new BannerView(activity);
        BannerControllerParameters bannerControllerParameters = createBannerParameters(slotName, bannerView.getAdContainer());
        BannerController bannerViewController = new BannerController(activity, bannerControllerParameters);
        bannerViewController.setMaxAdSize(maxAdWidth, maxAdHeight);

        bannerView.initialize(bannerViewController);

        return bannerView;
    }

    @Override
    public DAPView createDAPView(Activity activity, String slotName, int maxAdWidth, int maxAdHeight) {
        DAPView dapView = new DAPView(activity);

        // Same setup as createBannerParameters, inlined, with the Banner slot type. Unlike
        // createBannerView, no maximum ad size is set on the controller.
        BannerControllerParameters bannerAdParameters = new BannerControllerParameters();
        setCommonBaseParameters(bannerAdParameters, slotName, LineItem.AdSlotType.Banner);
        bannerAdParameters.mAdContainer = dapView.getAdContainer();

        DAPController dapController = new DAPController(activity, bannerAdParameters);
        dapView.initialize(dapController);
        return dapView;
    }

    /********** Ad Controller Builders **********/

    @Override
    public PrestitialAd createPrestitialAd(Activity activity, String slotName) {
        return PrestitialController.createInstance(activity, createPrestitialParameters(slotName));
    }

    @Override
    public InterstitialAd createInterstitialAd(Activity activity, String slotName) {
        return createInterstitialControllerInternal(activity, slotName);
    }

    @Override
    public InterstitialAd createInterstitialAd(Activity activity, String ... slotNames) {
        // A single name takes the plain single-slot path instead of the parallel wrapper.
        if (slotNames.length == 1) {
            return createInterstitialAd(activity, slotNames[0]);
        }

        // Duplicate names collapse in the set, so ("a", "b", "a") yields two controllers. The set
        // keeps no order, and zero names give an empty controller list.
        Set<String> slotNameSet = new HashSet<>(Arrays.asList(slotNames));
        return new ParallelInterstitialController(createInterstitialAds(activity, slotNameSet), mRemoteService, mReportService, mConfiguration);
    }

    @Override
    public InterstitialController createInterstitialControllerInternal(Activity activity, String slotName) {
        return InterstitialController.createInstance(activity, createInterstitialParameters(slotName));
    }

    @Override
    public RewardedAd createRewardedAd(Activity activity, String slotName) {
        return createRewardedControllerInternal(activity, slotName);
    }

    @Override
    public RewardedController createRewardedControllerInternal(Activity activity, String slotName) {
        return RewardedController.createInstance(activity, createRewardedParameters(slotName));
    }

    /********** Incentivized Credits **********/

    @Override
    public IncentivizedCreditQueue getIncentivizedCreditQueue() {
        return mIncentivizedCreditQueue;
    }

    /********** SuperClass Methods **********/

    @Override
    public void pause() {
        // A repeated pause returns here, so each service is paused at most once before the next
        // resume.
        if (mPaused) {
            return;
        }
        mPaused = true;

        // Services pause in a fixed order. Among named services only "gam" is paused and resumed;
        // "standInAd" is reached only by setAdsDelegate and destroy.
        mConfiguration.pause();
        mLocalStorage.pause();
        mRemoteService.pause();
        mReportService.pause();
        if (mStandInLoadService != null) {
            mStandInLoadService.pause();
        }
        mIncentivizedCreditQueue.pause();
        // Will call pause method on gam service, if it exists(configured)
        modifyAdService(null, null, null, "gam", 3);
    }

    @Override
    public void resume() {
        // Resume without an earlier pause does nothing.
        if (!mPaused) {
            return;
        }

        mConfiguration.resume();
        mLocalStorage.resume();
        mRemoteService.resume();
        mReportService.resume();
        if (mStandInLoadService != null) {
            mStandInLoadService.resume();
        }
        mIncentivizedCreditQueue.resume();
        // Will call resume method on gam service, if it exists(configured)
        modifyAdService(null, null, null, "gam", 4);

        // Cleared only after every service has resumed, so isPaused stays true while resume is
        // still running.
        mPaused = false;
    }

    @Override
    public boolean isPaused() {
        return mPaused;
    }

    @Override
    public void setAdEngineUrlOverride(String url) {
        mRemoteService.setAdEngineUrlOverride(url);
    }

    /********** StandInAd ********/
    @Override
    public void startStandInAdLoad(Context context, AdsDelegate adsDelegate) {
        if (mStandInLoadService != null) {
            mStandInLoadService.start(context, adsDelegate, mClientConfigOptions);
        }
    }

    /********** Activity Completion **********/

    @Override
    public void completeActivity(Context context, IncentivizedCredit incentivizedCredit, CompleteActivityListener listener) {
        mRemoteService.completeActivity(context, incentivizedCredit, listener);
    }

    /********** Custom Content **********/

    @Override
    public void loadCustomContent(Activity activity, CustomContentDelegate customContentDelegate, String slotName) {
        // Custom content does not use setCommonBaseParameters, so its controller gets no named ad
        // service map. The factory builds the controller, tells it to load and keeps no reference
        // to it.
        CustomContentControllerParameters params = new CustomContentControllerParameters();

        params.mRemoteService = mRemoteService;
        params.mReportService = mReportService;
        params.mConfiguration = mConfiguration;

        params.mSlotName = slotName;
        params.mSlotType = LineItem.AdSlotType.CustomContent;
        params.mAppId = mAppId;
        params.mClientId = mClientId;
        params.delegate = customContentDelegate;
        params.mClientConfigurationOptions = mClientConfigOptions;

        CustomContentController customContentController = new CustomContentController(activity, params);
        customContentController.loadCustomContent();
    }

    private BannerControllerParameters createBannerParameters(String slotName, AdContainer adContainer) {
        BannerControllerParameters params = new BannerControllerParameters();
        setCommonBaseParameters(params, slotName, LineItem.AdSlotType.Banner);

        params.mAdContainer = adContainer;

        return params;
    }

    /**
     * Prestitial, interstitial and rewarded parameters also carry the shared incentivized credit
     * queue. Banner parameters carry the ad container instead.
     */
    private PrestitialControllerParameters createPrestitialParameters(String slotName) {
        PrestitialControllerParameters params = new PrestitialControllerParameters();
        setCommonBaseParameters(params, slotName, LineItem.AdSlotType.Prestitial);

        params.mIncentivizedCreditQueue = mIncentivizedCreditQueue;
        return params;
    }

    private InterstitialControllerParameters createInterstitialParameters(String slotName) {
        InterstitialControllerParameters params = new InterstitialControllerParameters();
        setCommonBaseParameters(params, slotName, LineItem.AdSlotType.Interstitial);

        params.mIncentivizedCreditQueue = mIncentivizedCreditQueue;
        return params;
    }

    private RewardedControllerParameters createRewardedParameters(String slotName) {
        RewardedControllerParameters params = new RewardedControllerParameters();
        setCommonBaseParameters(params, slotName, LineItem.AdSlotType.Rewarded);

        params.mIncentivizedCreditQueue = mIncentivizedCreditQueue;
        return params;
    }

    /**
     * Shared by every slot builder. The same service instances and the same mAdServiceMap
     * reference, possibly null, go into each parameters object, so controllers share them rather
     * than receiving copies.
     */
    private void setCommonBaseParameters(BaseAdSlotControllerParameters params, String slotName, LineItem.AdSlotType slotType) {
        params.mAppId = mAppId;
        params.mClientId = mClientId;

        params.mRemoteService = mRemoteService;
        params.mReportService = mReportService;
        params.mConfiguration = mConfiguration;
        params.mAdServiceMap = mAdServiceMap;
        params.mClientConfigurationOptions = mClientConfigOptions;

        params.mSlotName = slotName;
        params.mSlotType = slotType;
    }

    /**
     * Each slot gets its own controller through createInterstitialAd. The cast holds because that
     * path returns the InterstitialController built by createInterstitialControllerInternal.
     */
    private List<InterstitialController> createInterstitialAds(Activity activity, Set<String> slotNames) {
        List<InterstitialController> interstitialControllers = new ArrayList<>();
        for (String slotName : slotNames) {
            InterstitialController interstitialController = (InterstitialController)createInterstitialAd(activity, slotName);
            interstitialControllers.add(interstitialController);
        }
        return interstitialControllers;
    }
}
