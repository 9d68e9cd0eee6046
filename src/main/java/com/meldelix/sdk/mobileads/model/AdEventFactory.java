/*
 * Builds ad event records for ad loading, display and activity flows. getEventParameters flattens
 * an ad slot result or line item into a JSONObject of identifying fields. Each creation method
 * wraps such a parameter object in an AdEvent tagged with one of the Event names, then adds its
 * event-specific values under EventKey names. unfulfilled is the only creation method that takes
 * no parameter object; it sets its fields directly instead. The class keeps no state and is used
 * only through its static members.
 */
package com.meldelix.sdk.mobileads.model;

import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;

import org.json.JSONObject;

/**
 * Provides specific mechanisms for creating the various types of AdEvents
 */
public class AdEventFactory
{
	/**
	 * Throws even when reached through reflection, so no instance can ever exist.
	 */
	private AdEventFactory()
	{
		throw new UnsupportedOperationException("AdEventFactory cannot be instantiated");
	}

	/**
	 * Returns an empty object for a null result. Otherwise it starts from the parameters of the
	 * result's ad, then adds the slot name and request id, each only when non-null, so an absent
	 * value produces no key at all rather than a JSON null.
	 */
	public static JSONObject getEventParameters(AdSlotResult adSlotResult) {
		JSONObjectBuilder eventParameters = new JSONObjectBuilder();

		if (adSlotResult == null) {
			return eventParameters.getJSONObject();
		}

		// The ad goes through whichever getEventParameters overload matches its type. A null ad
		// adds nothing, because both overloads return an empty object for null. The slot name and
		// request id are put after this copy.
		eventParameters.copyFrom(getEventParameters(adSlotResult.ad));
		if (adSlotResult.adSlotName != null) {
			eventParameters.put(EventKey.AdSlotName, adSlotResult.adSlotName);
		}
		if (adSlotResult.requestId != null) {
			eventParameters.put(EventKey.RequestId, adSlotResult.requestId);
		}
		
		return eventParameters.getJSONObject();
	}

    /**
     * Puts each line item field only when it is set: object fields are skipped when null, and the
     * numeric creative and line item ids are skipped when zero, so an id of 0 cannot be told apart
     * from a missing one. For example, a line item with creativeId 0 and lineItemId 42 yields a
     * lineItemId of 42 and no creativeId key.
     */
    public static JSONObject getEventParameters(LineItem lineItem) {
        JSONObjectBuilder eventParameters = new JSONObjectBuilder();
        
        if (lineItem == null) {
            return eventParameters.getJSONObject();
        }
        
        if (lineItem.getAdSlotName() != null) {
            eventParameters.put(EventKey.AdSlotName, lineItem.getAdSlotName());
        }
        if (lineItem.getImpressionId() != null) {
            eventParameters.put(EventKey.ImpressionId, lineItem.getImpressionId());
        }
        if (lineItem.getRequestId() != null) {
            eventParameters.put(EventKey.RequestId, lineItem.getRequestId());
        }
        // The provider id is written twice, under NetworkId here and under ProviderId at the end
        // of this method.
        if (lineItem.getProviderId() != null) {
            eventParameters.put(EventKey.NetworkId, lineItem.getProviderId());
        }
        if (lineItem.getW2EActivityId() != null) {
            eventParameters.put(EventKey.ActivityId, lineItem.getW2EActivityId());
        }
        if (lineItem.getCreativeId() != 0) {
            eventParameters.put(EventKey.CreativeId, lineItem.getCreativeId());
        }
        if (lineItem.getAdCreativeType() != null) {
            // Creative type and slot type are stored as the string returned by getKey(), not as
            // the objects themselves.
            eventParameters.put(EventKey.CreativeType, lineItem.getAdCreativeType().getKey());
        }
        if (lineItem.getLineItemId() != 0) {
            eventParameters.put(EventKey.LineItemId, lineItem.getLineItemId());
        }
        if (lineItem.getAdSlotType() != null) {
            eventParameters.put(EventKey.AdSlotType, lineItem.getAdSlotType().getKey());
        }
        if (lineItem.getProviderId() != null) {
            eventParameters.put(EventKey.ProviderId, lineItem.getProviderId());
        }
        return eventParameters.getJSONObject();
    }
	
