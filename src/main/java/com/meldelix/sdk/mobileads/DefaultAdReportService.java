/*
 * Turns ad lifecycle calls into named analytics events and hands them to a background looper that
 * stores them locally for upload. Each report method creates an AdEvent, sets keyed fields from
 * its arguments and, when a LineItem or AdSlotResult is given, copies model fields only into keys
 * not yet present. Events reported before start() wait in an in-memory buffer. start() creates the
 * uploader and handler, queues a reset of stored events, replays the buffer behind that reset,
 * then asks for an immediate send. On the handler thread an event is stored only if the
 * configuration allows reporting at that moment, and some events also force an upload. The report
 * methods catch and log their own exceptions, so a failing report never reaches the caller.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.adquality.AdQualityInitErrorCode;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdEvent.DiscardCause;
import com.meldelix.sdk.mobileads.model.AdEvent.DisplayState;
import com.meldelix.sdk.mobileads.model.AdEvent.FailedAdCause;
import com.meldelix.sdk.mobileads.model.AdEvent.FailedLoadAdCause;
import com.meldelix.sdk.mobileads.model.AdEvent.FailedLoadLineItemCause;
import com.meldelix.sdk.mobileads.model.AdEvent.FailedSelectAdsCause;
import com.meldelix.sdk.mobileads.model.AdEvent.MemoryState;
import com.meldelix.sdk.mobileads.model.AdEvent.RestartState;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.model.LineItem.AdSlotType;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ClientParameters;
import com.meldelix.sdk.mobileads.util.TrackingUrlList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements AdReportService by building AdEvents and moving their storage and flushing onto the
 * looper of the supplied HandlerThread. Until start() runs, the handler is null and reported
 * events only collect in mStartupEvents.
 */
class DefaultAdReportService implements AdReportService {

    /**
     * Tag used by every AdLog line this class writes, including the verbose echo of each event
     * that reportEvent logs on the handler thread.
     */
    private static final String LOG_TAG = "DefaultAdReportService";

    /**
     * Scale factor for publisher revenue. doubleToStringMultipleByMillionDefaultZero multiplies by
     * it and rounds, so a revenue of 0.0025 is reported as 2500.
     */
    private static final int MILLION = 1000000;
    /**
     * Text that both revenue formatters return for a null value, so revenue keys that are always
     * written still hold a number.
     */
    private static final String ZERO = "0";
    /**
     * Separator for composite values: line item id and name, ad group id and name, precision and
     * country, and cause plus message. It also appears inside the key AD_GROUP_ID_AD_GROUP_NAME.
     */
    private static final String DIVIDER = ":";
    /**
     * Fallback line item name used by addHeliumLineItemIdAndNameToEvent when no name is supplied,
     * giving values such as "abc:bidding".
     */
    private static final String BIDDING_KEY = "bidding";

    /**
     * Only handed to the AdEventUploader built in start(). This class makes no calls on it
     * directly.
     */
    private final AdRemoteService mRemoteService;
    /**
     * Receives addEvent calls on the handler thread and is cleared by resetAllEvents at the start
     * of each session. The uploader gets the same instance.
     */
    private final AdLocalStorage mLocalStorage;
    /**
     * Read on the handler thread through shouldReportEvents, which decides for each event whether
     * it is stored. reportClick reads the redirector host from it.
     */
    private final AdConfiguration mConfig;

    /**
     * Created in start() and set to null in destroy(). flush, pause and resume test it for null,
     * so they do nothing before start or after destroy.
     */
    private AdEventUploader mEventUploader;
    /**
     * Supplies one looper to both the handler and the uploader, so event storage and upload
     * scheduling run on the same thread.
     */
    private final HandlerThread mHandlerThread;

    /**
     * Null until start(). reportEvent treats null as the signal to buffer rather than post.
     * destroy() leaves it set, so events reported after destroy are still posted and stored.
     */
    private Handler mHandler;
    /**
     * Holds events reported before start(). It is a synchronized list because report methods add
     * to it while start() replays and clears it.
     */
    private List<AdEvent> mStartupEvents;

    /**
     * Key names for per-mediator initialization details. The interface is public so other classes
     * can share the same spelling.
     */
    public interface MediatorInitializedKeys {
        String SDK_VERSION = "sdkVersion";
        String ADAPTER_VERSION = "adapterVersion";
    }

    /**
     * JSON field names written into AdEvents. Many are shared by several event types, so renaming
     * one changes the payload of every event that uses it.
     */
    private interface EventKeys {
        String AD_SLOT_NAME = "adSlotName";
        String AD_SLOT_NAMES = "adSlotNames";
        String AD_SLOT_TYPE = "adSlotType";
        String IS_PRECACHE = "isPrecache";
        String IS_REUSE = "isReuse";
        String LOAD_MS = "loadMs";
        String PRECACHE_MS = "precacheMs";
        String DISPLAY_MS = "displayMs";
        String AD_TRACKING_STATUS = "ad.tracking.status";
        String AUTH_MS = "authMs";
        String BACKGROUND_MS = "backgroundMs";
        String CACHED_MS = "cachedMs";
        String AVAILABLE_MB = "availableMB";
        String THRESHOLD_MB = "thresholdMB";
        String TOTAL_DEVICE_MB = "totalDeviceMB";
        String CANCELLED = "cancelled";
        String CAUSE = "cause";
        String CLIENT_VERSION = "client.version";
        String GDPR_STATUS = "gdpr.status";
        String FIRST_REPORT = "firstReport";
        String COUNTRY = "country";
        String CREATIVE_ID = "creativeId";
        String DEVICE_MAKE_MODEL = "device.make.model";
        String DEVICE_THRESHOLD_MB = "deviceThresholdMB";
        String ATTEMPT_MS = "attemptMs";
        String AD_GROUP_ID = "adGroupId";
        /**
         * Composite key built from two names joined by DIVIDER, giving "adGroupId:adGroupName".
         * reportImpressionIlrd stores a matching "id:name" value under it.
         */
        String AD_GROUP_ID_AD_GROUP_NAME = AD_GROUP_ID + DIVIDER + "adGroupName";
        String DISPLAY_STATE = "displayState";
        String DURATION = "duration";
        String DURATION_MS = "durationMs";
        String FAILED_COUNT = "failed.count";
        String FAILURE_CAUSE = "failureCause";
        String SKIPPED_COUNT = "skipped.count";
        String IN_PROGRESS_COUNT = "in_progress.count";
        String PARTNER_FAILURE = "partner.failure";
        String PARTNER_SKIPPED = "partner.skipped";
        String PARTNER_INCOMPLETE = "partner.incomplete";
        /**
         * The key text itself contains the divider. reportImpressionIlrd stores precision and
         * country joined the same way under it.
         */
        String PRECISION_COUNTRY = "precision:country";
        String REQUEST_ID = "requestId";
        String RESTART_STATE = "restartState";
        String ROTATION_COUNT = "rotationCount";
        String ROTATION_MS = "rotationMs";
        String SELECT_ADS_MS = "selectAdsMs";
        String SDK_MEDIATOR = "sdk.mediator";
        String SDK_VERSION = "sdk.version";
        String SHOW_CREATIVE_MS = "showCreativeMs";
        String SIZE = "size";
        String SLOT_COUNT = "slotCount";
        String START_MS = "startMs";
        String LINE_ITEMS_ATTEMPTED = "lineItemsAttempted";
        String LINE_ITEM_ID = "lineItemId";
        String LAST_PROVIDER_ERROR = "lastProviderError";
        String LINE_ITEM_ID_AND_NAME = "lineItemIdAndName";
        String NETWORK_NAME_AD_UNIT_FORMAT = "networkName:adUnitFormat";
        String HELIUM_AUCTION_ID = "heliumAuctionId";
        String PUBLISHER_REVENUE = "publisherRev";
        String LOAD_CREATIVE_MS = "loadCreativeMs";
        String REVENUE = "revenue";
        String LOAD_STATE = "loadState";
        String UNITY_VERSION = "unityVersion";
        String UNFULFILLED_CAUSE = "unfulfilledCause";
        String URL = "url";
        String SURFACE_NAME = "surfaceName";
        String USED_MB = "usedMB";
        String USER_ID_LENGTH = "userIdLength";
        String CUSTOM_DATA_LENGTH = "customDataLength";
        String REMAINING = "remaining";
        String PAUSE_MS = "pauseMs";
        String START_COUNT = "startCount";
        String IMPRESSION_COUNT = "impressionCount";
        String CREATIVE_TYPE = "creativeType";
        String APP_VERSION = "app.version";
        String ACTIVITY_ID = "activityId";
        String BANNER_SIZE = "bannerSize";
        String MESSAGE = "message";
        String LOADED_ITEMS_SIZE = "loadedItemsSize";
        String IMPRESSION_ID = "impressionId";
        String INITIALIZED = "initialized";
        String NETWORK_REQUEST_ID = "networkRequestId";
        String NETWORK_SDKS = "networkSDKs";
        String NETWORK_TYPE = "networkType";
        String NETWORK_LINE_ITEM_ID = "networkLineItemId";
        String PROVIDER_ID = "providerId";
        String PREVIOUS_IMPRESSION_ID = "previousImpressionId";
        String UDID = "udid";
        String PREPARE_SELECT_ADS_MS = "prepareSelectAdsMs";
        String RETRY_LIMIT = "retryLimit";
        String CACHED_RESULT_DURATION = "cachedResultDuration";
        String SECOND_AD_SLOT_NAME = "secondAdSlotName";
        String WINNING_AD_SLOT_NAME = "winningAdSlotName";
        String WINNING_REASON = "winningReason";
        String SECOND_BID = "secondBid";
        String CONFIRMED = "confirmed";
        String HAS_DELEGATE = "hasDelegate";
        String NOTIFY_COUNT = "notifyCount";
        String RETRIES = "retries";
        String HELIUM_SESSION_ID = "helium.session_id";
        String ZADE_EXPERIMENT = "zade.experiment";
        String ZADE_EXPERIMENT_VARIANT = "zade.experiment.variant";
    }

