package com.meldelix.sdk.mobileads.customcontent;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pass Custom Content to the client. It contains interfaces for the client to
 * report click and interactions with the Custom Content Ad
 */
public class CustomContent {

	private static final String LOG_TAG = CustomContent.class.getSimpleName();

	private CustomContentController mController;
	private AdSlotResult mAdSlotResult;
	private LineItem mLineItem; //should always be of Line Item of Type custom content
	private JSONObject mJsonPayload;

	public CustomContent(CustomContentController controller,
			AdSlotResult adSlotResult, LineItem lineItem) {
		mController = controller;
		mAdSlotResult = adSlotResult;
		mLineItem = lineItem;
		
		// The payload is parsed only when the line item has exactly one ad content. With zero or
		// several contents, or a payload that is not a JSON object, mJsonPayload stays null and
		// only an error is logged.
		if(lineItem.getAdContents().size() == 1) {
			try {
				mJsonPayload = new JSONObject(lineItem.getAdContents().get(0).getPayload());
			} catch (JSONException e) {
				AdLog.e(LOG_TAG, "Exception caught while trying to create JSONObject from the payload");
			}
		} else {
			AdLog.e(LOG_TAG, "Custom Content Ad Contents is not size 1");
		}
	}

	/**
	 * Returns null when the constructor could not build the payload, so callers must check before
	 * reading it.
	 */
	public JSONObject getJsonPayload() {
		return mJsonPayload;
	}
	
	public long getLineItemID() {
		return mLineItem.getLineItemId();
	}

	public String getAdSlotName() {
		return mLineItem.getAdSlotName();
	}

	public long getCreativeId() {
		return mLineItem.getCreativeId();
	}

	/**
	 * Logs that you have taken an action on the Custom Content Ad
	 * however SDK is not handling anything as result of the click. I.e user 
	 * will still be doing some action on the UI even after this call.
	 * 
	 * @param customName 
	 * 				If you want to call this AdEvent something else
	 */
	public void trackClicked(String customName) {
		mController.getReportService().reportClick(mLineItem, customName);
	}
	
	/**
	 * Logs that you have taken an action on the Custom Content Ad
	 * and SDK is handling taking the user out of the app to the given URI.
	 * 
	 * @param url 
	 * 				The URI to open; it is also reported as the click name
	 */
	public void trackAndHandleClicked(String url)  {
		// The URL is reported as the click name before the controller tries to open it, so the
		// click is recorded even when opening fails.
		trackClicked(url);
		mController.trackAndHandleClick(mLineItem, url);
	}

	/**
	 * If there was an error displaying or even unable to download required assets, 
	 * please call this and provide a reason and description if available.
	 * 
	 * @param reason failed to display or downloaded asset reason
	 * @param description description of failure
	 */
	public void trackFailedToDisplay(AdEvent.FailedAdCause reason, String description)  {
		mController.getReportService().reportFailedAd(mLineItem.getAdSlotName(), mAdSlotResult, mController.getAdSlotType(), "", 0, 
				0, reason, description, 0);
	}
	
	/**
	 * Tell the Reporting Service that you have displayed the ad. You should only call this when you actually 
	 * render this ad on the UI.
	 */
	public void trackDisplayed() {
		AdLog.m(LOG_TAG, "display tracked " + getAdSlotName() + " ", mController.getActivityContext());
		mController.getReportService().reportDisplayedAd(mLineItem, 0, 0, 0);
	}

	/**
	 * Normally, you won't need these. Here just in case you want more information about the line item
	 * @return original line item
	 */
	public LineItem getLineItem() {
		return mLineItem;
	}

	/**
	 * Normally, you won't need these. Here just in case you want more information about the ad result
	 * @return AdSlotResult
	 */
	public AdSlotResult getAdResult() {
		return mAdSlotResult;
	}

	@Override
	public String toString() {
		// Shows only the line item id, e.g. "LineItem 42".
		return "LineItem " + getLineItemID();
	}

}
