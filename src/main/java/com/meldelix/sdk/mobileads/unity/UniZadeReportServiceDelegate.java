package com.meldelix.sdk.mobileads.unity;

import android.content.Context;
import android.util.Log;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.CreativeAdapter;
import com.meldelix.sdk.mobileads.adquality.AdQualityInitErrorCode;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UniZadeReportServiceDelegate implements AdReportService, UniZadeUnityNativeInterface
{
    private static final String TAG = UniZadeReportServiceDelegate.class.getSimpleName();
	private CreativeAdapter mCreativeAdapter;

	public void SetHandle(CreativeAdapter creativeAdapter)
	{
		mCreativeAdapter = creativeAdapter;
	}

	@Override
	public void setAdsDelegate(AdsDelegate delegate)
	{

	}

	@Override
	public void start(Context context, AdsDelegate adsDelegate, ClientConfigOptions options)
	{

	}

	@Override
	public void pause()
	{

	}

	@Override
	public void resume()
	{

	}

	@Override
	public void destroy()
	{

	}

	@Override
	public void report(LineItem lineItem, String eventType, JSONObject metaData) {
		if( eventType == null )
		{
			return;
		}

		JSONObject eventData = metaData == null ? new JSONObject() : metaData;
		try{
			eventData.put("hashCode", mCreativeAdapter.hashCode());
			eventData.put("eventType", eventType);
		}
		catch(JSONException ex)
		{
			Log.w(TAG, "Failure creating JSON for report", ex);
		}
		UniZadeUnityHelper.sendMessageInBackground("OnReportServiceReport", eventData);
    }

	@Override
	public void report(LineItem lineItem, String key, JSONObject extraData, boolean immediate) {

	}

	@Override
	public void report(LineItem lineItem, String key, Long dateCreated, JSONObject extraData, boolean immediate) {

	}

	@Override
	public void reportActivityStarted(LineItem lineItem) {

	}

	@Override
	public void reportActivityStopTime(LineItem lineItem, long stopTime) {

	}

	@Override
	public void reportActivityCancelDialog(LineItem lineItem, long videoPlayTime, boolean showedCancelDialog) {

	}

	@Override
	public void reportActivityClientComplete(LineItem lineItem) {

	}

	@Override
	public void reportActivityRewardValidationStarted(String placement, String message) {

	}

	@Override
	public void reportActivityRewardValidationSuccess(String placement, String message) {

	}

	@Override
	public void reportActivityRewardValidationFailed(String placement, String message) {

	}

	@Override
	public void reportAqInitialized(long timeSpentMs, boolean timedOut, AdQualityInitErrorCode errorCode) {

	}

	@Override
	public void reportFailedLoadConfig(String placement, AdSlotResult slotResult, long networksInitTime,
									   AdEvent.FailedLoadAdCause failedCause, String configFailure) {

	}

	@Override
	public void reportFailedLoadLineItem(LineItem lineItem, long timeLeftMs, AdEvent.FailedLoadLineItemCause failedCause,
										 String errorDescription) {

	}

	@Override
	public void reportFailedLoadLineItem(String placement, String clientAuctionId, LineItem lineItem,
										 long timeLeftMs, AdEvent.FailedLoadLineItemCause failedCause,
										 String errorDescription) {

	}

	@Override
	public void reportLoadedConfig(LineItem lineItem, long timeSpentMs) {

	}

	@Override
	public void reportLoadLineItem(LineItem lineItem, long timeLeftMs, long linesRemaining) {

	}

	@Override
	public void reportSelectAdsCacheRequest(String placement, String clientAuctionId) {

	}

	@Override
	public void reportSelectAdsCacheRequestCompleted(String placement, String clientAuctionId, long firedTimestamp,
													 long processingTimeMillis, int totalNumLineItemsDownloaded,
													 String numDownloadedPerLibVersion) {

	}

	@Override
	public void reportSelectAdsCacheRequestFailed(String placement, String clientAuctionId, long firedTimestamp,
												  long processingTimeMillis, int totalNumLineItemsDownloaded,
												  String numDownloadedPerLibVersion) {

	}

	@Override
	public void reportSelectAdsCompleted(List<String> placement, String clientAuctionId, long firedTimestamp,
										 long processingTimeMillis, long numLineItems, long numCachableLineItems,
										 long numExpiredItems) {

	}

	@Override
	public void reportSelectAdsFailed(List<String> placements, String clientAuctionId, long firedTimestamp,
									  long processingTimeMillis, long numLineItems, long numCacheableLineItems,
									  AdEvent.FailedSelectAdsCause failedCause, String errorMessage) {

	}

	@Override
	public void reportEnableRotation(String placement, int maxAdsPerPlacement, long validForSeconds) {

	}

	@Override
	public void reportDisableRotation(String placement, String clientAuctionId, AdSlotResult result, int numToDisable,
									  long totalRemainingTimeSeconds) {

	}

	@Override
	public void reportStoppedRotation(String placement, String preAuctionId, AdSlotResult slotResult, String openRtbData, int maxAdsToRequest, long totalRemainingTimeSeconds) {
	}

	@Override
	public void reportShowLineItem(LineItem lineItem, long placementCacheMissTimeLeft) {

	}

	@Override
	public void reportMobileSessionStart() {

	}

	@Override
	public void reportLoadAd(String placement, LineItem.AdSlotType slotType, String placementVersions, boolean hasRealPlacement, Long timeLeftMs) {

	}

	@Override
	public void reportBackgroundedAd(LineItem lineItem, AdEvent.DisplayState displayState, long timeLeftMs, long displayedTimeMs, long surfacedTimeMs) {

	}

	@Override
	public void reportDismissedAd(LineItem lineItem, long surfacedTimestamp) {

	}

	@Override
	public void reportDiscardedAd(LineItem lineItem, long surfacedTimestamp, AdEvent.DiscardCause cause) {

	}

	@Override
	public void reportDisplayedAd(LineItem lineItem, long surfacedTimestamp, long displayedTimestamp, int timeVisibleMs) {

	}

	@Override
	public void reportHiddenImpression(LineItem lineItem, long nurserySessionTimeMs, String nurserySessionId) {

	}

	@Override
	public void reportImpression(LineItem lineItem, String placementInfo, long layoutTimeVisibleMs) {

	}

	@Override
	public void reportImpressionSurfaced(LineItem lineItem, String placementInfo, String placementId, long surfacedTimestamp) {

	}

	@Override
	public void reportLoadedAd(LineItem lineItem, boolean isThroughRotation, boolean isThroughRestart, long timeLeftMs, long loadTimeMs, long diplayedTimeMs, AdEvent.DisplayState displayState, AdEvent.RestartState restartState) {

	}

	@Override
	public void reportRestartLoadAd(LineItem lineItem, String placementVersions, LineItem.AdSlotType slotType, String creativeHashCode, long lastSurfacedTimestampSec) {

	}

	@Override
	public void reportResumedAd(LineItem lineItem, AdEvent.DisplayState displayState, long timeLeftMs, boolean canFullscreen) {

	}

	@Override
	public void reportSkippedAd(String placement, LineItem.AdSlotType slotType) {

	}

	@Override
	public void reportSurfaceClick(LineItem lineItem, String placementId) {

	}

	@Override
	public void reportUnavailable(String placement, String failedAuctionId, AdSlotResult slotResult, AdEvent.FailedAdCause failedCause) {

	}

	@Override
	public void reportSurfaced(LineItem lineItem, String placementId) {

	}

	@Override
	public void reportClientAuction(String zadeAuctionId, String unavailablePlacements, int requestedPlacements, int numNotHandledPlacements, String networkCached) {

	}

	@Override
	public void reportClientAuctionResult(String zadeAuctionId, String placement, String auctionId, String networkName, int bidPrice, Double buyerSpend) {

	}

	@Override
	public void reportAttemptAd(String placement, LineItem.AdSlotType adSlotType, String statistics, String zAdsPlacementVersion, String clientAuctionId, String openRtbData, long lastSurfacedTimestamp, int clientAuctionBid, String clientAuctionNetwork, String clientHandledBid) {

	}

	@Override
	public void reportFailedAd(String placement, AdSlotResult slotResult, LineItem.AdSlotType adSlotType, String openRtbAdm, long clientOrOpenRtbPrice, int maxPlacementsVers, AdEvent.FailedAdCause failedCause, String explanation, long lastSurfacedTimestamp) {

	}

	@Override
	public void reportMemoryStats(String placement, String placementInfo, AdEvent.MemoryState memoryState, long freeMemory, long totalMemory, long initialMemory, long initialFreeMemory, long memoryResizeAttempts, String originatorClass) {

	}

	@Override
	public void reportSSVOptions(String rewardType, int rewardValue, int customDataLength) {

	}

	@Override
	public void reportIncentivizedCreditNotify(String customData, int ssvAttempt, boolean lapsFetched, boolean processAdEventFailed) {

	}

	@Override
	public void reportIncentivizedCreditProcessed(String stateToken, String responseCode, String processAdTime) {

	}

	@Override
	public void reportContinueLoadAd(String placement, AdSlotResult slotResult, LineItem.AdSlotType adSlotType,
									 boolean isThroughRotation, long lineItemTimeLeft,
									 AdEvent.FailedLoadAdCause failedCause, String failedDescription, long loadTimeMs,
									 AdEvent.DisplayState displayState, AdEvent.RestartState restartState,
									 boolean showsUnfulfilled) {

	}

	@Override
	public void reportFailedLoadAd(String placement, AdSlotResult slotResult, LineItem.AdSlotType adSlotType,
								   boolean isThroughRotation, long lineItemTimeLeft, AdEvent.FailedLoadAdCause failedCause,
								   String failedDescription, long loadTimeMs, AdEvent.DisplayState displayState,
								   AdEvent.RestartState restartState, String clientAuctionId) {

	}

	@Override
	public void reportUnfulfilled(String placement, String clientAuctionId, String rtbId, String ordinalIds) {

	}

	@Override
	public void reportNetworksInitialized(Map timings, long totalTime, MediatorType mediatorType) {

	}

	@Override
	public void reportNetworksInitialized(Map timings, long totalTime, MediatorType mediatorType, String placement) {

	}

	@Override
	public void reportNetworksFailed(String placements, int totalPlacements, MediatorType mediatorType, String errorString) {

	}

	@Override
	public void reportNetworksSkipped(String placements, int totalPlacements, MediatorType mediatorType, String errorString) {

	}

	@Override
	public void reportNetworksIncomplete(String placements, int totalPlacements, MediatorType mediatorType, String errorString) {

	}

	@Override
	public void reportFailedLoadEOSExperiment(String error, String experimentNickname, String wrapperClassName) {

	}

	@Override
	public void reportPrompted(LineItem lineItem, String surfaceName) {

	}

	@Override
	public void reportPromptAccept(LineItem lineItem, String surfaceName) {

	}

	@Override
	public void reportImpressionIlrd(String placement, String eventType, CreativeAdapter adapter) {

	}

	@Override
	public void reportHeliumAuctionResult(LineItem lineItem, String auctionId, String placement, String origin, Double bid, String networkId) {

	}

	@Override
	public void reportInitialized(int timeElapsed)
	{

	}

	@Override
	public void reportClickDetails(LineItem lineItem, String slot, String landingUrl, String incomingUrl) {

	}

	@Override
	public void reportBannerExpandDetails(LineItem lineItem, String slot, String type, String url) {

	}

	@Override
	public void reportBannerCollapseDetails(LineItem lineItem, String slot, String type, String url) {

	}

	@Override
	public void reportLoadedAdDetails(LineItem lineItem, String type, String result, String slot, String zoneId,
									  Double price, Long timeToDisplay) {

	}

	@Override
	public void reportFailedAdDetails(String type, String result, String slot,
									  String zoneId, Double price, String reason,
									  String networkCount, long elapsedTime) {

	}

	@Override
	public void reportImpressionDetails(String type, String hashcode, String errorCode, String errorMessage,
										Long estimatedTimeToDisplay, String impressionTokenHash, String offerType,
										long rewardCredit) {

	}

	@Override
	public void reportInitializedDetails(String adSlot, String audience, String connectionType,
										 String serverResponseTime, String rotationModel) {

	}

	@Override
	public void reportLoadConfig(String networkVersions, String countryCode) {

	}

	@Override
	public void reportConsent(LineItem lineItem, JSONObject extraData) {
		JSONObject eventData = extraData == null ? new JSONObject() : extraData;
		try{
			eventData.put("hashCode", mCreativeAdapter.hashCode());
		}
		catch(JSONException ex)
		{
			Log.w(TAG, "Failure creating JSON for reportConsent", ex);
		}
		UniZadeUnityHelper.sendMessageInBackground("OnReportServiceReportConsent", eventData);
	}

	@Override
	public void reportQuartile(LineItem lineItem, int quartile)
	{
		JSONObject eventData = new JSONObject();
		try
		{
			eventData.put("hashCode", mCreativeAdapter.hashCode());
			eventData.put("quartile", quartile);
		}
		catch(JSONException ex)
		{
			Log.w(TAG, "Failure creating JSON for reportQuartile", ex);
		}
		UniZadeUnityHelper.sendMessageInBackground("OnReportServiceReportQuartile", eventData);
	}

	@Override
	public void reportClick(LineItem lineItem, String redirectUrl)
	{
		JSONObject eventData = new JSONObject();
		try
		{
			eventData.put("hashCode", mCreativeAdapter.hashCode());
			eventData.put("redirectUrl",  redirectUrl);
		}
		catch(JSONException ex)
		{
			Log.w(TAG, "Failure creating JSON for reportClick", ex);
		}
		UniZadeUnityHelper.sendMessageInBackground("OnReportServiceReportClick", eventData);
    }

	@Override
	public void reportStop(LineItem lineItem, long videoTimeToStopAtMillis, long videoTimeToShowTeaserAdAt) {
		JSONObject eventData = new JSONObject();
		try
		{
			eventData.put("hashCode", mCreativeAdapter.hashCode());
			eventData.put("positionInSeconds",  videoTimeToStopAtMillis);
			eventData.put("remainingInSeconds",  videoTimeToShowTeaserAdAt);
		}
		catch(JSONException ex)
		{
			Log.w(TAG, "Failure creating JSON for reportStop", ex);
		}
		UniZadeUnityHelper.sendMessageInBackground("OnReportServiceReportStop", eventData);
	}
}