    /**
     * Event names passed to the AdEvent constructor. Each report method uses one fixed name, with
     * two exceptions: report() takes its name from the caller, and reportQuartile picks one from
     * the quartile number.
     */
    private interface EventNames {
        String AD_QUALITY_INITIALIZED = "aqInitialized";
        String FAILED_AD_DETAILS = "failedAdDetails";
        String LOAD_AD = "loadAd";
        String RESTART_LOAD_AD = "restartLoadAd";
        String MOBILE_SESSION_START = "mobileSessionStart";
        String CONSENT = "gdpr_consent";
        String INITIALIZED = "initialized";
        String INITIALIZED_DETAILS = "initializedDetails";
        String NETWORKS_INITIALIZED = "networksInitialized";
        String NETWORKS_FAILED = "networks_failed";
        String NETWORKS_SKIPPED = "networks_skipped";
        String NETWORKS_INCOMPLETE = "networks_incomplete";
        String MEMORY_STAT = "memoryStat";
        String IMPRESSION_DETAILS = "impression_details";
        String IMPRESSION_SURFACED = "impression_surfaced";
        String IMPRESSION_ILRD = "impression_ilrd";
        String HELIUM_AUCTION_RESULTS = "auction_results";
        String CLICK_DETAILS = "click_details";
        String BANNER_EXPAND_DETAILS = "banner_expand_details";
        String BANNER_COLLAPSE_DETAILS = "banner_collapse_details";
        String IMPRESSION = "impression";
        String UNFULFILLED = "unfulfilled";
        String UNAVAILABLE = "unavailable";
        String CLICK = "click";
        String SELECT_ADS_COMPLETED = "selectAdsCompleted";
        String SELECT_ADS_FAILED = "selectAdsFailed";
        String SELECT_ADS_CACHE_REQUEST = "selectAdsCacheRequest";
        String SELECT_ADS_CACHE_REQUEST_COMPLETED = "selectAdsCacheRequestCompleted";
        String SELECT_ADS_CACHE_REQUEST_FAILED = "selectAdsCacheRequestFailed";
        String LOADED_AD = "loadedAd";
        String LOADED_AD_DETAILS = "loadedAdDetails";
        String LOAD_LINE_ITEM = "loadLineItem";
        String FAILED_LOAD_LINE_ITEM = "failedLoadLineItem";
        String ATTEMPT_AD = "attemptAd";
        String SKIPPED_AD = "skippedAd";
        String FAILED_LOAD_AD = "failedLoadAd";
        String CONTINUE_LOADING_AD = "continueLoadingAd";
        String FAILED_AD = "failedAd";
        String DISPLAYED_AD = "displayedAd";
        String HIDDEN_IMPRESSION = "hiddenImpression";
        String STOP = "stop";
        String COMPLETE = "complete";
        String DISMISSED_AD = "dismissedAd";
        String BACKGROUNDED_AD = "backgroundedAd";
        String RESUMED_AD = "resumedAd";
        String ENABLE_ROTATION = "enableRotation";
        String DISABLE_ROTATION = "disableRotation";
        String STOPPED_ROTATION = "stoppedRotation";
        String DISCARDED_AD = "discardedAd";
        String SHOW_LINE_ITEM = "showLineItem";
        String CLIENT_AUCTION = "clientAuction";
        String CLIENT_AUCTION_RESULT = "clientAuctionResult";
        String ACTIVITY_STARTED = "activity_started";
        String ACTIVITY_STOP_TIME = "activity_stop_time";
        String ACTIVITY_CANCEL_DIALOG = "activity_cancel_dialog";
        String ACTIVITY_REWARD_VALIDATION_STARTED = "activity_reward_validation_started";
        String ACTIVITY_REWARD_VALIDATION_SUCCESS = "activity_reward_validation_success";
        String ACTIVITY_REWARD_VALIDATION_FAILED = "activity_reward_validation_failed";
        String ACTIVITY_CLIENT_COMPLETE = "activity_client_complete";
        String PROMPTED = "prompted";
        String PROMPT_ACCEPT = "prompt_accept";
        String SURFACED = "surfaced";
        String SURFACE_CLICK = "surface_click";
        String INCENTIVIZED_CREDIT_NOTIFY = "incentivizedCreditNotify";
        String INCENTIVIZED_CREDIT_PROCESSED = "incentivizedCreditProcessed";
        String START = "start";
        String FIRST_QUARTILE = "firstQuartile";
        String MIDPOINT = "midpoint";
        String THIRD_QUARTILE = "thirdQuartile";
        String REWARD_SSV_OPTIONS = "rewardSSVOptions";
        String LOAD_CONFIG = "loadConfig";
        String FAILED_LOAD_CONFIG = "failedLoadConfig";
        String LOADED_CONFIG = "loadedConfig";
        String FAILED_LOAD_EOS_EXPERIMENT = "failedLoadEOSExperiment";
    }

    /**
     * Only stores collaborators. No handler or uploader exists yet, so anything reported now goes
     * into the startup buffer. The HandlerThread must be running before start(), because start()
     * takes its looper for both the handler and the uploader.
     */
    DefaultAdReportService(final AdRemoteService remoteService,
                                  final AdLocalStorage localStorage,
                                  final AdConfiguration config,
                                  final HandlerThread handlerThread) {
        mRemoteService = remoteService;
        mLocalStorage = localStorage;
        mConfig = config;
        mHandlerThread = handlerThread;
        mStartupEvents = Collections.synchronizedList(new ArrayList<AdEvent>());
    }

    @Override
    public void start(final Context context, final AdsDelegate adsDelegate, final ClientConfigOptions clientConfig) {

        // The uploader is built on the same looper as the handler, so its sends are ordered with
        // the storage tasks posted by reportEvent.
        mEventUploader = new AdEventUploader(mRemoteService, mLocalStorage,
                                                    mConfig, mHandlerThread.getLooper());

        //Clear events from previous session.
        mHandler = new Handler(mHandlerThread.getLooper());
        // Posted before the buffered events are replayed. The looper runs tasks in posting order,
        // so this clears the previous session's stored events without removing the replayed ones
        // queued after it.
        mHandler.post(new Runnable() {
            @Override public void run() {
                mLocalStorage.resetAllEvents();
            }
        });

        // mHandler is already assigned at this point, so each replayed call posts to the handler
        // instead of adding back into the list being iterated.
        for (final AdEvent startupEvent : mStartupEvents) {
            reportEvent(startupEvent);
        }

        // Empties the buffer once each buffered event has been posted. From now on every report
        // goes straight to the handler.
        mStartupEvents.clear();

        //Send the initial events quickly
        mEventUploader.sendEventsImmediately();
    }

    @Override
    public void setAdsDelegate(final AdsDelegate delegate) {

    }

    /**
     * Shuts down the uploader and drops the reference, which turns flush, pause and resume into
     * no-ops. The handler and the startup buffer are left untouched.
     */
    @Override
    public void destroy() {
        if (mEventUploader != null) {
            // Shutdown happens before the field is cleared. A flush already running on the handler
            // thread holds its own copy of the reference.
            mEventUploader.shutdown();
            mEventUploader = null;
        }
    }

    /**
     * Default path for most report methods: store the event without forcing an upload.
     */
    private void reportEvent(final AdEvent event) {
        reportEvent(event, false);
    }

