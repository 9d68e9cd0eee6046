package com.meldelix.sdk.mobileads;

import android.app.Activity;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.MemoryUtils;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Controller for prestitial ads. It builds on InterstitialController and only changes the
 * load frequency, the slot type and the delegate notifications.
 */
public class PrestitialController extends InterstitialController implements PrestitialAd, SelectAdsListener {
  private static final String LOG_TAG = PrestitialController.class.getSimpleName();
  PrestitialAdDelegate mAdDelegate;

  // The mNextAllowedLoad map is used for the control of prestitial load frequency for the App.
  private static Map<String, Date> mNextAllowedLoad = Collections.synchronizedMap(new HashMap<String, Date>());

  private PrestitialController(Activity activity, PrestitialControllerParameters parameters) {
    super(activity, parameters);
  }

  /**
   * Creates or retrieves a controller for the incoming parameters. If a previous instance already
   * existed, that instance is returned.  If it did not exist, a new instance is returned.
   *
   * @param activity the activity calling this.
   * @param parameters the parameters used to initialize the controller.
   *
   * @return the newly created or existing prestitial controller for the incoming parameters.
   */
  public static PrestitialController createInstance(Activity activity, PrestitialControllerParameters parameters) {
    // Controllers are cached per slot name, so every call for the same slot returns the same
    // instance, and its existing delegate and load state come with it.
    PrestitialController controller = (PrestitialController)getFullScreenAd(parameters.mSlotName);
    if (controller == null) {
        controller = new PrestitialController(activity, parameters);
        addInterstitialController(parameters.mSlotName, controller);
    }

    // Surfacing points are counted for both new and reused controllers, so each call to
    // createInstance adds one.
    incrementActiveNumOfSurfacingPoints(controller);

    return controller;
  }

  @Override
  protected boolean canRetryLoadForConfiguration(AdConfiguration config) {
    return config.shouldRetryPrestitialLoad();
  }

  /**
   * Fetch the prestitial. Loads are skipped until the next allowed load date for the slot has passed.
   */
  @Override
  public void precache() {
    Date now = new Date();
    // The map is static, so a slot's load window applies to every controller for that slot name,
    // including one created again later. The date is read before the memory check, which may
    // return early.
    Date nextAllowedDate = mNextAllowedLoad.get(getAdSlotName());

    // Enable this through feature flag
    if (MeldelixAdsManager.memoryFeatureEnabled) {
      AdLog.m(LOG_TAG, "precaching " + getAdSlotName(), getActivityContext());
      HashMap<String, Object> memInfo = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "Precaching " + this.getAdSlotName());
      getReportService().reportMemoryStats(getAdSlotName(), null, AdEvent.MemoryState.BeforePrecache, (Long)memInfo.get("USED_PSS"), (Long)memInfo.get("AVAILABLE_PSS"),
              MeldelixAdsManager.getMemoryThreshold(), (Long)memInfo.get("THRESHOLD_PSS"), (Long)memInfo.get("TOTAL_DEVICE_MEM"), (String)memInfo.get("MESSAGE"));

      // The memory report is always sent when the feature is on, but a failed threshold check
      // blocks the load only when threshold enforcement is also enabled.
      if (MeldelixAdsManager.isMemoryThresholdEnabled() && !(Boolean)memInfo.get("IS_WITHIN_MEMORY_THRESHOLD")) {
        this.handleAdLoadFailure(AdEvent.FailedLoadAdCause.MemoryThreshold, (String)memInfo.get("MESSAGE"));
        return;
      }
    }