	public static AdEvent impression(JSONObject params) {
		return new AdEvent(Event.Impression, params);
	}

	public static AdEvent unfulfilled(String adSlotName, String impressionId, String cause) {
		AdEvent event = new AdEvent(Event.Unfulfilled);
		event.set(EventKey.AdSlotName, adSlotName);
		event.set(EventKey.ImpressionId, impressionId);
		event.set(EventKey.UnfulfilledCause, cause);
		return event;
	}

	public static AdEvent click(JSONObject params, String url) {
		AdEvent event = new AdEvent(Event.Click, params);
		event.set(EventKey.URL, url);
		return event;
	}

	/**
	 * cause must be non-null, since its causeString is read directly. isNonDisplay selects the
	 * DisplayState value: true gives "waiting" and false gives "idle".
	 */
	public static AdEvent failedLoadAd(JSONObject params, boolean isPrecache, boolean isNonDisplay, long loadMs, AdEvent.FailedLoadAdCause cause, String message, long creativesAttempted) {
		AdEvent event = new AdEvent(Event.FailedLoadAd, params);
		event.set(EventKey.IsPrecache, isPrecache);	
		event.set(EventKey.DisplayState, isNonDisplay ? "waiting" : "idle");
		event.set(EventKey.LoadMs, loadMs);
		event.set(EventKey.Cause, cause.causeString);
		event.set(EventKey.Message, message);
		event.set(EventKey.CreativesAttempted, creativesAttempted);
		return event;
	}

	/**
	 * Shares the precache, display state, load time and creatives-attempted fields with
	 * failedLoadAd, and records the creative load time in place of a cause and message.
	 */
	public static AdEvent loadedAd(JSONObject params, boolean isPrecache, boolean isNonDisplay, long loadMs, long loadCreativeMs, long creativesAttempted) {
		AdEvent event = new AdEvent(Event.LoadedAd, params);
		event.set(EventKey.IsPrecache, isPrecache);	
		event.set(EventKey.DisplayState, isNonDisplay ? "waiting" : "idle");
		event.set(EventKey.LoadMs, loadMs);
		event.set(EventKey.LoadCreativeMs, loadCreativeMs);
		event.set(EventKey.CreativesAttempted, creativesAttempted);
		return event;
	}

	/**
	 * cause must be non-null, since its causeString is read directly.
	 */
	public static AdEvent discardedAd(JSONObject params, long cachedMs, AdEvent.DiscardCause cause) {
		AdEvent event = new AdEvent(Event.DiscardedAd, params);
        event.set(EventKey.CachedMs, cachedMs);
		event.set(EventKey.Cause, cause.causeString);
		return event;
	}

	/**
	 * cause must be non-null, since its causeString is read directly; the message is set as given,
	 * even when null.
	 */
	public static AdEvent failedAd(JSONObject params, long attemptMs, int rotationCount, AdEvent.FailedAdCause cause, String message) {
		AdEvent event = new AdEvent(Event.FailedAd, params);
		event.set(EventKey.AttemptMs, attemptMs);
		event.set(EventKey.RotationCount, rotationCount);
		event.set(EventKey.Cause, cause.causeString);
		event.set(EventKey.Message, message);
		return event;
	}

	public static AdEvent displayedAd(JSONObject params, long attemptMs, int rotationCount) {
		AdEvent event = new AdEvent(Event.DisplayedAd, params);
		event.set(EventKey.AttemptMs, attemptMs);
		event.set(EventKey.RotationCount, rotationCount);
		return event;
	}

	public static AdEvent dismissedAd(JSONObject params, long displayMs) {
		AdEvent event = new AdEvent(Event.DismissedAd, params);
		event.set(EventKey.DisplayMs, displayMs);
		return event;
	}

	public static AdEvent prompted(JSONObject params) {
		return new AdEvent(Event.Prompted, params);
	}