    /**
     * Routes one event. Before start() the event is buffered as is. After start(), a task on the
     * handler thread checks shouldReportEvents when it runs, stores the event if allowed and, when
     * forceFlush is set, asks the uploader to send right away. The flush request follows the add
     * inside the same task.
     */
    private void reportEvent(final AdEvent event, final boolean forceFlush) {
        if (null == mHandler) {
            mStartupEvents.add(event);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Evaluated when the task runs, not when the event was reported. A
                    // configuration change between the two decides what happens to events still in
                    // the queue.
                    final boolean reportEvents = mConfig.shouldReportEvents();
                    if (reportEvents) {
                        mLocalStorage.addEvent(event);

                        // No flush is requested when reporting is disabled, because nothing new
                        // was stored.
                        if (forceFlush) {
                            flush();
                        }
                    }
                    // Events are logged even when they are not stored. The "(NOT UPLOADED) "
                    // prefix marks the ones that shouldReportEvents rejected.
                    if (AdLog.isEnabled()) {
                        AdLog.v(LOG_TAG, (reportEvents ? "" : "(NOT UPLOADED) ") + event.toString());
                    }
                }
            });
        }
    }

    /**
     * Called only from the task that reportEvent posts, so it runs on the handler thread right
     * after the event is stored.
     */
    private void flush() {
        if (AdLog.isEnabled()) {
            AdLog.v(LOG_TAG, "Forcing flush of Report Events");
        }

        // Reading the field once means the null check and the call use the same reference, even if
        // destroy() clears the field in between.
        final AdEventUploader uploader = mEventUploader;
        if (uploader != null) {
            uploader.sendEventsImmediately();
        }
    }

    /**
     * Forwards to the uploader and does nothing before start() or after destroy(). reportEvent
     * does not check this state, so events keep being stored while paused.
     */
    @Override
    public void pause() {
        if (mEventUploader != null) {
            mEventUploader.pause();
        }
    }

    /**
     * Counterpart of pause(), with the same no-op behaviour when the uploader is absent.
     */
    @Override
    public void resume() {
        if (mEventUploader != null) {
            mEventUploader.resume();
        }
    }

    // region internal helper methods

    private static void addSelectAdsResultFieldsToEvent(final AdEvent event, final AdSlotResult result) {
        // Overload that also copies the provider details of the result's selected line item.
        addSelectAdsResultFieldsToEvent(event, result, true);
    }

    /**
     * Copies fields from a slot result: first from its selected line item through
     * addAdModelFieldsToEvent, then its slot name, error message and request id. Each copy is
     * skipped when the key already exists, so values the caller set beforehand win, and the line
     * item's slot name and request id win over the result's own. Nothing happens when either
     * argument is null.
     */
    private static void addSelectAdsResultFieldsToEvent(final AdEvent event, final AdSlotResult result,
                                                        boolean includeProviderDetails) {
        if (event != null && result != null) {
            // Add the fields of the selected line item first
            addAdModelFieldsToEvent(event, result.ad, includeProviderDetails);
            if (!event.hasKey(EventKeys.AD_SLOT_NAME) && result.adSlotName != null) {
                event.set(EventKeys.AD_SLOT_NAME, result.adSlotName);
            }
            // MESSAGE is a key many callers set themselves before calling this. The result's error
            // message is used only when the caller has not set MESSAGE.
            if (!event.hasKey(EventKeys.MESSAGE) && result.errorMessage != null) {
                event.set(EventKeys.MESSAGE, result.errorMessage);
            }
            if (!event.hasKey(EventKeys.REQUEST_ID) && result.requestId != null) {
                event.set(EventKeys.REQUEST_ID, result.requestId);
            }
        }
    }


    /**
     * Shorthand that always includes provider details.
     */
    private static void addAdModelFieldsToEvent(final AdEvent event, final LineItem item) {
        addAdModelFieldsToEvent(event, item, true);
    }

    /**
     * Writes the surface name unconditionally, replacing any earlier value, then fills model
     * fields. The surface name is set even when the item is null. The prompt and surface reports
     * use this overload.
     */
    private static void addAdModelFieldsToEvent(final AdEvent event, final LineItem item, final String surfaceName) {
        event.set(EventKeys.SURFACE_NAME, surfaceName);
        addAdModelFieldsToEvent(event, item, true);
    }

    /**
     * Copies identifying fields of a line item without overwriting keys already present. Slot
     * name, impression id, request id and slot type are always considered. Provider id, activity
     * id, creative id, creative type and line item id are copied only when includeProviderDetails
     * is true. A null event or item adds nothing.
     */
    private static void addAdModelFieldsToEvent(final AdEvent event, final LineItem item, boolean includeProviderDetails) {
        if (event != null && item != null) {
            if (!event.hasKey(EventKeys.AD_SLOT_NAME) && item.getAdSlotName() != null) {
                event.set(EventKeys.AD_SLOT_NAME, item.getAdSlotName());
            }
            // Null getters are treated as absent, so a line item without an impression id leaves
            // the key free for a later source.
            if (!event.hasKey(EventKeys.IMPRESSION_ID) && item.getImpressionId() != null) {
                event.set(EventKeys.IMPRESSION_ID, item.getImpressionId());
            }
            if (!event.hasKey(EventKeys.REQUEST_ID) && item.getRequestId() != null) {
                event.set(EventKeys.REQUEST_ID, item.getRequestId());
            }
            if (includeProviderDetails) {
                if (!event.hasKey(EventKeys.PROVIDER_ID) && item.getProviderId() != null) {
                    event.set(EventKeys.PROVIDER_ID, item.getProviderId());
                }
                if (!event.hasKey(EventKeys.ACTIVITY_ID) && item.getW2EActivityId() != null) {
                    event.set(EventKeys.ACTIVITY_ID, item.getW2EActivityId());
                }
                // For the numeric ids, zero counts as absent, so a creative id or line item id of
                // 0 is never written.
                if (!event.hasKey(EventKeys.CREATIVE_ID) && item.getCreativeId() != 0) {
                    event.set(EventKeys.CREATIVE_ID, item.getCreativeId());
                }
                if (!event.hasKey(EventKeys.CREATIVE_TYPE) && item.getAdCreativeType() != null) {
                    // The creative type is stored as its getKey() text rather than the object
                    // itself.
                    event.set(EventKeys.CREATIVE_TYPE, item.getAdCreativeType().getKey());
                }
                if (!event.hasKey(EventKeys.LINE_ITEM_ID) && item.getLineItemId() != 0) {
                    event.set(EventKeys.LINE_ITEM_ID, item.getLineItemId());
                }
            }
            // Slot type sits outside the provider block, so it is copied even when provider
            // details are excluded.
            if (!event.hasKey(EventKeys.AD_SLOT_TYPE) && item.getAdSlotType() != null) {
                event.set(EventKeys.AD_SLOT_TYPE, item.getAdSlotType().getKey());
            }
        }
    }

    /**
     * Picks how network line item data is written, based on the mediator type the manager reports
     * at call time. MediatorType.HELIUM writes an id:name value built with the network type.
     * MediatorType.APPLOVIN writes a three-part joined value. Any other type writes only the
     * creative id under CREATIVE_ID, and that is the only branch that sets that key.
     */
    private static void addEventParametersDependingOnMediator(final AdEvent event,
                                                              final String lineItemId,
                                                              final String lineItemName,
                                                              final String networkType,
                                                              final String creativeId) {
        final MediatorType mediatorType = MeldelixAdsManager.getInstance().getMediatorType();

        // The comparison is made with the constant as receiver, so a null mediator type falls
        // through to the last branch instead of throwing.
        if (MediatorType.HELIUM.equals(mediatorType)) {
            addHeliumLineItemIdAndNameToEvent(event, lineItemId, lineItemName, networkType);
        } else if (MediatorType.APPLOVIN.equals(mediatorType)) {
            // The creative id is passed as the fourth argument. The helper calls that parameter
            // networkName and puts it first in the joined value.
            addAppLovinAdUnitIdAndNetworkPlacement(event, lineItemId, lineItemName,creativeId);
        } else {
            event.set(EventKeys.CREATIVE_ID, creativeId);
        }
    }

    /**
     * Writes LINE_ITEM_ID_AND_NAME as the fourth argument, the unit id and the placement joined by
     * DIVIDER. For example, arguments "u1", "p2" and "c3" give "c3:u1:p2". Nothing is written when
     * the unit id is null or empty. A null placement or fourth argument shows up as the text
     * "null" through string concatenation.
     */
    private static void addAppLovinAdUnitIdAndNetworkPlacement(final AdEvent event,
                                                               final String adUnitId,
                                                               final String networkPlacement,
                                                               final String networkName) {
        if (!TextUtils.isEmpty(adUnitId)) {
            String lineItemIdAndName = networkName + DIVIDER + adUnitId + DIVIDER + networkPlacement;
            event.set(EventKeys.LINE_ITEM_ID_AND_NAME, lineItemIdAndName);
        }
    }

    /**
     * Builds LINE_ITEM_ID_AND_NAME as id:name. A missing id is taken from the network type, a
     * missing name becomes BIDDING_KEY, and the key is left out if no id can be found. Example: id
     * "", name null and network "abc:banner" give "abc:bidding". Id "42", name "floor" and any
     * network give "42:floor".
     */
    private static void addHeliumLineItemIdAndNameToEvent(final AdEvent event,
                                                          final String lineItemId,
                                                          final String lineItemName,
                                                          final String networkType) {

        // Working copies of the inputs, so the fallbacks below never change the caller's values.
        String finalLid = lineItemId;
        String finalLin = lineItemName;

        // Without a line item id, use the network type up to the first divider
        if (TextUtils.isEmpty(finalLid) && !TextUtils.isEmpty(networkType)) {
            // Only the text before the first divider is kept, so "a:b:c" yields "a". A type
            // without a divider is used whole.
            if (networkType.contains(DIVIDER)) {
                finalLid = networkType.substring(0, networkType.indexOf(DIVIDER));
            } else {
                finalLid = networkType;
            }
        }

        // Without a line item name, report it as bidding
        if (TextUtils.isEmpty(finalLin)) {
            finalLin = BIDDING_KEY;
        }

        // This is reached with an empty id only when both the id and the network type were empty.
        // In that case the key is omitted rather than written with a blank id.
        if (!TextUtils.isEmpty(finalLid)) {
            final String lineItemIdAndName = finalLid + DIVIDER + finalLin;
            event.set(EventKeys.LINE_ITEM_ID_AND_NAME, lineItemIdAndName);
        }
    }
    // endregion


    @Override
    public void report(final LineItem item, final String eventName, final JSONObject fields) {
        // Generic entry point with a caller-chosen event name and extra JSON fields. It has no
        // duration and does not force a flush.
        report(item, eventName, fields, false/*forceFlush*/);
    }

    @Override
    public void report(final LineItem item, final String eventName, final JSONObject fields,
                       final boolean forceFlush) {
        // Passes a null duration, which makes the full overload use the AdEvent constructor
        // without a duration.
        report(item, eventName, null/*durationMs*/, fields, forceFlush);
    }

    /**
     * Builds a named event from the caller's JSON fields, using the duration constructor only when
     * durationMs is non-null. Line item fields then fill only keys not already present. A null
     * item adds nothing, because addAdModelFieldsToEvent checks for it.
     */
    @Override
    public void report(LineItem item, String eventName, Long durationMs, JSONObject fields, boolean forceFlush) {
        try {
            AdEvent event;
            if (durationMs != null) {
                long duration = durationMs.longValue();
                event = new AdEvent(eventName, duration, fields);
            } else {
                event = new AdEvent(eventName, fields);
            }
            addAdModelFieldsToEvent(event, item);
            reportEvent(event, forceFlush);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.report", e);
        }
    }

    /**
     * Consent events always force a flush. The line item is optional and adds fields only when it
     * is given.
     */
    @Override
    public void reportConsent(LineItem item, JSONObject fields) {
        try {
            AdEvent event = new AdEvent(EventNames.CONSENT, fields);
            if (item != null) {
                addAdModelFieldsToEvent(event, item);
            }
            reportEvent(event, true);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.report", e);
        }
    }

    /**
     * Records SDK initialization with the mediator type, SDK version and consent status. The app
     * version is added only when both the client parameters and their app version exist.
     */
    @Override
    public void reportInitialized(int gdprConsentStatus) {
        try {
            final MeldelixAdsManager mgr = MeldelixAdsManager.getInstance();
            ClientParameters clientParams = mgr.getClientParameters();
            AdEvent event = new AdEvent(EventNames.INITIALIZED);
            // The mediator type is converted with toString(); a failure here lands in the catch
            // block and no initialized event is queued.
            event.set(EventKeys.SDK_MEDIATOR, mgr.getMediatorType().toString());
            event.set(EventKeys.SDK_VERSION, MeldelixAdsManager.version());
            if (clientParams != null && clientParams.getAppVersion() != null) {
                event.set(EventKeys.APP_VERSION, clientParams.getAppVersion());
            }
            event.set(EventKeys.GDPR_STATUS, gdprConsentStatus);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportInitialized", e);
        }
    }

    /**
     * Each argument is written directly, with no null checks. The ad tracking status goes under
     * "ad.tracking.status" and the device model under "device.make.model".
     */
    @Override
    public void reportInitializedDetails(String deviceMakeModel, String isoCountry, String zadeExperiment, String udid, String atlStatus) {
        try {
            AdEvent event = new AdEvent(EventNames.INITIALIZED_DETAILS);
            event.set(EventKeys.DEVICE_MAKE_MODEL, deviceMakeModel);
            event.set(EventKeys.COUNTRY, isoCountry);
            event.set(EventKeys.ZADE_EXPERIMENT, zadeExperiment);
            event.set(EventKeys.UDID, udid);
            event.set(EventKeys.AD_TRACKING_STATUS, atlStatus);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportInitializedDetails", e);
        }
    }

    /**
     * Variant without a session id; it passes a null request id to the full overload.
     */
    @Override
    public void reportNetworksInitialized(Map networksInfo, long durationMs, MediatorType type) {
        reportNetworksInitialized(networksInfo, durationMs, type, null);
    }

    /**
     * The networks map must hold its data under "networksInfo". When isHelium() is true the value
     * is read as a String and the request id is stored as the session id. Otherwise the value is
     * read as a Map. A value of the other type throws ClassCastException, which the catch block
     * logs, so the event is lost.
     */
    @Override
    public void reportNetworksInitialized(Map networksInfo, long durationMs, MediatorType type, String requestId) {
        try {
            MeldelixAdsManager mgr = MeldelixAdsManager.getInstance();
            ClientParameters clientParams = mgr.getClientParameters();
            AdEvent event = new AdEvent(EventNames.NETWORKS_INITIALIZED);
            event.set(EventKeys.DURATION, durationMs);
            event.set(EventKeys.SDK_MEDIATOR, type.toString());
            if (type.isHelium()) {
                event.set(EventKeys.NETWORK_SDKS, (String) networksInfo.get("networksInfo"));
                event.set(EventKeys.HELIUM_SESSION_ID, requestId);
            } else {
                event.set(EventKeys.NETWORK_SDKS, (Map) networksInfo.get("networksInfo"));
            }
            if (clientParams != null && clientParams.getAppVersion() != null) {
                event.set(EventKeys.APP_VERSION, clientParams.getAppVersion());
            }
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportNetworksInitialized for event: " + EventNames.NETWORKS_INITIALIZED, e);
        }
    }

    /**
     * Shares its layout with the skipped and incomplete reports: count, partner text, mediator
     * type, optional app version, session id and SDK version.
     */
    @Override
    public void reportNetworksFailed(String partnerFailure, int failedCount, MediatorType type, String requestId) {
        try {
            MeldelixAdsManager mgr = MeldelixAdsManager.getInstance();
            ClientParameters clientParams = mgr.getClientParameters();
            AdEvent event = new AdEvent(EventNames.NETWORKS_FAILED);
            event.set(EventKeys.FAILED_COUNT, failedCount);
            event.set(EventKeys.PARTNER_FAILURE, partnerFailure);
            event.set(EventKeys.SDK_MEDIATOR, type.toString());
            if (clientParams != null && clientParams.getAppVersion() != null) {
                event.set(EventKeys.APP_VERSION, clientParams.getAppVersion());
            }
            // The request id is stored as the session id for every mediator type here, not only in
            // the isHelium() case.
            event.set(EventKeys.HELIUM_SESSION_ID, requestId);
            event.set(EventKeys.SDK_VERSION, MeldelixAdsManager.version());

            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportNetworksFailed", e);
        }
    }

    /**
     * Same layout as reportNetworksFailed, carrying the skipped count and the skipped partner
     * text.
     */
    @Override
    public void reportNetworksSkipped(String partnerSkipped, int skippedCount, MediatorType type, String requestId) {
        try {
            MeldelixAdsManager mgr = MeldelixAdsManager.getInstance();
            ClientParameters clientParams = mgr.getClientParameters();
            AdEvent event = new AdEvent(EventNames.NETWORKS_SKIPPED);
            event.set(EventKeys.SKIPPED_COUNT, skippedCount);
            event.set(EventKeys.PARTNER_SKIPPED, partnerSkipped);
            event.set(EventKeys.SDK_MEDIATOR, type.toString());
            if (clientParams != null && clientParams.getAppVersion() != null) {
                event.set(EventKeys.APP_VERSION, clientParams.getAppVersion());
            }
            event.set(EventKeys.HELIUM_SESSION_ID, requestId);
            event.set(EventKeys.SDK_VERSION, MeldelixAdsManager.version());

            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportNetworksSkipped", e);
        }
    }

    /**
     * Same layout as reportNetworksFailed, carrying the count of networks still initializing and
     * their partner text.
     */
    @Override
    public void reportNetworksIncomplete(String partnerIncomplete, int inProgressCount, MediatorType type, String requestId) {
        try {
            MeldelixAdsManager mgr = MeldelixAdsManager.getInstance();
            ClientParameters clientParams = mgr.getClientParameters();
            AdEvent event = new AdEvent(EventNames.NETWORKS_INCOMPLETE);
            event.set(EventKeys.IN_PROGRESS_COUNT, inProgressCount);
            event.set(EventKeys.PARTNER_INCOMPLETE, partnerIncomplete);
            event.set(EventKeys.SDK_MEDIATOR, type.toString());
            if (clientParams != null && clientParams.getAppVersion() != null) {
                event.set(EventKeys.APP_VERSION, clientParams.getAppVersion());
            }
            event.set(EventKeys.HELIUM_SESSION_ID, requestId);
            event.set(EventKeys.SDK_VERSION, MeldelixAdsManager.version());
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportNetworksIncomplete", e);
        }
    }

    /**
     * App version and the second client version are optional and are each added when present. A
     * missing ClientParameters object leaves the event with only its name.
     */
    @Override
    public void reportMobileSessionStart() {
        try {
            ClientParameters clientParams = MeldelixAdsManager.getInstance().getClientParameters();
            AdEvent event = new AdEvent(EventNames.MOBILE_SESSION_START);
            if (clientParams != null) {
                if (clientParams.getAppVersion() != null) {
                    event.set(EventKeys.APP_VERSION, clientParams.getAppVersion());
                }
                if (clientParams.getUnityVersion() != null) {
                    event.set(EventKeys.UNITY_VERSION, clientParams.getUnityVersion());
                }
            }
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportMobileSessionStart", e);
        }
    }

    /**
     * Records ad quality initialization with mediator, SDK version, duration and success flag. A
     * failure cause is added only when an error code is given. Exceptions here are logged as
     * warnings with the exception text rather than as errors with a stack trace.
     */
    @Override
    public void reportAqInitialized(final long durationMs, final boolean wasSuccessful, final AdQualityInitErrorCode errorCode) {
        try {
            ClientParameters clientParams = MeldelixAdsManager.getInstance().getClientParameters();
            AdEvent event = new AdEvent(EventNames.AD_QUALITY_INITIALIZED);
            event.set(EventKeys.SDK_MEDIATOR, MeldelixAdsManager.getInstance().getMediatorType().toString());
            event.set(EventKeys.SDK_VERSION, MeldelixAdsManager.version());
            event.set(EventKeys.DURATION, durationMs);
            event.set(EventKeys.INITIALIZED, wasSuccessful);
            if (clientParams != null) {
                event.set(EventKeys.APP_VERSION, clientParams.getAppVersion());
            }
            if (errorCode != null) {
                event.set(EventKeys.FAILURE_CAUSE, errorCode.causeString);
            }
            reportEvent(event);
        } catch (Exception e) {
            AdLog.w(LOG_TAG, "Exception in DefaultAdReportService.reportAqInitialized: " + e);
        }
    }

    /**
     * Memory figures are written as given in megabytes. The memory state supplies the cause text,
     * so a null state ends in the catch block and no event is queued.
     */
    @Override
    public void reportMemoryStats(final String adSlotName, final String impressionId, final MemoryState memoryState,
                                  final long usedMB, final long availableMB, final long thresholdMB, final long deviceThresholdMB,
                                  final long totalDeviceMB, final String message) {
        try {
            AdEvent event = new AdEvent(EventNames.MEMORY_STAT);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            event.set(EventKeys.CAUSE, memoryState.memoryString);
            event.set(EventKeys.USED_MB, usedMB);
            event.set(EventKeys.DEVICE_THRESHOLD_MB, deviceThresholdMB);
            event.set(EventKeys.TOTAL_DEVICE_MB, totalDeviceMB);
            event.set(EventKeys.AVAILABLE_MB, availableMB);
            event.set(EventKeys.THRESHOLD_MB, thresholdMB);
            event.set(EventKeys.MESSAGE, message);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportMemoryStats", e);
        }
    }

    /**
     * Forces a flush so the impression goes out promptly, then requests the line item's tracking
     * URLs. The cached age is recorded only when it is positive, so 0 or a negative value leaves
     * CACHED_MS out.
     */
    @Override
    public void reportImpression(LineItem item, String network, long cachedMs) {
        try {
            AdEvent event = new AdEvent(EventNames.IMPRESSION);
            addAdModelFieldsToEvent(event, item);
            event.set(EventKeys.NETWORK_TYPE, network);
            if (cachedMs > 0) {
                event.set(EventKeys.CACHED_MS, cachedMs);
            }
            reportEvent(event, true /*force flush*/);

            // Runs right after the event is queued and does not wait for it to be stored or sent.
            pingTrackingUrls(item);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportImpression", e);
        }
    }

    /**
     * Impression details keyed by network data rather than by a LineItem. Size and cached age are
     * optional. The network line item id, name and creative id are written by the
     * mediator-dependent helper, with the network value also serving as the network type there.
     */
    @Override
    public void reportImpressionDetails(String impressionId, String networkLineItemId,
                                        String networkLineItemName, String networkCreativeId,
                                        Long size, String networkRequestId, String network, long cachedMs) {
        try {
            AdEvent event = new AdEvent(EventNames.IMPRESSION_DETAILS);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            event.set(EventKeys.NETWORK_REQUEST_ID, networkRequestId);
            event.set(EventKeys.NETWORK_TYPE, network);
            // Size is unboxed only after the null check, so a missing size leaves the key out.
            if (size != null) {
                event.set(EventKeys.SIZE, size.longValue());
            }
            if (cachedMs > 0) {
                event.set(EventKeys.CACHED_MS, cachedMs);
            }

            addEventParametersDependingOnMediator(event,
                    networkLineItemId,
                    networkLineItemName,
                    network,
                    networkCreativeId);
            reportEvent(event, true /*force flush*/);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportImpressionDetails", e);
        }
    }

    @Override
    public void reportImpressionSurfaced(LineItem item, String networkName, String surfaceName, long cachedMs) {
        try {
            AdEvent event = new AdEvent(EventNames.IMPRESSION_SURFACED);
            addAdModelFieldsToEvent(event, item);
            event.set(EventKeys.NETWORK_TYPE, networkName);
            event.set(EventKeys.SURFACE_NAME, surfaceName);
            if (cachedMs > 0) {
                event.set(EventKeys.CACHED_MS, cachedMs);
            }
            reportEvent(event, true /*force flush*/);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportImpressionSurfaced", e);
        }
    }

    /**
     * Builds impression-level revenue data from the creative adapter. Revenue is formatted to five
     * decimals and left out when null. Composite fields are joined with DIVIDER, and null parts
     * appear as "null" through string concatenation; for example, a null precision with country
     * "US" gives "null:US".
     */
    @Override
    public void reportImpressionIlrd(String networkRequestId, String networkLineItemName, CreativeAdapter creativeAdapter) {
        try {
            String creativeId = creativeAdapter.getCreativeId();
            String adGroupId = creativeAdapter.getAdGroupId();
            String adGroupName = creativeAdapter.getAdGroupName();
            String precision = creativeAdapter.getPrecision();
            String country = creativeAdapter.getCountry();
            String adUnitFormat = creativeAdapter.getNetworkType();
            Double revenue = creativeAdapter.getRevenue();

            // Prefix the ad group id with the creative id when there is one
            if (creativeId != null) {
                // Example: creative id "7", ad group id "g" and name "n" give "7:g:n" under
                // AD_GROUP_ID_AD_GROUP_NAME. Without a creative id the value is "g:n".
                adGroupId = creativeId + DIVIDER + adGroupId;
            }

            AdEvent event = new AdEvent(EventNames.IMPRESSION_ILRD);
            // The network request id is stored under the impression id key for this event.
            event.set(EventKeys.IMPRESSION_ID, networkRequestId);
            if (revenue != null) {
                event.set(EventKeys.REVENUE, doubleToStringDefaultZero(revenue));
            }
            event.set(EventKeys.AD_GROUP_ID_AD_GROUP_NAME, adGroupId + DIVIDER + adGroupName);
            event.set(EventKeys.PRECISION_COUNTRY, precision + DIVIDER + country);
            event.set(EventKeys.NETWORK_NAME_AD_UNIT_FORMAT, adUnitFormat);
            reportEvent(event, true /*force flush*/);

        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportImpressionIlrd", e);
        }
    }

    /**
     * Forces a flush. All four values are written without null checks.
     */
    @Override
    public void reportUnfulfilled(String adSlotName, String impressionId, String unfulfilledCause, String lastProviderError) {
        try {
            AdEvent event = new AdEvent(EventNames.UNFULFILLED);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            event.set(EventKeys.UNFULFILLED_CAUSE, unfulfilledCause);
            event.set(EventKeys.LAST_PROVIDER_ERROR, lastProviderError);
            reportEvent(event, true /*force flush*/);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportUnfulfilled", e);
        }
    }

    /**
     * Fields from the slot result are added first, and the explicit slot name and impression id
     * are written over them afterwards, so the parameters win on conflict. The failed-ad cause
     * supplies the cause text, and the event is flushed immediately.
     */
    @Override
    public void reportUnavailable(final String adSlotName, final String impressionId,
                                         final AdSlotResult slotResult, final FailedAdCause failedAdCause) {
        try {
            AdEvent event = new AdEvent(EventNames.UNAVAILABLE);
            addSelectAdsResultFieldsToEvent(event, slotResult);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            event.set(EventKeys.CAUSE, failedAdCause.causeString);
            reportEvent(event, true /*force flush*/);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportUnavailable", e);
        }
    }

    /**
     * Clicks whose URL goes through the configured redirector host are not reported. Any other
     * click, including one with an empty URL, produces a click event carrying the URL. The test is
     * a substring match on "://" followed by the host, and it is skipped when either the host or
     * the URL is empty.
     */
    @Override
    public void reportClick(final LineItem item, final String clickUrl) {
        try {
            final String redirectorHost = mConfig.getRedirectorHost();
            if (!TextUtils.isEmpty(redirectorHost) &&
                    !TextUtils.isEmpty(clickUrl) &&
                    clickUrl.contains("://" + redirectorHost)) {
                //don't report clicks through the redirector host
            } else {
                AdEvent event = new AdEvent(EventNames.CLICK);
                addAdModelFieldsToEvent(event, item);
                event.set(EventKeys.URL, clickUrl);
                reportEvent(event);
            }
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportClick", e);
        }
    }

    /**
     * Line item fields are copied first, then the network request id, network and ad group id are
     * added. The event is not flushed immediately.
     */
    @Override
    public void reportClickDetails(LineItem item, String networkRequestId, String network, String adGroupId) {
        try {
            AdEvent event = new AdEvent(EventNames.CLICK_DETAILS);
            addAdModelFieldsToEvent(event, item);
            event.set(EventKeys.NETWORK_REQUEST_ID, networkRequestId);
            event.set(EventKeys.NETWORK_TYPE, network);
            event.set(EventKeys.AD_GROUP_ID, adGroupId);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportClickDetails", e);
        }
    }


    /**
     * Same payload shape as reportClickDetails, recorded under the banner expand name.
     */
    @Override
    public void reportBannerExpandDetails(LineItem item, String networkRequestId, String network, String adGroupId) {
        try {
            AdEvent event = new AdEvent(EventNames.BANNER_EXPAND_DETAILS);
            addAdModelFieldsToEvent(event, item);
            event.set(EventKeys.NETWORK_REQUEST_ID, networkRequestId);
            event.set(EventKeys.NETWORK_TYPE, network);
            event.set(EventKeys.AD_GROUP_ID, adGroupId);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportBannerExpandDetails", e);
        }
    }

    /**
     * Same payload shape as reportBannerExpandDetails, recorded for a banner collapse.
     */
    @Override
    public void reportBannerCollapseDetails(LineItem item, String networkRequestId, String network, String adGroupId) {
        try {
            AdEvent event = new AdEvent(EventNames.BANNER_COLLAPSE_DETAILS);
            addAdModelFieldsToEvent(event, item);
            event.set(EventKeys.NETWORK_REQUEST_ID, networkRequestId);
            event.set(EventKeys.NETWORK_TYPE, network);
            event.set(EventKeys.AD_GROUP_ID, adGroupId);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportBannerCollapseDetails", e);
        }
    }

    /**
     * Records a finished ad selection. Slot names are joined with spaces and their count stored
     * alongside; the timing values are stored as received.
     */
    @Override
    public void reportSelectAdsCompleted(final List<String> adSlotNames, final String requestId, final long durationMs,
                                         final long selectAdsMs, final long authMs, final long prepareSelectAdsMs,
                                         final long cachedResultDurationMs) {
        try {
            AdEvent event = new AdEvent(EventNames.SELECT_ADS_COMPLETED);
            // For a list ["a", "b"], AD_SLOT_NAMES becomes "a b" and SLOT_COUNT becomes 2.
            event.set(EventKeys.AD_SLOT_NAMES, buildSlotNameString(adSlotNames));
            event.set(EventKeys.REQUEST_ID, requestId);
            event.set(EventKeys.SLOT_COUNT, adSlotNames.size());
            event.set(EventKeys.DURATION_MS, durationMs);
            event.set(EventKeys.SELECT_ADS_MS, selectAdsMs);
            event.set(EventKeys.AUTH_MS, authMs);
            event.set(EventKeys.PREPARE_SELECT_ADS_MS, prepareSelectAdsMs);
            event.set(EventKeys.CACHED_RESULT_DURATION, cachedResultDurationMs);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportSelectAdsCompleted", e);
        }
    }

    /**
     * Same fields as reportSelectAdsCompleted without the cached-result duration, plus the failure
     * cause text and a message.
     */
    @Override
    public void reportSelectAdsFailed(final List<String> adSlotNames, final String requestId, final long durationMs,
                                      final long selectAdsMs, final long authMs, final long prepareSelectAdsMs,
                                      final FailedSelectAdsCause cause, final String message) {
        try {
            AdEvent event = new AdEvent(EventNames.SELECT_ADS_FAILED);
            event.set(EventKeys.AD_SLOT_NAMES, buildSlotNameString(adSlotNames));
            event.set(EventKeys.REQUEST_ID, requestId);
            event.set(EventKeys.SLOT_COUNT, adSlotNames.size());
            event.set(EventKeys.DURATION_MS, durationMs);
            event.set(EventKeys.SELECT_ADS_MS, selectAdsMs);
            event.set(EventKeys.AUTH_MS, authMs);
            event.set(EventKeys.PREPARE_SELECT_ADS_MS, prepareSelectAdsMs);
            event.set(EventKeys.CAUSE, cause.causeString);
            event.set(EventKeys.MESSAGE, message);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportSelectAdsFailed", e);
        }
    }

    /**
     * Here the slot names arrive as a single string and are stored unchanged, with no join step.
     */
    @Override
    public void reportSelectAdsCacheRequest(final String adSlotNames, final String requestId) {
        try {
            AdEvent event = new AdEvent(EventNames.SELECT_ADS_CACHE_REQUEST);
            event.set(EventKeys.AD_SLOT_NAMES, adSlotNames);
            event.set(EventKeys.REQUEST_ID, requestId);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportSelectAdsCacheRequest", e);
        }
    }

    /**
     * Records a completed cache request with its timings, retry count and message.
     */
    @Override
    public void reportSelectAdsCacheRequestCompleted(final String adSlotNames, final String requestId,
                                                     final long durationMs, final long selectAdsMs,
                                                     final int retries, final String message) {
        try {
            AdEvent event = new AdEvent(EventNames.SELECT_ADS_CACHE_REQUEST_COMPLETED);
            event.set(EventKeys.AD_SLOT_NAMES, adSlotNames);
            event.set(EventKeys.REQUEST_ID, requestId);
            event.set(EventKeys.DURATION_MS, durationMs);
            event.set(EventKeys.SELECT_ADS_MS, selectAdsMs);
            event.set(EventKeys.RETRIES, retries);
            event.set(EventKeys.MESSAGE, message);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportSelectAdsCacheRequestCompleted", e);
        }
    }

    /**
     * The cause is free text here, unlike the enum causes used by the other failure reports.
     */
    @Override
    public void reportSelectAdsCacheRequestFailed(final String adSlotNames, final String requestId,
                                                  final long durationMs, final long selectAdsMs,
                                                  final int retries, final String cause) {
        try {
            AdEvent event = new AdEvent(EventNames.SELECT_ADS_CACHE_REQUEST_FAILED);
            event.set(EventKeys.AD_SLOT_NAMES, adSlotNames);
            event.set(EventKeys.REQUEST_ID, requestId);
            event.set(EventKeys.DURATION_MS, durationMs);
            event.set(EventKeys.SELECT_ADS_MS, selectAdsMs);
            event.set(EventKeys.RETRIES, retries);
            event.set(EventKeys.CAUSE, cause);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportSelectAdsCacheRequestFailed", e);
        }
    }

    /**
     * Marks the start of an ad load. The client version key carries the SDK version, and the
     * banner size is added only when it is non-null.
     */
    @Override
    public void reportLoadAd(final String adSlotName, final AdSlotType adSlotType, final String requestId,
                             final boolean isPrecache, final Long bannerSize) {
        try {
            final AdEvent event = new AdEvent(EventNames.LOAD_AD);
            // MeldelixAdsManager.version() is static, so this step needs no manager instance.
            event.set(EventKeys.CLIENT_VERSION, MeldelixAdsManager.version());
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.AD_SLOT_TYPE, adSlotType.getKey());
            event.set(EventKeys.REQUEST_ID, requestId);
            event.set(EventKeys.IS_PRECACHE, isPrecache);
            setBannerAdSizeToAdEvent(event, bannerSize);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportLoadAd", e);
        }
    }

    /**
     * Line item fields are added without provider details, so only slot name, impression id,
     * request id and slot type can come from the item. Even those are used only where this method
     * has not already set them.
     */
    @Override
    public void reportRestartLoadAd(final LineItem item, final String adSlotName, final AdSlotType adSlotType, String lastLoadState, long precacheMs) {
        try {
            final AdEvent event = new AdEvent(EventNames.RESTART_LOAD_AD);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.AD_SLOT_TYPE, adSlotType.getKey());
            event.set(EventKeys.LOAD_STATE, lastLoadState);
            event.set(EventKeys.PRECACHE_MS, precacheMs);
            addAdModelFieldsToEvent(event, item, false);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportRestartLoadAd", e);
        }
    }

    /**
     * Slot type is optional, but the cause, display state and restart state must be non-null
     * because their text is read directly. Result fields are added last and without provider
     * details, so they only fill keys not set above.
     */
    @Override
    public void reportFailedLoadAd(final String adSlotName, final AdSlotResult adSlotResult, final AdSlotType adSlotType,
                                   final boolean isPrecache, final long loadMs, final FailedLoadAdCause failedLoadAdCause,
                                   final String message, final long lineItemsAttempted, final DisplayState displayState,
                                   final RestartState restartState, final String lastProviderError) {
        try {
            final AdEvent event = new AdEvent(EventNames.FAILED_LOAD_AD);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            if (adSlotType != null) {
                event.set(EventKeys.AD_SLOT_TYPE, adSlotType.getKey());
            }
            event.set(EventKeys.IS_PRECACHE, isPrecache);
            event.set(EventKeys.LOAD_MS, loadMs);
            event.set(EventKeys.CAUSE, failedLoadAdCause.causeString);
            event.set(EventKeys.MESSAGE, message);
            event.set(EventKeys.LINE_ITEMS_ATTEMPTED, lineItemsAttempted);
            event.set(EventKeys.DISPLAY_STATE, displayState.stateString);
            event.set(EventKeys.RESTART_STATE, restartState.stateString);
            event.set(EventKeys.LAST_PROVIDER_ERROR, lastProviderError);
            addSelectAdsResultFieldsToEvent(event, adSlotResult, false);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportFailedLoadAd", e);
        }
    }

    /**
     * Same fields as reportFailedLoadAd, but without the last provider error and with a flag
     * saying whether this is the first report for the load.
     */
    @Override
    public void reportContinueLoadAd(final String adSlotName, final AdSlotResult adSlotResult, final AdSlotType adSlotType,
                                     final boolean isPrecache, final long loadMs, final FailedLoadAdCause failedLoadAdCause,
                                     final String message, final long lineItemsAttempted, final DisplayState displayState,
                                     final RestartState restartState, final boolean isFirstReport) {
        try {
            final AdEvent event = new AdEvent(EventNames.CONTINUE_LOADING_AD);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            if (adSlotType != null) {
                event.set(EventKeys.AD_SLOT_TYPE, adSlotType.getKey());
            }
            event.set(EventKeys.IS_PRECACHE, isPrecache);
            event.set(EventKeys.LOAD_MS, loadMs);
            event.set(EventKeys.CAUSE, failedLoadAdCause.causeString);
            event.set(EventKeys.MESSAGE, message);
            event.set(EventKeys.LINE_ITEMS_ATTEMPTED, lineItemsAttempted);
            event.set(EventKeys.DISPLAY_STATE, displayState.stateString);
            event.set(EventKeys.RESTART_STATE, restartState.stateString);
            event.set(EventKeys.FIRST_REPORT, isFirstReport);
            addSelectAdsResultFieldsToEvent(event, adSlotResult, false);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportContinueLoadAd", e);
        }
    }

    /**
     * Records one line item load attempt with its start time and the running count of attempts.
     */
    @Override
    public void reportLoadLineItem(final LineItem item, final long startMs, final long lineItemsAttempted) {
        try {
            final AdEvent event = new AdEvent(EventNames.LOAD_LINE_ITEM);
            event.set(EventKeys.START_MS, startMs);
            event.set(EventKeys.LINE_ITEMS_ATTEMPTED, lineItemsAttempted);
            addAdModelFieldsToEvent(event, item);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportLoadLineItem", e);
        }
    }

    /**
     * For the ProviderFailed cause, the cause text is extended with the message: cause "x" and
     * message "timeout" give "x:timeout". Other causes keep their plain text. The message is also
     * stored by itself under MESSAGE.
     */
    @Override
    public void reportFailedLoadLineItem(final String adSlotName, final String requestId, final LineItem item,
                                         final long loadCreativeMs, final FailedLoadLineItemCause failedLoadLineItemCause,
                                         final String message) {
        try {
            final AdEvent event = new AdEvent(EventNames.FAILED_LOAD_LINE_ITEM);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.REQUEST_ID, requestId);
            event.set(EventKeys.LOAD_CREATIVE_MS, loadCreativeMs);
            if (failedLoadLineItemCause == FailedLoadLineItemCause.ProviderFailed) {
                StringBuilder stringBuilder = new StringBuilder(failedLoadLineItemCause.causeString);
                stringBuilder.append(DIVIDER).append(message);
                event.set(EventKeys.CAUSE, stringBuilder.toString());
            } else {
                event.set(EventKeys.CAUSE, failedLoadLineItemCause.causeString);
            }
            event.set(EventKeys.MESSAGE, message);
            addAdModelFieldsToEvent(event, item);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportFailedLoadLineItem", e);
        }
    }

    /**
     * Overload without slot name or request id. It passes null for both, and item fields are then
     * added as in the full version.
     */
    @Override
    public void reportFailedLoadLineItem(final LineItem item, final long loadCreativeMs,
                                         final FailedLoadLineItemCause failedLoadLineItemCause, final String message) {
        reportFailedLoadLineItem(null, null, item, loadCreativeMs, failedLoadLineItemCause, message);
    }

    /**
     * Records a successful load. clientCached is stored under the reuse key. Display and restart
     * states must be non-null because their text is read.
     */
    @Override
    public void reportLoadedAd(final LineItem item, final boolean isPrecache, final boolean clientCached,
                               final long loadMs, final long loadCreativeMs, final long lineItemsAttempted,
                               final DisplayState displayState, final RestartState restartState) {
        try {
            final AdEvent event = new AdEvent(EventNames.LOADED_AD);
            event.set(EventKeys.IS_PRECACHE, isPrecache);
            event.set(EventKeys.IS_REUSE, clientCached);
            event.set(EventKeys.LOAD_MS, loadMs);
            event.set(EventKeys.LOAD_CREATIVE_MS, loadCreativeMs);
            event.set(EventKeys.LINE_ITEMS_ATTEMPTED, lineItemsAttempted);
            event.set(EventKeys.DISPLAY_STATE, displayState.stateString);
            event.set(EventKeys.RESTART_STATE, restartState.stateString);
            addAdModelFieldsToEvent(event, item);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportLoadedAd", e);
        }
    }

    /**
     * Revenue is always written, as five-decimal text or "0" when null. This differs from the ILRD
     * and failed-ad detail reports, which leave it out when null. Banner size is added only when
     * given.
     */
    @Override
    public void reportLoadedAdDetails(final LineItem item, final String requestId,
                               final String networkRequestId, final String network,
                               final String networkLineItemId, final Double revenue, final Long bannerSize) {
        try {
            final AdEvent event = new AdEvent(EventNames.LOADED_AD_DETAILS);
            event.set(EventKeys.REQUEST_ID, requestId);
            event.set(EventKeys.NETWORK_REQUEST_ID, networkRequestId);
            event.set(EventKeys.NETWORK_TYPE, network);
            event.set(EventKeys.NETWORK_LINE_ITEM_ID, networkLineItemId);
            event.set(EventKeys.REVENUE, doubleToStringDefaultZero(revenue));
            setBannerAdSizeToAdEvent(event, bannerSize);
            addAdModelFieldsToEvent(event, item);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportLoadedAdDetails", e);
        }
    }

    /**
     * The line item is optional and supplies only the slot name and impression id. The network
     * value feeds both the id:name helper and the network name key. Publisher revenue is scaled by
     * a million and rounded: 0.0025 becomes "2500", and null becomes "0".
     */
    @Override
    public void reportHeliumAuctionResult(final LineItem adLineItem, final String lineItemId, final String lineItemName,
                                          final String auctionId, final Double publisherRevenue, final String network) {
        try {
            AdEvent event = new AdEvent(EventNames.HELIUM_AUCTION_RESULTS);
            if (adLineItem != null) {
                event.set(EventKeys.AD_SLOT_NAME, adLineItem.getAdSlotName());
                event.set(EventKeys.IMPRESSION_ID, adLineItem.getImpressionId());
            }

            addHeliumLineItemIdAndNameToEvent(event, lineItemId, lineItemName, network);
            event.set(EventKeys.HELIUM_AUCTION_ID, auctionId);
            event.set(EventKeys.PUBLISHER_REVENUE, doubleToStringMultipleByMillionDefaultZero(publisherRevenue));
            event.set(EventKeys.NETWORK_NAME_AD_UNIT_FORMAT, network);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportHeliumAuctionResult", e);
        }
    }

    /**
     * Records an impression that loaded while hidden, with the creative load time and load state.
     */
    @Override
    public void reportHiddenImpression(final LineItem item, final long loadCreativeMs, final String loadState) {
        try {
            final AdEvent event = new AdEvent(EventNames.HIDDEN_IMPRESSION);
            event.set(EventKeys.LOAD_CREATIVE_MS, loadCreativeMs);
            event.set(EventKeys.LOAD_STATE, loadState);
            addAdModelFieldsToEvent(event, item);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportHiddenImpression", e);
        }
    }

    /**
     * Cached age is always written here, even when zero, unlike the impression reports that
     * require it to be positive.
     */
    @Override
    public void reportDiscardedAd(final LineItem item, final long cachedMs, final DiscardCause discardCause) {
        try {
            final AdEvent event = new AdEvent(EventNames.DISCARDED_AD);
            addAdModelFieldsToEvent(event, item);
            event.set(EventKeys.CACHED_MS, cachedMs);
            event.set(EventKeys.CAUSE, discardCause.causeString);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportDiscardedAd", e);
        }
    }

    /**
     * Slot type must be non-null because its key is read. Network line item data is written by the
     * mediator-dependent helper, with networkType doubling as the fallback source of the line item
     * id.
     */
    @Override
    public void reportAttemptAd(final String adSlotName, final AdSlotType adSlotType, String networkLineItemId, String networkLineItemName, String networkCreativeId,
                                final String lastLoadState, final long precacheMs, final int rotationCount,
                                String impressionId, String networkType) {
        try {
            final AdEvent event = new AdEvent(EventNames.ATTEMPT_AD);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.AD_SLOT_TYPE, adSlotType.getKey());
            event.set(EventKeys.LOAD_STATE, lastLoadState);
            event.set(EventKeys.PRECACHE_MS, precacheMs);
            event.set(EventKeys.ROTATION_COUNT, rotationCount);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            event.set(EventKeys.NETWORK_TYPE, networkType);

            addEventParametersDependingOnMediator(event, networkLineItemId, networkLineItemName, networkType, networkCreativeId);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportAttemptAd", e);
        }
    }

    /**
     * Minimal event carrying only the slot name and type.
     */
    @Override
    public void reportSkippedAd(String adSlotName, AdSlotType adSlotType) {
        try {
            final AdEvent event = new AdEvent(EventNames.SKIPPED_AD);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.AD_SLOT_TYPE, adSlotType.getKey());
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportSkippedAd", e);
        }
    }

    /**
     * Explicit fields are set first. Result fields then fill only the missing keys, including
     * provider details from the selected line item.
     */
    @Override
    public void reportFailedAd(final String adSlotName, AdSlotResult adSlotResult, final AdSlotType adSlotType,
                               final String surfaceName, final long attemptMs, final int rotationCount,
                               final FailedAdCause failedAdCause, final String message, final long showCreativeMs) {
        try {
            final AdEvent event = new AdEvent(EventNames.FAILED_AD);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            if (adSlotType != null) {
                event.set(EventKeys.AD_SLOT_TYPE, adSlotType.getKey());
            }
            event.set(EventKeys.SURFACE_NAME, surfaceName);
            event.set(EventKeys.ATTEMPT_MS, attemptMs);
            event.set(EventKeys.ROTATION_COUNT, rotationCount);
            event.set(EventKeys.CAUSE, failedAdCause.causeString);
            event.set(EventKeys.MESSAGE, message);
            event.set(EventKeys.SHOW_CREATIVE_MS, showCreativeMs);
            addSelectAdsResultFieldsToEvent(event, adSlotResult);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportFailedAd", e);
        }
    }

    /**
     * Like reportImpressionDetails, but with optional revenue instead of size. It is flushed
     * immediately.
     */
    @Override
    public void reportFailedAdDetails(String impressionId, String networkLineItemId,
                                        String networkLineItemName, String networkCreativeId,
                                        Double revenue, String networkRequestId, String network, long cachedMs) {
        try {
            AdEvent event = new AdEvent(EventNames.FAILED_AD_DETAILS);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            event.set(EventKeys.NETWORK_REQUEST_ID, networkRequestId);
            event.set(EventKeys.NETWORK_TYPE, network);
            if (revenue != null) {
                event.set(EventKeys.REVENUE, doubleToStringDefaultZero(revenue));
            }
            if (cachedMs > 0) {
                event.set(EventKeys.CACHED_MS, cachedMs);
            }
            addEventParametersDependingOnMediator(event, networkLineItemId,
                                                    networkLineItemName,
                                                    network,
                                                    networkCreativeId);
            reportEvent(event, true /*force flush*/);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportFailedAdDetails", e);
        }
    }

    /**
     * Records a successful display with attempt and show timings and the rotation count.
     */
    @Override
    public void reportDisplayedAd(final LineItem item, final long attemptMs, final long showCreativeMs, final int rotationCount) {
        try {
            final AdEvent event = new AdEvent(EventNames.DISPLAYED_AD);
            event.set(EventKeys.ATTEMPT_MS, attemptMs);
            event.set(EventKeys.SHOW_CREATIVE_MS, showCreativeMs);
            event.set(EventKeys.ROTATION_COUNT, rotationCount);
            addAdModelFieldsToEvent(event, item);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportDisplayedAd", e);
        }
    }

    /**
     * Display duration is stored together with the item's identifying fields.
     */
    @Override
    public void reportDismissedAd(final LineItem item, final long displayMs) {
        try {
            final AdEvent event = new AdEvent(EventNames.DISMISSED_AD);
            event.set(EventKeys.DISPLAY_MS, displayMs);
            addAdModelFieldsToEvent(event, item);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportDismissedAd", e);
        }
    }

    /**
     * Records a move to the background with load, display and background durations. The display
     * state must be non-null.
     */
    @Override
    public void reportBackgroundedAd(final LineItem item, final DisplayState displayState, final long loadMs,
                                     final long displayMs, final long backgroundMs) {
        try {
            final AdEvent event = new AdEvent(EventNames.BACKGROUNDED_AD);
            event.set(EventKeys.DISPLAY_STATE, displayState.stateString);
            event.set(EventKeys.LOAD_MS, loadMs);
            event.set(EventKeys.DISPLAY_MS, displayMs);
            event.set(EventKeys.BACKGROUND_MS, backgroundMs);
            addAdModelFieldsToEvent(event, item);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportBackgroundedAd", e);
        }
    }

    /**
     * The cancelled flag is stored as a boolean next to the background duration and display state.
     */
    @Override
    public void reportResumedAd(final LineItem item, final DisplayState displayState, final long backgroundMs,
                                final boolean wasCancelled) {
        try {
            final AdEvent event = new AdEvent(EventNames.RESUMED_AD);
            event.set(EventKeys.DISPLAY_STATE, displayState.stateString);
            event.set(EventKeys.BACKGROUND_MS, backgroundMs);
            event.set(EventKeys.CANCELLED, wasCancelled);
            addAdModelFieldsToEvent(event, item);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportResumedAd", e);
        }
    }

    /**
     * Records rotation being enabled with its start count and pause duration.
     */
    @Override
    public void reportEnableRotation(final String adSlotName, final int startCount, final long pauseMs) {
        try {
            final AdEvent event = new AdEvent(EventNames.ENABLE_ROTATION);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.START_COUNT, startCount);
            event.set(EventKeys.PAUSE_MS, pauseMs);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportEnableRotation", e);
        }
    }

    /**
     * The initial slot result fills only keys not set explicitly, including provider details of
     * its line item.
     */
    @Override
    public void reportDisableRotation(final String adSlotName, final String requestId, final AdSlotResult initialResult,
                                      final int impressionCount, final long rotationMs) {
        try {
            final AdEvent event = new AdEvent(EventNames.DISABLE_ROTATION);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.REQUEST_ID, requestId);
            event.set(EventKeys.IMPRESSION_COUNT, impressionCount);
            event.set(EventKeys.ROTATION_MS, rotationMs);
            addSelectAdsResultFieldsToEvent(event, initialResult);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportDisableRotation", e);
        }
    }

    /**
     * Same as reportDisableRotation with an added free-text cause.
     */
    @Override
    public void reportStoppedRotation(final String adSlotName, final String requestId, final AdSlotResult initialResult,
                                      final String cause, final int impressionCount, final long rotationMs) {
        try {
            final AdEvent event = new AdEvent(EventNames.STOPPED_ROTATION);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.REQUEST_ID, requestId);
            event.set(EventKeys.CAUSE, cause);
            event.set(EventKeys.IMPRESSION_COUNT, impressionCount);
            event.set(EventKeys.ROTATION_MS, rotationMs);
            addSelectAdsResultFieldsToEvent(event, initialResult);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportStoppedRotation", e);
        }
    }

    /**
     * Records when a line item started to show.
     */
    @Override
    public void reportShowLineItem(final LineItem item, final long startMs) {
        try {
            final AdEvent event = new AdEvent(EventNames.SHOW_LINE_ITEM);
            event.set(EventKeys.START_MS, startMs);
            addAdModelFieldsToEvent(event, item);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportShowLineItem", e);
        }
    }

    /**
     * The retain count is stored under the generic SIZE key, and the loaded count under
     * LOADED_ITEMS_SIZE.
     */
    @Override
    public void reportClientAuction(final String adSlotNames, final String impressionId, final int retainCount,
                                    final int loadedCount, final String expiringImpressionId) {
        try {
            AdEvent event = new AdEvent(EventNames.CLIENT_AUCTION);
            event.set(EventKeys.AD_SLOT_NAMES, adSlotNames);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            event.set(EventKeys.SIZE, retainCount);
            event.set(EventKeys.LOADED_ITEMS_SIZE, loadedCount);
            event.set(EventKeys.PREVIOUS_IMPRESSION_ID, expiringImpressionId);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportClientAuction", e);
        }
    }

    /**
     * The runner-up value is stored as Double.toString text, not through the five-decimal
     * formatter, so 1.5 is written as "1.5".
     */
    @Override
    public void reportClientAuctionResult(final String winningAdSlotName, final String winningImpressionId,
                                          final String runnerUpAdSlotName, final String reason, final int loadedCount,
                                          final Double runnerUpEcpm) {
        try {
            final AdEvent event = new AdEvent(EventNames.CLIENT_AUCTION_RESULT);
            event.set(EventKeys.WINNING_AD_SLOT_NAME, winningAdSlotName);
            event.set(EventKeys.IMPRESSION_ID, winningImpressionId);
            event.set(EventKeys.SECOND_AD_SLOT_NAME, runnerUpAdSlotName);
            event.set(EventKeys.WINNING_REASON, reason);
            event.set(EventKeys.LOADED_ITEMS_SIZE, loadedCount);
            event.set(EventKeys.SECOND_BID, runnerUpEcpm.toString());
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportClientAuctionResult", e);
        }
    }

    /**
     * Records the activity stop duration with the item's fields.
     */
    @Override
    public void reportActivityStopTime(final LineItem item, final long durationMs) {
        try {
            final AdEvent event = new AdEvent(EventNames.ACTIVITY_STOP_TIME);
            event.set(EventKeys.DURATION, durationMs);
            addAdModelFieldsToEvent(event, item);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportActivityStopTime", e);
        }
    }

    /**
     * The confirmation is stored as a long, 1 or 0, rather than as a boolean.
     */
    @Override
    public void reportActivityCancelDialog(final LineItem item, final long durationMs, final boolean userConfirmedCancel) {
        try {
            final AdEvent event = new AdEvent(EventNames.ACTIVITY_CANCEL_DIALOG);
            event.set(EventKeys.DURATION, durationMs);
            event.set(EventKeys.CONFIRMED, userConfirmedCancel ? 1L : 0L);
            addAdModelFieldsToEvent(event, item);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportActivityCancelDialog", e);
        }
    }

    /**
     * Not flushed immediately, unlike reportActivityRewardValidationFailed.
     */
    @Override
    public void reportActivityRewardValidationStarted(final String adSlotName, final String impressionId) {
        try {
            final AdEvent event = new AdEvent(EventNames.ACTIVITY_REWARD_VALIDATION_STARTED);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportActivityRewardValidationStarted", e);
        }
    }

    /**
     * Same payload as the validation-started report, under the success name.
     */
    @Override
    public void reportActivityRewardValidationSuccess(final String adSlotName, final String impressionId) {
        try {
            final AdEvent event = new AdEvent(EventNames.ACTIVITY_REWARD_VALIDATION_SUCCESS);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportActivityRewardValidationSuccess", e);
        }
    }

    /**
     * Among the three reward validation reports, only the failed outcome forces a flush.
     */
    @Override
    public void reportActivityRewardValidationFailed(final String adSlotName, final String impressionId) {
        try {
            final AdEvent event = new AdEvent(EventNames.ACTIVITY_REWARD_VALIDATION_FAILED);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            reportEvent(event, true /*force flush*/);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportActivityRewardValidationFailed", e);
        }
    }

    /**
     * Carries only the item's fields.
     */
    @Override
    public void reportActivityClientComplete(final LineItem item) {
        try {
            final AdEvent event = new AdEvent(EventNames.ACTIVITY_CLIENT_COMPLETE);
            addAdModelFieldsToEvent(event, item);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportActivityClientComplete", e);
        }
    }

    /**
     * Uses the surface-name overload, which sets the surface name before the item fields.
     * reportPromptAccept, reportSurfaced and reportSurfaceClick use it the same way.
     */
    @Override
    public void reportPrompted(final LineItem item, final String surfaceName) {
        try {
            final AdEvent event = new AdEvent(EventNames.PROMPTED);
            addAdModelFieldsToEvent(event, item, surfaceName);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportPrompted", e);
        }
    }

    /**
     * Same shape as reportPrompted, under the prompt accept name.
     */
    @Override
    public void reportPromptAccept(final LineItem item, final String surfaceName) {
        try {
            final AdEvent event = new AdEvent(EventNames.PROMPT_ACCEPT);
            addAdModelFieldsToEvent(event, item, surfaceName);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportPromptAccept", e);
        }
    }

    /**
     * Same shape as reportPrompted, under the surfaced name.
     */
    @Override
    public void reportSurfaced(final LineItem item, final String surfaceName) {
        try {
            final AdEvent event = new AdEvent(EventNames.SURFACED);
            addAdModelFieldsToEvent(event, item, surfaceName);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportSurfaced", e);
        }
    }

    /**
     * Same shape as reportPrompted, under the surface click name.
     */
    @Override
    public void reportSurfaceClick(final LineItem item, final String surfaceName) {
        try {
            final AdEvent event = new AdEvent(EventNames.SURFACE_CLICK);
            addAdModelFieldsToEvent(event, item, surfaceName);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportSurfaceClick", e);
        }
    }

    /**
     * Carries only the item's fields.
     */
    @Override
    public void reportActivityStarted(final LineItem item) {
        try {
            final AdEvent event = new AdEvent(EventNames.ACTIVITY_STARTED);
            addAdModelFieldsToEvent(event, item);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportActivityStarted", e);
        }
    }

    /**
     * The retry-limit flag is stored under the "retryLimit" key, and whether a delegate was
     * present under "hasDelegate".
     */
    @Override
    public void reportIncentivizedCreditNotify(final String adSlotName, final int notifyCount,
                                               final boolean retryLimitReached, final boolean hasDelegate) {
        try {
            final AdEvent event = new AdEvent(EventNames.INCENTIVIZED_CREDIT_NOTIFY);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.NOTIFY_COUNT, notifyCount);
            event.set(EventKeys.RETRY_LIMIT, retryLimitReached);
            event.set(EventKeys.HAS_DELEGATE, hasDelegate);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportIncentivizedCreditNotify", e);
        }
    }

    /**
     * Records processed incentivized credit with slot name, impression id and surface name.
     */
    @Override
    public void reportIncentivizedCreditProcessed(final String adSlotName, final String impressionId,
                                                  final String surfaceName) {
        try {
            final AdEvent event = new AdEvent(EventNames.INCENTIVIZED_CREDIT_PROCESSED);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            event.set(EventKeys.SURFACE_NAME, surfaceName);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportIncentivizedCreditProcessed", e);
        }
    }

    /**
     * Records only the lengths of the user id and custom data, not their contents.
     */
    @Override
    public void reportSSVOptions(final String networkRequestId, final int userIdLength,
                                 final int customDataLength) {
        try {
            final AdEvent event = new AdEvent(EventNames.REWARD_SSV_OPTIONS);
            event.set(EventKeys.NETWORK_REQUEST_ID, networkRequestId);
            event.set(EventKeys.USER_ID_LENGTH, userIdLength);
            event.set(EventKeys.CUSTOM_DATA_LENGTH, customDataLength);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportSSVOptions", e);
        }
    }

    /**
     * Records elapsed and remaining time together with the item's fields.
     */
    @Override
    public void reportStop(final LineItem item, final long durationMs, final long remainingMs) {
        try {
            final AdEvent event = new AdEvent(EventNames.STOP);
            event.set(EventKeys.DURATION, durationMs);
            event.set(EventKeys.REMAINING, remainingMs);
            addAdModelFieldsToEvent(event, item);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportStop", e);
        }
    }

    /**
     * Maps 0 to start, 1 to first quartile, 2 to midpoint, 3 to third quartile and 4 to complete.
     * Any other number keeps the name as initialised, and the event is still built and reported
     * with the item's fields.
     */
    @Override
    public void reportQuartile(final LineItem item, final int quartile) {
        try {
            String eventName = "";
            switch (quartile) {
                case 0:
                    eventName = EventNames.START;
                    break;

                case 1:
                    eventName = EventNames.FIRST_QUARTILE;
                    break;

                case 2:
                    eventName = EventNames.MIDPOINT;
                    break;

                case 3:
                    eventName = EventNames.THIRD_QUARTILE;
                    break;

                case 4:
                    eventName = EventNames.COMPLETE;
                    break;

                default:
                    //nothing
            }

            final AdEvent event = new AdEvent(eventName);
            addAdModelFieldsToEvent(event, item);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportQuartile", e);
        }
    }

    /**
     * Marks the start of a config load for a slot and request.
     */
    @Override
    public void reportLoadConfig(final String adSlotName, final String requestId) {
        try {
            final AdEvent event = new AdEvent(EventNames.LOAD_CONFIG);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.REQUEST_ID, requestId);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportLoadConfig", e);
        }
    }

    /**
     * Result fields include provider details and only fill keys not set above. The failed-load
     * cause must be non-null.
     */
    @Override
    public void reportFailedLoadConfig(final String adSlotName, final AdSlotResult adSlotResult, final long loadMs,
                                       final FailedLoadAdCause failedLoadAdCause, final String message) {
        try {
            final AdEvent event = new AdEvent(EventNames.FAILED_LOAD_CONFIG);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.LOAD_MS, loadMs);
            event.set(EventKeys.CAUSE, failedLoadAdCause.causeString);
            event.set(EventKeys.MESSAGE, message);
            addSelectAdsResultFieldsToEvent(event, adSlotResult);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportFailedLoadConfig", e);
        }
    }

    /**
     * Stores the experiment name and variant under the experiment keys, together with the message.
     */
    @Override
    public void reportFailedLoadEOSExperiment(final String experimentName, final String experimentVariant, final String message) {
        try {
            final AdEvent event = new AdEvent(EventNames.FAILED_LOAD_EOS_EXPERIMENT);
            event.set(EventKeys.ZADE_EXPERIMENT, experimentName);
            event.set(EventKeys.ZADE_EXPERIMENT_VARIANT, experimentVariant);
            event.set(EventKeys.MESSAGE, message);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportFailedLoadEOSExperiment", e);
        }
    }

    /**
     * Records a loaded config with its load time and the item's fields.
     */
    @Override
    public void reportLoadedConfig(final LineItem item, long loadMs) {
        try {
            final AdEvent event = new AdEvent(EventNames.LOADED_CONFIG);
            event.set(EventKeys.LOAD_MS, loadMs);
            addAdModelFieldsToEvent(event, item);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportLoadedConfig", e);
        }
    }

    /**
     * Called only from reportImpression. It wraps the item's tracking URLs in a TrackingUrlList,
     * tagged with this class's log tag, and starts the requests.
     */
    private void pingTrackingUrls(final LineItem item) {

        final TrackingUrlList trackingUrlList = new TrackingUrlList(item.getTrackingUrls(), LOG_TAG);

        //don't care about response to tracking url requests
        trackingUrlList.requestUrls();
    }

    private String doubleToStringDefaultZero(Double value) {
        if (value != null) {
            // Locale.US keeps the decimal separator a dot on every device. Five decimals means
            // 0.0123456 becomes "0.01235".
            return String.format(Locale.US, "%.5f", value);
        } else {
            return ZERO;
        }
    }

    private String doubleToStringMultipleByMillionDefaultZero(Double value) {
        if (value != null) {
            // Math.round returns the nearest long, so 1.2345678 times a million becomes 1234568.
            long newValue = Math.round(value * MILLION);
            return String.valueOf(newValue);
        } else {
            return ZERO;
        }
    }

    /**
     * Banner size is written only when provided, as a primitive long.
     */
    private void setBannerAdSizeToAdEvent(AdEvent event, Long bannerSize) {
        if (bannerSize != null) {
            event.set(EventKeys.BANNER_SIZE, bannerSize.longValue());
        }
    }

    /**
     * Static helper methods
     */

    private static String buildSlotNameString(final List<String> adSlotNames) {
        // Joins the names with single spaces, so ["a", "b"] gives "a b". A null list gives the
        // empty string.
        final String result;
        if (adSlotNames != null) {
            result = TextUtils.join(" ", adSlotNames.toArray());
        } else {
            result = "";
        }
        return result;
    }
}
