package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.view.View;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.LineItem;

/**
 * Interface for Creative Adapters to implement.
 *
 */
public interface CreativeAdapter {

    /**
     * Validates the ad passed in to the adapter, performing adapter-specific
     * verifications.
     *
     * @return the validation result; its error message is set if the ad cannot be rendered
     */
    AdValidation validateAd();

    /**
     * Time to load this ad.
     */
    void loadAd(Context context);

    /**
     * Informs CreativeAdapter to show its ad.
     * @param container
     */
    void showAd(AdContainer container);

    /**
     * Only used if isDirect() = true
     */
    void showDirectAd(String surfaceName);

    /**
     * Close Allowed has changed.
     */
    void onCloseAllowedChanged();

    /**
     * Close requested, probably from AdContainer.
     */
    void requestClose();

    /**
     * Releases the ad; may also be called when the window is closed forcefully,
     * e.g. when the user hits Back or rotates the screen.
     */
    void destroyAd();

    /**
     * The ad is now visible to the user.
     */
    void onAdVisible();

    /**
     * The ad is no longer visible to the user.
     */
    void onAdHidden();

    //////////////////////////////////////////////////////////
    // Lifecycle events which are passed to creative by spec
    //////////////////////////////////////////////////////////

    void onCallerActivityResume();
    void onCallerActivityPause();

    //////////////////////////////////////////////////////////
    // Required for Controller "direct" flow.  NOOP otherwise.
    //////////////////////////////////////////////////////////

    boolean isDirect();

    //////////////////////////////////////////////////////////
    // Required for Controller "reuse" flow.  Return false otherwise.
    //////////////////////////////////////////////////////////

    boolean isSafeToReuse();
    /**
     * Both reuse checks return false for adapters outside the reuse flow.
     */
    boolean isSafeToRotate();
    /**
     * Receives the new line item when an adapter is reused, so the line item that created the
     * adapter may no longer apply.
     */
    void onReusedAd(LineItem lineItem);

    //////////////////////////////////////////////////////////
    // Optional Methods below
    //////////////////////////////////////////////////////////

    boolean isAdTranslucent();

	//////////////////////////////////////////////////////////
	// Explicit Click(s)
	//////////////////////////////////////////////////////////
	void doExplicitClick();

	//////////////////////////////////////////////////////////
	// Details of the loaded ad
	//////////////////////////////////////////////////////////
	AdContent getAdContent();
	/**
	 * Returns the rendered View. It is separate from getAdContent, which returns the ad's model
	 * object.
	 */
	View getContent();
	int getWidth();
	int getHeight();
	int getClientId();
	String getCreativeId();
	String getAdUnitFormat();
	/**
	 * Boxed return types here and on the revenue getters can be null. Unboxing a null value into
	 * long or double throws NullPointerException, so check before using it.
	 */
	Long getBannerAdSize();
	String getNetworkRequestID();
	String getNetworkLineItemId();
	String getNetworkLineItemName();
	String getNetworkType();
	String getNetworkName();
	String getEosNetworkName();
	String getAdGroupId();
	String getAdGroupName();
	String getPrecision();
	String getCountry();
	Double getRevenue();
	Double getPublisherRevenue();
	void clearRevenueData();
	/**
	 * Takes the impression id and precache duration as arguments rather than reading them from the
	 * adapter.
	 */
	void reportImpressionDetails(String impressionId, long precacheDuration);
}
