package com.meldelix.sdk.mobileads;

import android.app.Activity;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;

/**
 * Contract for a full screen ad source: precache, check availability, then show with a surface
 * name for reporting. Call destroy() to release resources.
 */
public interface BaseDAPFullScreenAd extends FullScreenAdObserver {

    /**
     * Indicates whether this DAP instance has other surfacing points in addition to full screen ads.
     *
     * @return true if how the ad is surfaced is not limited to only full screen ad; false, otherwise.
     */
    boolean hasOtherSurfacingPoints();

    /**
     * Precache an ad for display in advance.
     */
    void precache();

    /**
     * Indicates whether this instance has an ad available to be shown.
     */
    boolean isAvailable();

    /**
     * Returns the details of the currently loaded ad for this Adview
     */
    LoadedAdDetails getLoadedAdDetails();

    /**
     * Release any resources associated with the ad view.
     */
    void destroy();

    /**
     * Triggers this instance to show an ad, inside the given Activity.
     *
     * @param activity Activity in which the ad should be shown
     * @param surfaceName Surfacing Name to report.
     */
    void show(Activity activity, String surfaceName);

    /**
     * Returns the incentivized reward tied to showing an ad, if any.
     *
     * @return null by default
     */
    default IncentivizedReward reward() {
        // Implementations without an incentive keep this default, so callers must handle a null
        // reward.
        return null;
    }
}