    // Loads are skipped while now is at or before the stored date, including the exact same
    // millisecond. A slot with no stored date always loads.
    if (nextAllowedDate != null && !now.after(nextAllowedDate)) {
      AdLog.i(LOG_TAG, "Prestitial load skipped.");
      notifyDelegateSkippedLoad();
    } else {
      super.precache();
      // Enable this through feature flag
      if (MeldelixAdsManager.memoryFeatureEnabled) {
        HashMap<String, Object> memInfo = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "After precaching " + getAdSlotName());
        getReportService().reportMemoryStats(getAdSlotName(), null, AdEvent.MemoryState.AfterPrecache, (Long)memInfo.get("USED_PSS"), (Long)memInfo.get("AVAILABLE_PSS"),
                MeldelixAdsManager.getMemoryThreshold(), (Long)memInfo.get("THRESHOLD_PSS"), (Long)memInfo.get("TOTAL_DEVICE_MEM"), (String)memInfo.get("MESSAGE"));
      }
    }
  }

  /**
   * Displays the ad if it's available. If no ad is loading or loaded, does nothing except notify
   * ad delegates.
   */
  @Override
  public void showIfAvailable() {
    // Only the IDLE state counts as "no ad". A load that is still in progress goes to show(),
    // which can wait for it.
    if (mLoadState == BaseInterstitialController.Interstitial.LoadState.IDLE) {
      if (AdLog.isEnabled()) {
        AdLog.i(LOG_TAG, "An attempt to show an ad was made, but no ad was loading or loaded");
      }

      notifyDelegatesSkippedAd();
    } else {
      show(null, true, null);
    }
  }


  /**
   * If an ad is still loading while the display waits for it, reverts the display
   * state to idle before resetting the controller.
   */
  @Override
  void reset() {
    // Clears a pending wait-for-ad display so the reset controller does not show the ad when the
    // running load finishes.
    if (mLoadState == BaseInterstitialController.Interstitial.LoadState.LOADING_AD &&
            mDisplayState == BaseInterstitialController.Interstitial.DisplayState.WAITING_FOR_AD) {
      mDisplayState = BaseInterstitialController.Interstitial.DisplayState.IDLE;
      mAdCompleted = false;
    }
    super.reset();
  }

  /**
   * Indicate that you're done with this interstitial controller.
   * Unless the destruction is deferred, the delegate reference is released.
   */
  @Override
  public void destroy() {
    super.destroy();
    // When destruction is deferred, the delegate stays attached so callbacks that arrive later
    // still reach it.
    if (! mDestroyDeferred) {
      // Release any listener references
      mAdDelegate = null;
    }
  }


  /**
   * Prestitials are always shown.
   */
  @Override
  protected boolean shouldShowAd() {
    return true;
  }

  /**
   * Volume given by the delegate for this slot, or full volume when there is no delegate.
   */
  @Override
  public float getVolumeForAd() {
    if (mAdDelegate == null)
      return 1.0F;

    return mAdDelegate.getVolumeForAd(getAdSlotName());
  }

  /**
   * Line items of slot type `AdSlotType.Interstitial` are retyped as `AdSlotType.Prestitial` before validation.
   */
  @Override
  protected AdValidation validateAdModel(LineItem adModel) {
    // This changes the line item object itself, so any other holder of it sees the Prestitial slot
    // type from here on.
    if (adModel != null && LineItem.AdSlotType.Interstitial.equals(adModel.getAdSlotType())) {
      adModel.setAdSlotType(LineItem.AdSlotType.Prestitial);
    }
    return super.validateAdModel(adModel);
  }

  /**
   * Notifies the registered delegate that an ad was clicked.
   * @param notifier the component initiating the callback
   */
  @Override
  public void onClickedAd(CreativeAdapter notifier) {
    if (mAdDelegate != null) {
      mAdDelegate.onClickedAd(getAdSlotName());
    }
    // The delegate hears about the click before the base class handles it.
    super.onClickedAd(notifier);
  }

  // Delegates

  @Override
  public void setDelegate(PrestitialAdDelegate delegate) {
    mAdDelegate = delegate;
  }

  @Override
  void notifyDelegatesLoadedAd() {
    if (mAdDelegate != null) mAdDelegate.onLoadedAd(getAdSlotName());
  }

  @Override
  void notifyDelegatesFailedToLoadAd() {
    if (mAdDelegate != null) mAdDelegate.onFailedToLoadAd(getAdSlotName());
  }

  @Override
  void notifyDelegatesFailedMemoryThreshold(String message) {
    if (mAdDelegate != null) mAdDelegate.onFailedMemoryThreshold(message, getAdSlotName());
  }

  @Override
  void notifyDelegatesDisplayedAd() {
    if (mAdDelegate != null) {
      mAdDelegate.onDisplayedAd(getAdSlotName());
    }

    // The next-load window starts when the ad is displayed, not when it is loaded.
    int loadInterval = mAdResult.ad.getPrestitialLoadInterval();

    // Don't use a zero load interval
    if (loadInterval <= 0) {
      // An interval of zero or less from the ad falls back to the configured default. For example,
      // 30 seconds sets the next allowed load to now + 30,000 ms, and the 1000L keeps that
      // multiplication in long.
      loadInterval = getConfiguration().getDefaultPrestitialLoadIntervalSeconds();
    }

    // Set the next allowed load date
    mNextAllowedLoad.put(getAdSlotName(), new Date(System.currentTimeMillis() + loadInterval * 1000L));
  }

  @Override
  void notifyDelegatesFailedToDisplayAd(boolean adCompleted) {
    if (mAdDelegate != null) mAdDelegate.onFailedToDisplayAd(getAdSlotName());
  }

  @Override
  void notifyDelegatesDismissedAd() {
    if (mAdDelegate != null) mAdDelegate.onDismissedAd(getAdSlotName(), mRewardCreditGranted);
  }

  @Override
  void notifyDelegatesSkippedAd() {
    if (mAdDelegate != null) {
      mAdDelegate.onSkippedAd(getAdSlotName());
    }
  }

  /**
   * Called only from precache when the load window is still closed. It is separate from
   * notifyDelegatesSkippedAd, which reports a skipped show.
   */
  void notifyDelegateSkippedLoad() {
    if (mAdDelegate != null) mAdDelegate.onSkippedAdLoad(getAdSlotName());
  }
}
