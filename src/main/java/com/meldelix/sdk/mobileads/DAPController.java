/*
 * Drives a dynamic-ad-placement icon on top of the shared banner rotation logic, and can pair it
 * with an interstitial or rewarded full-screen ad carried inside a line item. presentAd takes the
 * queued result, copies its offer text, builds and precaches any full-screen ad, and passes
 * control to the base presentation only when an icon can be shown and the state is
 * READY_TO_ROTATE. Full-screen events come back through DAPFullScreenAdDelegate and reach the
 * app's DAPDelegate only when that ad has no other surfacing points. Dismissal, failure or a
 * destroy request tears the full-screen ad down, sets the load state to IDLE and restarts
 * rotation.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

public class DAPController extends BaseBannerController implements DAPDelegateListener, DAPFullScreenAdDelegate {
    private static final String LOG_TAG = DAPController.class.getSimpleName();
    private static final String DAP     = "DAP";
    private        String                  title;
    private        String                  subTitle;
    /**
     * Full-screen ad built from the current result's DapWithFullscreenAd line item, or null. Its
     * presence decides whether a plain Dap result may show an icon, and it gates delegate
     * forwarding.
     */
    private        BaseDAPFullScreenAd     baseFullScreenAd;
    private        DAPDelegate             mDAPDelegate;
    /**
     * Set by DAPView.showDAPIcon before showing; used for surfaced-impression reporting and passed
     * to the full-screen ad's show.
     */
    private        String                  mSurfaceName;

    public DAPController(Activity activity, BannerControllerParameters params) {
        super(activity, params);
        AdLog.m(LOG_TAG, "constructor called " + getAdSlotName() + " ", getActivityContext());
    }

    public String getSurfaceName() {
        return mSurfaceName;
    }

    @Override
    protected void reportImpression() {
        super.reportImpression();
        // A surfaced impression is reported only when a surface name was set. The network type
        // falls back to a placeholder string when no creative adapter is attached.
        if (!TextUtils.isEmpty(mSurfaceName)) {
            String networkType = "networkType_missing";
            if(mCreativeAdapter != null) {
                networkType = mCreativeAdapter.getNetworkType();
            }
            getReportService().reportImpressionSurfaced(mAdResult.ad, networkType, mSurfaceName, 0);
        } else {
            AdLog.w(LOG_TAG, "Empty surfaceName passed. You should be passing a non-empty surfaceName.");
        }
    }

    @Override
    public void setDelegate(DAPDelegate delegate) {
        mDAPDelegate = delegate;
    }

    @Override
    public float getVolumeForExpandedBannerAd() {
        // Defaults to full volume (1) when no app delegate is set.
        return mDAPDelegate != null ? mDAPDelegate.getVolumeForExpandedDAPAd(this) : 1;
    }

    @Override
    protected void notifyDelegateClickedAd() {
        if (mDAPDelegate != null) {
            mDAPDelegate.onClickedDAPIcon(this);
        }
    }

    @Override
    protected void notifyDelegateFailedAd() {
        if (mDAPDelegate != null) {
            mDAPDelegate.onFailedDAPIcon(this);
        }
    }

    @Override
    protected void notifyDelegateFailedMemoryThreshold(String message) {
        if (mDAPDelegate != null) {
            mDAPDelegate.onFailedMemoryThreshold(message, getAdSlotName());
        }
    }

    @Override
    protected void notifyDelegateDisplayedAd() {
        if (mDAPDelegate != null) {
            mDAPDelegate.onDisplayedDAPIcon(this);
        }
    }

    @Override
    protected void notifyDelegateLoadedAd() {
        if (mDAPDelegate != null) {
            mDAPDelegate.onLoadedDAPIcon(this);
        }

    }

    @Override
    protected ImageCreativeAdapter.PlacementType getPlacementType() {
        return ImageCreativeAdapter.PlacementType.DynamicAdPlacement;
    }

    @Override
    public String determineAdUnitFormat() {
        return DAP;
    }

    @Override
    public int getDefaultRotationInterval() {
        return getConfiguration().getDefaultDapRotationInterval();
    }

    @Override
    protected LineItem.AdCreativeType getAdCreativeType(LineItem adResult) {
        // Uses the line item's sub-type creative type rather than its top-level type; a null
        // result yields null.
        return adResult != null ? adResult.getSubTypeAdCreativeType() : null;
    }

    @Override
    protected void presentAd() {
        //Sending ad details to DAP icon.
        if (mQueuedCreativeAdapter != null && mQueuedCreativeAdapter.getAdContent() != null) {
            updateWithAdContent(mQueuedCreativeAdapter.getAdContent());
        }
        // The full-screen ad is rebuilt before the readiness check because isReadyToShowIcon
        // depends on whether one now exists and is available.
        loadFullScreenAdIfExists();
        if (isReadyToShowIcon() && mDisplayState == Banner.DisplayState.READY_TO_ROTATE) {
            super.presentAd();
        } else {
            // The queued result is adopted without presenting, so a later onLoadedFullScreenAd or
            // onAdContainerVisible can present it.
            mAdResult = mQueuedAdResult;
        }
    }

    //Is line item available for full screen DAP ad or regular DAP ad
    private boolean isReadyToShowIcon() {
        // A plain Dap result counts only when no full-screen ad was built. A result with a
        // full-screen ad waits until that ad reports itself available.
        boolean regularAdAvailable = baseFullScreenAd == null && mQueuedAdResult != null && mQueuedAdResult.ad != null && LineItem.AdCreativeType.Dap == mQueuedAdResult.ad.getAdCreativeType();
        boolean fullScreenAdAvailable = (baseFullScreenAd != null && baseFullScreenAd.isAvailable());
        return regularAdAvailable || fullScreenAdAvailable;
    }

    //Loading an interstitial or rewarded surfacing full screen DAP if exists
    private void loadFullScreenAdIfExists() {
        // Any earlier full-screen ad is destroyed first, so at most one exists at a time.
        destroyFullScreenAdIfExists();
        // The first DapWithFullscreenAd item whose DAP_ASSET content has sub-type Interstitial or
        // Rewarded wins, and the method returns after precaching it. Items without such content
        // are skipped and the search continues; its load outcome arrives later through
        // onLoadedFullScreenAd or onFailedToLoadFullScreenAd.
        for (LineItem lineItem : mQueuedAdResult.ads) {
            if (lineItem.getAdCreativeType() != LineItem.AdCreativeType.DapWithFullscreenAd) {
                continue;
            }
            AdContent adContent = getFullScreenAdContents(lineItem);
            if (adContent == null) {
                continue;
            }
            switch (LineItem.AdSlotType.getByKey(adContent.getSubType())) {
                case Interstitial:
                    baseFullScreenAd = new DAPInterstitialAd((Activity) getActivityContext(), adContent.getPayload(), this);
                    baseFullScreenAd.precache();
                    return;

                case Rewarded:
                    baseFullScreenAd = new DAPRewardedAd((Activity) getActivityContext(), adContent.getPayload(), this);
                    baseFullScreenAd.precache();
                    return;
            }
        }
    }

    //Updating the title and subtitle of ad to DAP icon
    private void updateWithAdContent(AdContent content) {
        title = content.getOfferText();
        subTitle = content.getOfferSubText();

    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    private AdContent getFullScreenAdContents(LineItem lineItem) {
        // Returns the first DAP_ASSET content, or null when there is none, which makes the caller
        // skip the item.
        for (AdContent adContent : lineItem.getAdContents()) {
            if (adContent.getContentClass() == AdContent.ContentClass.DAP_ASSET) {
                return adContent;
            }
        }
        return null;
    }

    @Override
    public void onFailedMemoryThresholdFullScreenAd(String errMessage, String adSlotName) {
        // For example, an interstitial also surfaced elsewhere reports hasOtherSurfacingPoints
        // true, so its memory failure is not passed to the DAP delegate.
        if (mDAPDelegate != null && fullScreenHasNoOtherSurfacingPoints()) {
            mDAPDelegate.onFailedMemoryThreshold(errMessage, adSlotName);
        }
    }

    @Override
    public void onDisplayedFullScreenAd() {
        if (mDAPDelegate != null && fullScreenHasNoOtherSurfacingPoints()) {
            mDAPDelegate.onDisplayedFullScreenAd(this);
        }
    }

    @Override
    public void onClickedFullScreenAd() {
        if (mDAPDelegate != null && fullScreenHasNoOtherSurfacingPoints()) {
            mDAPDelegate.onClickedFullScreenAd(this);
        }
    }

    @Override
    public void onFailedToDisplayFullScreenAd() {
        // Destroying the icon's creative adapter leaves mCreativeAdapter null, which
        // onAdContainerVisible reads as the first show after a full-screen load.
        destroyCreativeAdapter();
        if (mDAPDelegate != null && fullScreenHasNoOtherSurfacingPoints()) {
            mDAPDelegate.onFailedToDisplayFullScreenAd(this);
        }
        // Teardown comes after the delegate call so fullScreenHasNoOtherSurfacingPoints still sees
        // the ad while deciding whether to notify; destroying first would make that check always
        // true.
        destroyFullScreenAdIfExists();
    }

    @Override
    public void onFailedToLoadFullScreenAd() {
        if (mDAPDelegate != null && fullScreenHasNoOtherSurfacingPoints()) {
            mDAPDelegate.onFailedToLoadFullScreenAd(this);
        }
        destroyFullScreenAdIfExists();
        // After a failed load the result has no usable full-screen ad, so the load state goes to
        // IDLE and rotation restarts to fetch another result.
        updateLoadStateToIdleToPreventPresentAd();
        startRotation();
    }

    @Override
    public void onLoadedFullScreenAd() {
        // The icon is presented now only if the controller was already waiting in READY_TO_ROTATE;
        // otherwise onAdContainerVisible presents it later.
        if (mDisplayState == Banner.DisplayState.READY_TO_ROTATE) {
            super.presentAd();
        }

        if (mDAPDelegate != null && fullScreenHasNoOtherSurfacingPoints()) {
            mDAPDelegate.onLoadedFullScreenAd(this);
        }
    }

    @Override
    public void onDismissedFullScreenAd(boolean hasGrantedCredit) {
        destroyCreativeAdapter();
        if (mDAPDelegate != null && fullScreenHasNoOtherSurfacingPoints()) {
            mDAPDelegate.onDismissedFullScreenAd(this, hasGrantedCredit);
        }
        destroyFullScreenAdIfExists();
        // Same steps as destroyAndRotate, with the delegate notified in between; rotation is
        // stopped and then rotate requests a fresh result at once.
        stopRotation();
        updateLoadStateToIdleToPreventPresentAd();
        rotate();
    }

    @Override
    public float getVolumeForExpandedDAPAd() {
        return mDAPDelegate != null ? mDAPDelegate.getVolumeForExpandedDAPAd(this) : 1;
    }

    @Override
    public void destroy() {
        if (baseFullScreenAd != null) {
            baseFullScreenAd.destroy();
        }
        baseFullScreenAd = null;
        super.destroy();
    }

    private void destroyFullScreenAdIfExists() {
        if (baseFullScreenAd != null) {
            baseFullScreenAd.destroy();
            baseFullScreenAd = null;
        }
    }

    @Override
    public void onDestroyFullScreenAd() {
        // A destroy request from the full-screen ad drops the icon adapter and the full-screen ad
        // and rotates, without notifying the delegate.
        destroyAndRotate();
    }

    public IncentivizedReward reward() {
        // Null when no full-screen ad exists.
        return baseFullScreenAd != null ? baseFullScreenAd.reward() : null;
    }

    @Override
    public boolean openFullscreenAd() {
        // Returns true as soon as show is requested; a failed show arrives later through
        // onFailedToDisplayFullScreenAd.
        if (baseFullScreenAd != null) {
            baseFullScreenAd.show((Activity) getActivityContext(), mSurfaceName);
            return true;
        }
        return false;
    }

    public BaseDAPFullScreenAd getBaseFullScreenAd() {
        return baseFullScreenAd;
    }

    public void precache() {
        // Rotation starts here only while mIsPrecache is false.
        if (!mIsPrecache) {
            rotate();
        }
    }

    @Override
    protected float getOpacityForAd(LineItem ad) {
        return 0.0f; /** Control opacity through {@link DAPView#showDAPIcon(String)} **/
    }

    @Override
    public boolean isAdaptiveRotateEnabled() {
        return false;
    }

    /**
     * Together with the zero opacity and disabled adaptive rotation, icons load invisibly and stay
     * hidden until the container becomes visible.
     */
    @Override
    public boolean isBannerHiddenLoadEnabled() {
        return true;
    }

    @Override
    public void onAdContainerVisible(AdContainer ad) {
        if (mDisplayState == Banner.DisplayState.DISPLAYED_AD) {
            // The icon is already displayed.
            return;
        }

        // Three cases: a ready icon with no creative adapter forces READY_TO_ROTATE and presents;
        // a ready icon with an adapter reveals the loaded icon; anything else uses the base
        // handling.
        if (isReadyToShowIcon()) {
            if (isFirstShowAfterFullscreenAdLoaded()) {
                /*
                When an interstitial or rewarded surfacing DAP ad is loaded, mCreativeAdapter will be destroyed and set to null,
                onDismissedFullScreenAd or onFailedToDisplayFullScreenAd destroys mCreativeAdapter.
                Since this is the first show after loading fullscreen ad, set DisplayState to READY_TO_ROTATE so the presentAd would call super.presentAd.
                */
                updateDisplayStateToReadyToRotateToPresentIcon();
                super.presentAd();
            } else {
                showHiddenIcon(ad);
            }
        } else {
            super.onAdContainerVisible(ad);
        }

    }

    //Since the view from first load would be attached to a different view, instead of rotating, show the hidden icon.
    private boolean isFirstShowAfterFullscreenAdLoaded() {
        return mCreativeAdapter == null;
    }

    private void updateDisplayStateToReadyToRotateToPresentIcon() {
        mDisplayState = Banner.DisplayState.READY_TO_ROTATE;
    }

    private void showHiddenIcon(AdContainer ad) {
        super.onAdContainerVisible(ad);
        // Setting DISPLAYED_AD after the base call makes a second visibility event return early
        // instead of showing again.
        mDisplayState = Banner.DisplayState.DISPLAYED_AD;
    }

    public void setSurfaceName(String surfaceName) {
        this.mSurfaceName = surfaceName;
    }

    private void destroyAndRotate() {
        destroyCreativeAdapter();
        destroyFullScreenAdIfExists();
        stopRotation();
        updateLoadStateToIdleToPreventPresentAd();
        rotate();
    }

    //Determines if we are notifying DAPController delegate of fullscreen ads or not.
    //True if no fullscreen ad exists or the fullscreen ad has no other surfacing points.
    private boolean fullScreenHasNoOtherSurfacingPoints() {
        return baseFullScreenAd == null || (baseFullScreenAd != null && !baseFullScreenAd.hasOtherSurfacingPoints());
    }

    private void updateLoadStateToIdleToPreventPresentAd() {
        // IDLE is the state the rotation code expects before rotate starts a fresh load.
        mLoadState = Banner.LoadState.IDLE;
    }
}
