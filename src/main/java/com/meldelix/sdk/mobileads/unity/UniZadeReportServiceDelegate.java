/*
 * Bridges the SDK's ad-reporting interface to Unity. Of the AdReportService callbacks, five
 * forward anything: the three-argument report, reportConsent, reportQuartile, reportClick and
 * reportStop. Each builds a JSON payload and passes it under a fixed message name to
 * UniZadeUnityHelper.sendMessageInBackground. The lifecycle hooks and every other report method
 * have empty bodies. Each forwarded payload carries the hashCode of the CreativeAdapter stored by
 * SetHandle, so SetHandle must run before any forwarding method, because they dereference that
 * field without a null check.
 */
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
    /**
     * Log tag used only by the JSON-failure warnings in the forwarding methods; it resolves to the
     * plain class name.
     */
    private static final String TAG = UniZadeReportServiceDelegate.class.getSimpleName();
	/**
	 * The one piece of per-instance state; it stays null until SetHandle is called, and every
	 * forwarding method reads it.
	 */
	private CreativeAdapter mCreativeAdapter;

	/**
	 * Replaces any previously bound adapter, so payloads sent after a second call carry the new
	 * adapter's hashCode.
	 */
	public void SetHandle(CreativeAdapter creativeAdapter)
	{
		mCreativeAdapter = creativeAdapter;
	}

	/**
	 * The delegate is neither stored nor used, so swapping delegates has no effect on what reaches
	 * Unity.
	 */
	@Override
	public void setAdsDelegate(AdsDelegate delegate)
	{

	}

	/**
	 * Context, delegate and options are all discarded here, so forwarding does not depend on start
	 * having been called.
	 */
	@Override
	public void start(Context context, AdsDelegate adsDelegate, ClientConfigOptions options)
	{

	}

	/**
	 * Pause, resume and destroy keep no state to suspend or release, so reports keep forwarding in
	 * any lifecycle phase.
	 */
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

	/**
	 * The LineItem argument is ignored; the payload identifies the bound adapter, not the line
	 * item.
	 */
	@Override
	public void report(LineItem item, String eventName, JSONObject fields) {
		// A null event name drops the event entirely: nothing is logged and nothing is sent to
		// Unity.
		if( eventName == null )
		{
			return;
		}

		// A non-null fields object is reused rather than copied, so the caller's JSONObject gains
		// the two keys below as a side effect.
		JSONObject eventData = fields == null ? new JSONObject() : fields;
		try{
			// For example, fields {"a":1} with eventName "click" and an adapter whose hashCode is
			// 42 becomes {"a":1,"hashCode":42,"eventType":"click"}.
			eventData.put("hashCode", mCreativeAdapter.hashCode());
			// Any "hashCode" or "eventType" key already present in fields is overwritten by these
			// puts.
			eventData.put("eventType", eventName);
		}
		catch(JSONException ex)
		{
			// A JSON failure is only logged; the message is still sent below with whatever keys
			// were added before the failure.
			Log.w(TAG, "Failure creating JSON for report", ex);
		}
		// Every non-null event name goes out under the same Unity message name, so the receiver
		// tells events apart by the eventType key.
		UniZadeUnityHelper.sendMessageInBackground("OnReportServiceReport", eventData);
    }

	/**
	 * This overload and the next do not delegate to the three-argument report, so events sent
	 * through them never reach Unity; forceFlush and durationMs are unused.
	 */
	@Override
	public void report(LineItem item, String eventName, JSONObject fields, boolean forceFlush) {

	}

	@Override
	public void report(LineItem item, String eventName, Long durationMs, JSONObject fields, boolean forceFlush) {

	}

	/**
	 * The activity, reward-validation and ad-quality callbacks from here on are no-ops, so none of
	 * those events are forwarded.
	 */
	@Override
	public void reportActivityStarted(LineItem item) {

	}

	@Override
	public void reportActivityStopTime(LineItem item, long durationMs) {

	}

	@Override
	public void reportActivityCancelDialog(LineItem item, long durationMs, boolean userConfirmedCancel) {

	}

	@Override
	public void reportActivityClientComplete(LineItem item) {

	}

	@Override
	public void reportActivityRewardValidationStarted(String adSlotName, String impressionId) {

	}

	@Override
	public void reportActivityRewardValidationSuccess(String adSlotName, String impressionId) {

	}

	@Override
	public void reportActivityRewardValidationFailed(String adSlotName, String impressionId) {

	}

	@Override
	public void reportAqInitialized(long durationMs, boolean wasSuccessful, AdQualityInitErrorCode errorCode) {

	}

	/**
	 * Config, line-item and select-ads outcomes, including failures, produce no Unity message from
	 * this class.
	 */
	@Override
	public void reportFailedLoadConfig(String adSlotName, AdSlotResult adSlotResult, long loadMs,
									   AdEvent.FailedLoadAdCause failedLoadAdCause, String message) {

	}

	@Override
	public void reportFailedLoadLineItem(LineItem item, long loadCreativeMs, AdEvent.FailedLoadLineItemCause failedLoadLineItemCause,
										 String message) {

	}

	@Override
	public void reportFailedLoadLineItem(String adSlotName, String requestId, LineItem item,
										 long loadCreativeMs, AdEvent.FailedLoadLineItemCause failedLoadLineItemCause,
										 String message) {

	}

	@Override
	public void reportLoadedConfig(LineItem item, long loadMs) {

	}

	@Override
	public void reportLoadLineItem(LineItem item, long startMs, long lineItemsAttempted) {

	}

	@Override
	public void reportSelectAdsCacheRequest(String adSlotNames, String requestId) {

	}

	@Override
	public void reportSelectAdsCacheRequestCompleted(String adSlotNames, String requestId, long durationMs,
													 long selectAdsMs, int retries,
													 String message) {

	}

	@Override
	public void reportSelectAdsCacheRequestFailed(String adSlotNames, String requestId, long durationMs,
												  long selectAdsMs, int retries,
												  String cause) {

	}

	@Override
	public void reportSelectAdsCompleted(List<String> adSlotNames, String requestId, long durationMs,
										 long selectAdsMs, long authMs, long prepareSelectAdsMs,
										 long cachedResultDurationMs) {

	}

	@Override
	public void reportSelectAdsFailed(List<String> adSlotNames, String requestId, long durationMs,
									  long selectAdsMs, long authMs, long prepareSelectAdsMs,
									  AdEvent.FailedSelectAdsCause cause, String message) {

	}

	/**
	 * Rotation enable, disable and stop events are ignored; no rotation counts or timings are
	 * kept.
	 */
	@Override
	public void reportEnableRotation(String adSlotName, int startCount, long pauseMs) {

	}

	@Override
	public void reportDisableRotation(String adSlotName, String requestId, AdSlotResult initialResult, int impressionCount,
									  long rotationMs) {

	}

	@Override
	public void reportStoppedRotation(String adSlotName, String requestId, AdSlotResult initialResult, String cause, int impressionCount, long rotationMs) {
	}

	@Override
	public void reportShowLineItem(LineItem item, long startMs) {

	}

	@Override
	public void reportMobileSessionStart() {

	}

	/**
	 * Load, display, impression and click-detail callbacks below are empty; only reportClick and
	 * reportStop at the end forward ad interaction.
	 */
	@Override
	public void reportLoadAd(String adSlotName, LineItem.AdSlotType adSlotType, String requestId, boolean isPrecache, Long bannerSize) {

	}

	@Override
	public void reportBackgroundedAd(LineItem item, AdEvent.DisplayState displayState, long loadMs, long displayMs, long backgroundMs) {

	}

	@Override
	public void reportDismissedAd(LineItem item, long displayMs) {

	}

	@Override
	public void reportDiscardedAd(LineItem item, long cachedMs, AdEvent.DiscardCause discardCause) {

	}

	@Override
	public void reportDisplayedAd(LineItem item, long attemptMs, long showCreativeMs, int rotationCount) {

	}

	@Override
	public void reportHiddenImpression(LineItem item, long loadCreativeMs, String loadState) {

	}

	@Override
	public void reportImpression(LineItem item, String network, long cachedMs) {

	}

	@Override
	public void reportImpressionSurfaced(LineItem item, String networkName, String surfaceName, long cachedMs) {

	}

	@Override
	public void reportLoadedAd(LineItem item, boolean isPrecache, boolean clientCached, long loadMs, long loadCreativeMs, long lineItemsAttempted, AdEvent.DisplayState displayState, AdEvent.RestartState restartState) {

	}

	@Override
	public void reportRestartLoadAd(LineItem item, String adSlotName, LineItem.AdSlotType adSlotType, String lastLoadState, long precacheMs) {

	}

	@Override
	public void reportResumedAd(LineItem item, AdEvent.DisplayState displayState, long backgroundMs, boolean wasCancelled) {

	}

	@Override
	public void reportSkippedAd(String adSlotName, LineItem.AdSlotType adSlotType) {

	}

	@Override
	public void reportSurfaceClick(LineItem item, String surfaceName) {

	}

	@Override
	public void reportUnavailable(String adSlotName, String impressionId, AdSlotResult slotResult, AdEvent.FailedAdCause failedAdCause) {

	}

	@Override
	public void reportSurfaced(LineItem item, String surfaceName) {

	}

	@Override
	public void reportClientAuction(String adSlotNames, String impressionId, int retainCount, int loadedCount, String expiringImpressionId) {

	}

	@Override
	public void reportClientAuctionResult(String winningAdSlotName, String winningImpressionId, String runnerUpAdSlotName, String reason, int loadedCount, Double runnerUpEcpm) {

	}

	@Override
	public void reportAttemptAd(String adSlotName, LineItem.AdSlotType adSlotType, String networkLineItemId, String networkLineItemName, String networkCreativeId, String lastLoadState, long precacheMs, int rotationCount, String impressionId, String networkType) {

	}

	@Override
	public void reportFailedAd(String adSlotName, AdSlotResult adSlotResult, LineItem.AdSlotType adSlotType, String surfaceName, long attemptMs, int rotationCount, AdEvent.FailedAdCause failedAdCause, String message, long showCreativeMs) {

	}

	@Override
	public void reportMemoryStats(String adSlotName, String impressionId, AdEvent.MemoryState memoryState, long usedMB, long availableMB, long thresholdMB, long deviceThresholdMB, long totalDeviceMB, String message) {

	}

	@Override
	public void reportSSVOptions(String networkRequestId, int userIdLength, int customDataLength) {

	}

	@Override
	public void reportIncentivizedCreditNotify(String adSlotName, int notifyCount, boolean retryLimitReached, boolean hasDelegate) {

	}

	@Override
	public void reportIncentivizedCreditProcessed(String adSlotName, String impressionId, String surfaceName) {

	}

	@Override
	public void reportContinueLoadAd(String adSlotName, AdSlotResult adSlotResult, LineItem.AdSlotType adSlotType,
									 boolean isPrecache, long loadMs,
									 AdEvent.FailedLoadAdCause failedLoadAdCause, String message, long lineItemsAttempted,
									 AdEvent.DisplayState displayState, AdEvent.RestartState restartState,
									 boolean isFirstReport) {

	}

	@Override
	public void reportFailedLoadAd(String adSlotName, AdSlotResult adSlotResult, LineItem.AdSlotType adSlotType,
								   boolean isPrecache, long loadMs, AdEvent.FailedLoadAdCause failedLoadAdCause,
								   String message, long lineItemsAttempted, AdEvent.DisplayState displayState,
								   AdEvent.RestartState restartState, String lastProviderError) {

	}

	@Override
	public void reportUnfulfilled(String adSlotName, String impressionId, String unfulfilledCause, String lastProviderError) {

	}

	/**
	 * Both network-initialization overloads accept a raw Map and ignore it, along with the
	 * mediator type and request id.
	 */
	@Override
	public void reportNetworksInitialized(Map networksInfo, long durationMs, MediatorType type) {

	}

	@Override
	public void reportNetworksInitialized(Map networksInfo, long durationMs, MediatorType type, String requestId) {

	}

	@Override
	public void reportNetworksFailed(String partnerFailure, int failedCount, MediatorType type, String requestId) {

	}

	@Override
	public void reportNetworksSkipped(String partnerSkipped, int skippedCount, MediatorType type, String requestId) {

	}

	@Override
	public void reportNetworksIncomplete(String partnerIncomplete, int inProgressCount, MediatorType type, String requestId) {

	}

	@Override
	public void reportFailedLoadEOSExperiment(String experimentName, String experimentVariant, String message) {

	}

	@Override
	public void reportPrompted(LineItem item, String surfaceName) {

	}

	@Override
	public void reportPromptAccept(LineItem item, String surfaceName) {

	}

	@Override
	public void reportImpressionIlrd(String networkRequestId, String networkLineItemName, CreativeAdapter creativeAdapter) {

	}

	@Override
	public void reportHeliumAuctionResult(LineItem adLineItem, String lineItemId, String lineItemName, String auctionId, Double publisherRevenue, String network) {

	}

	/**
	 * The consent status passed at initialization is not recorded; consent data reaches Unity only
	 * through reportConsent.
	 */
	@Override
	public void reportInitialized(int gdprConsentStatus)
	{

	}

	@Override
	public void reportClickDetails(LineItem item, String networkRequestId, String network, String adGroupId) {

	}

	@Override
	public void reportBannerExpandDetails(LineItem item, String networkRequestId, String network, String adGroupId) {

	}

	@Override
	public void reportBannerCollapseDetails(LineItem item, String networkRequestId, String network, String adGroupId) {

	}

	@Override
	public void reportLoadedAdDetails(LineItem item, String requestId, String networkRequestId, String network, String networkLineItemId,
									  Double revenue, Long bannerSize) {

	}

	@Override
	public void reportFailedAdDetails(String impressionId, String networkLineItemId, String networkLineItemName,
									  String networkCreativeId, Double revenue, String networkRequestId,
									  String network, long cachedMs) {

	}

	@Override
	public void reportImpressionDetails(String impressionId, String networkLineItemId, String networkLineItemName, String networkCreativeId,
										Long size, String networkRequestId, String network,
										long cachedMs) {

	}

	@Override
	public void reportInitializedDetails(String deviceMakeModel, String isoCountry, String zadeExperiment,
										 String udid, String atlStatus) {

	}

	@Override
	public void reportLoadConfig(String adSlotName, String requestId) {

	}

	/**
	 * The consent payload has no eventType key; the dedicated message name identifies it instead.
	 */
	@Override
	public void reportConsent(LineItem item, JSONObject fields) {
		// As in report, a supplied fields object is modified in place, and a null one is replaced
		// by an empty object.
		JSONObject eventData = fields == null ? new JSONObject() : fields;
		try{
			// Unlike report, there is no null guard on any argument, so even a null fields object
			// still produces a message containing just the hashCode.
			eventData.put("hashCode", mCreativeAdapter.hashCode());
		}
		catch(JSONException ex)
		{
			Log.w(TAG, "Failure creating JSON for reportConsent", ex);
		}
		// Sent even when the put above failed, in which case the payload is the caller's fields
		// unchanged.
		UniZadeUnityHelper.sendMessageInBackground("OnReportServiceReportConsent", eventData);
	}

	/**
	 * A fresh object is built each time, so no caller data is mutated here.
	 */
	@Override
	public void reportQuartile(LineItem item, int quartile)
	{
		JSONObject eventData = new JSONObject();
		try
		{
			eventData.put("hashCode", mCreativeAdapter.hashCode());
			// The quartile is passed through unchanged with no range check; quartile 2 with
			// adapter hashCode 42 sends {"hashCode":42,"quartile":2}.
			eventData.put("quartile", quartile);
		}
		catch(JSONException ex)
		{
			Log.w(TAG, "Failure creating JSON for reportQuartile", ex);
		}
		UniZadeUnityHelper.sendMessageInBackground("OnReportServiceReportQuartile", eventData);
	}

	/**
	 * The URL is not opened or validated here; it is only relayed to Unity under the key
	 * "redirectUrl".
	 */
	@Override
	public void reportClick(LineItem item, String clickUrl)
	{
		JSONObject eventData = new JSONObject();
		try
		{
			eventData.put("hashCode", mCreativeAdapter.hashCode());
			// With org.json, putting a null value removes the key, so a null clickUrl yields a
			// payload holding only hashCode.
			eventData.put("redirectUrl",  clickUrl);
		}
		catch(JSONException ex)
		{
			Log.w(TAG, "Failure creating JSON for reportClick", ex);
		}
		UniZadeUnityHelper.sendMessageInBackground("OnReportServiceReportClick", eventData);
    }

	/**
	 * Both values are stored as given, in seconds, with no check that they are non-negative or
	 * consistent with each other.
	 */
	@Override
	public void reportStop(LineItem item, long positionInSeconds, long remainingInSeconds) {
		JSONObject eventData = new JSONObject();
		try
		{
			// Same adapter tag as the other forwarding methods, so Unity can match this stop event
			// with earlier quartile and click messages.
			eventData.put("hashCode", mCreativeAdapter.hashCode());
			eventData.put("positionInSeconds",  positionInSeconds);
			// For example, position 12 and remaining 18 with hashCode 42 sends
			// {"hashCode":42,"positionInSeconds":12,"remainingInSeconds":18}.
			eventData.put("remainingInSeconds",  remainingInSeconds);
		}
		catch(JSONException ex)
		{
			Log.w(TAG, "Failure creating JSON for reportStop", ex);
		}
		// Dispatched even after a logged JSON failure, matching the other forwarding methods.
		UniZadeUnityHelper.sendMessageInBackground("OnReportServiceReportStop", eventData);
	}
}
