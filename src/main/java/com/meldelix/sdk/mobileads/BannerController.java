package com.meldelix.sdk.mobileads;

import android.app.Activity;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * The BannerController class handles logic around timed ad rotation and view management for banner ads.
 */
class BannerController extends BaseBannerController implements BannerAdDelegateListener
{
    /**
     * The log tag.
     */
    private static final String LOG_TAG = BannerController.class.getSimpleName();
    /**
     * The medium rectangle value for the ad unit type preference.
     */
    private static final String MEDIUM_RECTANGLE = "Medium Rectangle";
    /**
     * The very generic banner type for the ad unit type preference.  If we do not know exactly what the unit type is, we assume it is a banner.
     */
    private static final String BANNER = "Banner";
    /**
     * The rectangle width.
     */
    private static final int RECTANGLE_WIDTH = 300;
    /**
     * The rectangle height.
     */
    private static final int RECTANGLE_HEIGHT = 250;

    /**
     * The BannerAdDelegate instance.
     */
    private BannerAdDelegate mBannerAdDelegate;

    /**
     * Constructor.
     *
     * @param activity   The Activity.
     * @param parameters The parameters.
     */
    public BannerController(Activity activity, BannerControllerParameters parameters)
    {
        // Runs the base constructor first so the slot name and context read by the log line below
        // are already assigned.
        super(activity, parameters);

        AdLog.m(LOG_TAG, "constructor called " + this.getAdSlotName() + " ", this.getActivityContext());
    }

    @Override
    public float getVolumeForExpandedBannerAd()
    {
        // Falls back to 1f when no delegate is set. The slot name is passed so that one delegate
        // can serve several slots.
        return this.mBannerAdDelegate != null ? this.mBannerAdDelegate.getVolumeForExpandedBannerAd(this.getAdSlotName()) : 1f;
    }

    @Override
    protected void notifyDelegateClickedAd()
    {
        if(this.mBannerAdDelegate != null)
        {
            this.mBannerAdDelegate.onClickedAd(this.getAdSlotName());
        }
    }

    @Override
    protected void notifyDelegateFailedAd()
    {
        if(this.mBannerAdDelegate != null)
        {
            this.mBannerAdDelegate.onFailedAd(this.getAdSlotName());
        }
    }

    @Override
    protected void notifyDelegateFailedMemoryThreshold(String message)
    {
        if(this.mBannerAdDelegate != null)
        {
            this.mBannerAdDelegate.onFailedMemoryThreshold(message, this.getAdSlotName());
        }
    }

    @Override
    protected void notifyDelegateDisplayedAd()
    {
        if(this.mBannerAdDelegate != null)
        {
            this.mBannerAdDelegate.onDisplayedAd(this.getAdSlotName());
        }
    }

    @Override
    protected void notifyDelegateLoadedAd()
    {
        // Loaded ad details are recomputed before the delegate hears onLoadedAd, so a delegate
        // reading them in the callback sees this ad's values and not the previous load's.
        this.setLoadedAdDetails();
        if(this.mBannerAdDelegate != null)
        {
            this.mBannerAdDelegate.onLoadedAd(this.getAdSlotName());
        }
    }

    @Override
    protected ImageCreativeAdapter.PlacementType getPlacementType()
    {
        return ImageCreativeAdapter.PlacementType.Banner;
    }

    @Override
    protected String determineAdUnitFormat()
    {
        String unitFormat = this.mCreativeAdapter.getAdUnitFormat();

        // Only a null format is inferred, from the creative size. Exactly 300x250 is reported as
        // "Medium Rectangle"; any other size, e.g. 320x50, is reported as "Banner". A non-null
        // format from the adapter is returned unchanged.
        if(unitFormat == null)
        {
            if (this.mCreativeAdapter.getWidth() == BannerController.RECTANGLE_WIDTH && this.mCreativeAdapter.getHeight() == BannerController.RECTANGLE_HEIGHT)
            {
                unitFormat = BannerController.MEDIUM_RECTANGLE;
            }
            else
            {
                unitFormat = BannerController.BANNER;
            }
        }
        return unitFormat;
    }

    @Override
    protected int getDefaultRotationInterval()
    {
        return this.getConfiguration().getDefaultBannerRotationInterval();
    }

    @Override
    protected LineItem.AdCreativeType getAdCreativeType(LineItem ad)
    {
        // A null ad gives a null creative type rather than an exception.
        return (ad != null) ? ad.getAdCreativeType() : null;
    }

    @Override
    protected float getOpacityForAd(LineItem adModel)
    {
        // Opacity comes from the first content item only. A missing ad or missing content gives
        // 1f.
        return ((adModel != null) && (adModel.getFirstAdContent() != null)) ? adModel.getFirstAdContent().getOpacity() : 1f;
    }

    /**
     * Sets the banner ad delegate for getting callbacks.
     *
     * @param bannerAdDelegate The BannerAdDelegate instance.
     */
    @Override
    public void setDelegate(BannerAdDelegate bannerAdDelegate)
    {
        // Null is accepted; every notify method checks for it, so passing null silences all
        // callbacks.
        this.mBannerAdDelegate = bannerAdDelegate;
    }

    /**
     * Check to see if we can set the loading details.
     * @return A boolean indicating whether or not we can set the loading details.
     */
    private boolean canSetLoadedAdDetails()
    {
        boolean hasPublisherRevenue = mQueuedCreativeAdapter != null && mQueuedCreativeAdapter.getPublisherRevenue() != null;
        boolean isThirdPartyAd = mQueuedAdResult != null && mQueuedAdResult.ad != null && mQueuedAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty;

        // All three must hold: the manager flag is on, the queued adapter reports publisher
        // revenue, and the queued ad is a ThirdParty creative.
        return MeldelixAdsManager.isOnLoadedIlrdEnabled() && hasPublisherRevenue && isThirdPartyAd;
    }

    /**
     * Set details we have from the loaded ad.
     */
    protected void setLoadedAdDetails()
    {
        // Initialize loaded ad details.
        this.mLoadedAdDetails = null;

        // If we should be sending details about the ads that we are loading, set it.
        if(this.canSetLoadedAdDetails())
        {
            // The null checks in canSetLoadedAdDetails guarantee the queued ad and adapter exist
            // here. Otherwise mLoadedAdDetails stays null, so values from an earlier load are
            // never reported.
            this.mLoadedAdDetails = new LoadedAdDetails(this.mQueuedAdResult.ad, this.mQueuedCreativeAdapter);
        }
    }
}
