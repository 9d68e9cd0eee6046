/*
 * Loads custom content ads for one ad slot. loadCustomContent asks the remote service to select
 * ads under this controller's request id, and the service calls back onSelectAdsComplete. That
 * callback wraps each valid line item in a CustomContent and hands the list to the delegate, or
 * reports a load failure to both the delegate and the report service. CustomContent objects call
 * back into trackAndHandleClick and use the controller's report service and context.
 */
package com.meldelix.sdk.mobileads.customcontent;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.BaseAdSlotController;
import com.meldelix.sdk.mobileads.SelectAdsListener;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.util.URLRedirect;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class CustomContentController extends BaseAdSlotController implements SelectAdsListener{
	
	public static final String LOG_TAG = CustomContentController.class.getSimpleName();

	private String mRequestId;
	private CustomContentDelegate mDelegate;

	public CustomContentController(Activity activity , CustomContentControllerParameters params) {
		super(activity, params);
		AdLog.m(LOG_TAG, "contructor called " + getAdSlotName() + " ", getActivityContext());
		// The id is made once here and never replaced, so every load from this controller sends
		// the same id that onSelectAdsComplete later compares.
		getAndUpdateRequestId();
		mDelegate = params.delegate;
	}
	
	/**
	 * Kicks off loading Custom Content with the AdSlotName 
	 * provided upon construction of this controller
	 * 
	 */
	public void loadCustomContent() {
		// Requests only this slot, capped at the configured maximum number of custom content line
		// items, with this controller as the listener.
		getRemoteService().selectAds(Collections.singletonList(getAdSlotName()), mRequestId, getLocalTargetingParameters(), 
				getConfiguration().getMaxCustomContentLineItems(), this);
		// Every load duration reported later is measured from this time.
		mLoadStartTime = System.currentTimeMillis();
		getReportService().reportLoadAd(getAdSlotName(), getAdSlotType(), mRequestId, false, null);
	}


	@Override
	public void onSelectAdsComplete(String requestId,
			List<AdSlotResult> selectedAds) {
		//we have no result
		if(selectedAds.isEmpty()) {
			// An empty result list fails with NoSelectAdsResult.
			mDelegate.onFailedLoadCustomContent(getAdSlotName(), AdEvent.FailedLoadAdCause.NoSelectAdsResult.causeString);
			getReportService().reportFailedLoadAd(getAdSlotName(), null, getAdSlotType(), false, System.currentTimeMillis() - mLoadStartTime, 
					AdEvent.FailedLoadAdCause.NoSelectAdsResult, null, mCreativesAttempted, AdEvent.DisplayState.Waiting, AdEvent.RestartState.Never, mLastProviderError);
			return;
		}

		// Only the first result is read, since a single slot was requested.
		AdSlotResult adSlotResult = selectedAds.get(0);

		List<CustomContent> customContentArray = new ArrayList<CustomContent>();

		// A result for another request id is dropped with no delegate callback and no report.
		if (!TextUtils.equals(requestId, adSlotResult.requestId)) {
			return;
		}
		// Counts valid items and serves as the index for reportLoadLineItem; for valid, invalid,
		// valid items the indexes are 0, 1, 1 and the final count is 2.
		int lineItemIndex = 0;

		// Stays NoSelectAdsResult when there is no unfulfilled bitmask and every line item is
		// invalid or none exist.
		AdEvent.FailedLoadAdCause failedLoadCause = AdEvent.FailedLoadAdCause.NoSelectAdsResult;

		// Any non-null bitmask skips all line items and fails with Unfulfilled.
		if (adSlotResult.serverUnfulfilledBitmask != null) {
			failedLoadCause = AdEvent.FailedLoadAdCause.Unfulfilled;
		} else {
			for (LineItem lineItem : adSlotResult.ads) {
				getReportService().reportLoadLineItem(lineItem, mLoadStartTime, lineItemIndex);
				if (validateAdModel(lineItem).isValid()) {
					customContentArray.add(new CustomContent(this, adSlotResult, lineItem));
					lineItemIndex++;
				} else {
					// An invalid item only sets the cause; valid siblings still load, and the
					// cause is used only if none do.
					failedLoadCause = AdEvent.FailedLoadAdCause.InvalidSelectAdsResult;
					getReportService().reportFailedLoadLineItem(getAdSlotName(), requestId, lineItem, 0, AdEvent.FailedLoadLineItemCause.InvalidLineItem, "Line Item failed validation");
				}
			}
		}
		
		if(customContentArray.isEmpty()) {
			mDelegate.onFailedLoadCustomContent(getAdSlotName(), failedLoadCause.causeString);
			getReportService().reportFailedLoadAd(getAdSlotName(), null, getAdSlotType(), false, System.currentTimeMillis() - mLoadStartTime, 
					failedLoadCause, null, mCreativesAttempted, AdEvent.DisplayState.Waiting, AdEvent.RestartState.Never, mLastProviderError);
			return;
		}
		
		// The delegate receives every valid item; the report carries the valid count from
		// lineItemIndex.
		mDelegate.onLoadedCustomContent(customContentArray, getAdSlotName());
		getReportService().reportLoadedAd(adSlotResult.ad, false, false, System.currentTimeMillis() - mLoadStartTime, 0, lineItemIndex, AdEvent.DisplayState.Waiting, AdEvent.RestartState.Never);
	}

	protected String getAndUpdateRequestId() {
		if (mRequestId == null) {
			mRequestId = UUID.randomUUID().toString();
		}

		return mRequestId;
	}

    /**
     * Reached from CustomContent.trackAndHandleClicked after the click is reported; the delegate
     * learns whether URLRedirect could open the URI.
     */
    public void trackAndHandleClick(LineItem lineItem, String URI){
    	
    	boolean success = new URLRedirect(URI).open(getActivityContext());
        if (success) {
        	mDelegate.onHandledClick(lineItem.getAdSlotName(), lineItem.getLineItemId(), URI);
        	AdLog.v(LOG_TAG, "Handled Click on " + lineItem.getAdSlotName() + " line Item: " + lineItem.getLineItemId() + " URI: " + URI);
        } else {
            mDelegate.onFailedHandleClick(lineItem.getAdSlotName(), lineItem.getLineItemId(), URI, "Error opening URL");
            AdLog.e(LOG_TAG, "Failed Handle Click on " + lineItem.getAdSlotName() + " line Item: " + lineItem.getLineItemId() + "URI: " + URI);
        }
    }
}