	public static AdEvent promptAccept(JSONObject params) {
		return new AdEvent(Event.PromptAccept, params);
	}

	public static AdEvent surfaced(JSONObject params) {
		return new AdEvent(Event.Surfaced, params);
	}

	public static AdEvent surfaceClick(JSONObject params) {
		return new AdEvent(Event.SurfaceClick, params);
	}

	public static AdEvent activityDropoffTime(JSONObject params, long duration) {
		AdEvent event = new AdEvent(Event.ActivityDropoffTime, params);
		event.set(EventKey.Duration, duration);
		return event;
	}

	public static AdEvent activityStarted(JSONObject params) {
		return new AdEvent(Event.ActivityStarted, params);
	}

	/**
	 * The confirm flag is stored as the long 1 for true or 0 for false, not as a boolean.
	 */
	public static AdEvent activityCancelDialog(JSONObject params, long duration, boolean confirm) {
		AdEvent event = new AdEvent(Event.ActivityCancelDialog, params);
		event.set(EventKey.Duration, duration);
		event.set(EventKey.Confirmed, confirm ? 1L : 0L);
		return event;
	}

	public static AdEvent activityStopTime(JSONObject params, long duration) {
		AdEvent event = new AdEvent(Event.ActivityStopTime, params);
		event.set(EventKey.Duration, duration);
		return event;
	}

	public static AdEvent activityClientComplete(JSONObject params) {
		return new AdEvent(Event.ActivityClientComplete, params);
	}
	
	/**
	 * Event type strings passed as the first AdEvent constructor argument by the creation methods
	 * above; some are camelCase and some are snake_case, and each is used exactly as written.
	 */
	public interface Event {
		public static final String Impression = "impression";
		public static final String Click = "click";
		public static final String Unfulfilled = "unfulfilled";
		public static final String FailedLoadAd = "failedLoadAd";
		public static final String LoadedAd = "loadedAd";
		public static final String DiscardedAd = "discardedAd";
		public static final String FailedAd = "failedAd";
		public static final String DisplayedAd = "displayedAd";
		public static final String DismissedAd = "dismissedAd";
		public static final String Prompted = "prompted";
		public static final String PromptAccept = "prompt_accept";
		public static final String Surfaced = "surfaced";
		public static final String SurfaceClick = "surface_click";
		public static final String ActivityDropoffTime = "activity_dropoff_time";
		public static final String ActivityStarted = "activity_started";		
		public static final String ActivityCancelDialog = "activity_cancel_dialog";
		public static final String ActivityStopTime = "activity_stop_time";
		public static final String ActivityClientComplete = "activity_client_complete";
	}
	
	/**
	 * Parameter names used both in the getEventParameters objects and in AdEvent.set calls. Cause
	 * is shared by the failed-load, discarded and failed events, while unfulfilled uses its own
	 * UnfulfilledCause key.
	 */
	public interface EventKey {
		public static final String AdSlotName = "adSlotName";
		public static final String ImpressionId = "impressionId";
		public static final String RequestId = "requestId";
		public static final String NetworkId = "networkId";
		public static final String ProviderId = "providerId";
		public static final String ActivityId = "activityId";
		public static final String CreativeId = "creativeId";
		public static final String CreativeType = "creativeType";
		public static final String LineItemId = "lineItemId";
		public static final String AdSlotType = "adSlotType";
		public static final String DisplayState = "displayState";
		public static final String LoadMs = "loadMs";
		public static final String IsPrecache = "isPrecache";
		public static final String CreativesAttempted = "creativesAttempted";
		public static final String LoadCreativeMs = "loadCreativeMs";
		public static final String URL = "url";
		public static final String UnfulfilledCause = "unfulfilledCause";
		public static final String Cause = "cause";
		public static final String CachedMs = "cachedMs";
		public static final String AttemptMs = "attemptMs";
		public static final String RotationCount = "rotationCount";
		public static final String DisplayMs = "displayMs";
		public static final String Duration = "duration";
		public static final String Confirmed = "confirmed";
		public static final String Message = "message";
	}
}
