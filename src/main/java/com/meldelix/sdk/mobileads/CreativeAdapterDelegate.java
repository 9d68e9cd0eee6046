package com.meldelix.sdk.mobileads;

import android.view.View;

/**
 * CreativeDelegate is a contract with the Controller to do some business things.
 *
 * Methods are delegated from both controller and creative adapters, depending on which one is managing
 * the particular code.
 */
public interface CreativeAdapterDelegate {

	// Ad Loading flow
	void onLoadedAd(CreativeAdapter creativeAdapter);
	/**
	 * Every callback passes the adapter itself, so one delegate can serve several adapters and
	 * tell them apart.
	 */
	void onFailedToLoadAd(CreativeAdapter creativeAdapter, String errorMessage);

	// Controller "direct" resolved flow, NOOP if not direct.
	void onDisplayedDirectAd(CreativeAdapter creativeAdapter);
	/**
	 * Unlike onFailedToLoadAd, a display failure carries no message.
	 */
	void onFailedToDisplayDirectAd(CreativeAdapter creativeAdapter);

	/**
	 * The direct ad has been closed and is ready to be dismissed.
	 */
	void onDirectAdClosed(CreativeAdapter creativeAdapter);

	/**
	 * The user has clicked the ad.
	 * @param creative the adapter that was clicked
	 */
	void onClickedAd(CreativeAdapter creative);

	/**
	 * Called when a creative adapter requests to be closed.
	 * @param adapter
	 */
	void onCreativeAdapterRequestClose(final CreativeAdapter adapter);

	// You've earned a credit--report it to the server.
	void onIncentivizedAdCredit();

	//////////////////////////////////////////////////////////
	// Used by creatives to determine close button behavior.
	//////////////////////////////////////////////////////////

	/**
	 * Ask if P&E Creative Adapter needs to show a close button.
	 * @return True, if Close must be performed
	 */
	boolean isCloseAllowed();

	/**
	 * Set close-ability: True, close button will appear somehow.
	 */
	void setCloseAllowed();

	/**
	 * Called when ad is requested to be collapsed from MRAID
	 */
	void onAdCollapsed();

	/**
	 * Called when ad is requested to be resized from MRAID
	 */
	void onAdResized();

	//////////////////////////////////////////////////////////
	// Optional Methods below
	//////////////////////////////////////////////////////////

    /**
     * Service method for creative to pass-through the open URL hook to the client application.
     * @param url URL to open.
     * @return true if successful
     */
    boolean openURL(String url);

	/**
	 * Restarts the delay before the close button is allowed.
	 */
	void restartCloseDelay();

	/**
	 * Pauses the close delay timer.
	 */
	void pauseCloseDelayTimer();

	/**
	 * Resumes the close delay timer.
	 */
	void resumeCloseDelayTimer();

	/**
	 * Requests from the creative adapter the current media playback volume level.
	 * @return the volume level
	 */
	float getVolumeForAd();

	/**
	 * Requests the controller to handle a W2E Serial proceed.
	 */
	void handleSerialW2EProceed();

	void onCreatedView(View view, CreativeAdapter creativeAdapter);

	void onReceivedIlrd();

	boolean openFullscreenAd();
}
