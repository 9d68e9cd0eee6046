/*
 * Supplies the shared behavior of creative adapters built on one line item. It picks the content
 * to render, routes clicks and close requests to a delegate, and answers the reporting getters
 * from the line item and the ad configuration. The constructor fixes the content, report service
 * and configuration. The delegate stays replaceable, and destroyAd clears it; after that, every
 * delegate callback in this class is skipped. Reports go out through the report service in doClick
 * and reportImpressionDetails. createCustomData packs the same identifiers into a Base64 JSON
 * string, with hooks that let subclasses change fields.
 */
package com.meldelix.sdk.mobileads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base creative adapter with shared click, close, reporting and reward messaging helpers.
 */
public abstract class BaseCreativeAdapter implements CreativeAdapter {

    private static final String LOG_TAG = BaseCreativeAdapter.class.getSimpleName();

    /**
     * Returned by getPrecision for every adapter built on this class.
     */
    private static final String PUBLISHER_DEFINED = "publisher_defined";
    private static final String AD_NETWORK_TYPE_MELDELIX = "Meldelix";
    /**
     * Callback target for clicks, URLs and close requests; every use in this class checks it for
     * null, because destroyAd sets it to null.
     */
    protected CreativeAdapterDelegate mDelegate;
    /**
     * Holds the close button that tracks the delegate's close-allowed state; nothing in this class
     * assigns it, so onCloseAllowedChanged does nothing while it is null.
     */
    protected AdContainer mContainer;
    protected LineItem mAd;
    protected final AdContent mContent;
    protected final AdReportService mReportService;
    /**
     * May be null; the identity getters then return 0 or an empty string instead of reading it.
     */
    protected final AdConfiguration mAdConfgiuration;

    /**
     * String constants naming the outcome of a provider request; as interface fields they are
     * implicitly public, static and final.
     */
    interface ProviderRequestResult {
        String INVALID_RESPONSE = "invalid_response";
        String UNAVAILABLE_INVENTORY = "unavailable_inventory";
        String COMMUNICATION_ERROR = "communication_error";
        String SUCCESS = "success";
    }

    private static final String AD_NETWORK_TYPE_MELDELIX_BANNER = "MeldelixBanner";
    private static final String AD_NETWORK_TYPE_MELDELIX_INTERSTITIAL = "MeldelixInterstitial";
    private static final String AD_NETWORK_TYPE_MELDELIX_PRESTITIAL = "MeldelixPrestitial";
    private static final String AD_NETWORK_TYPE_MELDELIX_REWARDED = "MeldelixRewarded";

    /**
     * Passes null content, so the content is picked from the line item by selectAdContent, and
     * passes no configuration.
     */
    protected BaseCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate, AdReportService reportService) {
        this(ad, delegate, reportService, null);
    }

    protected BaseCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate, AdReportService reportService, AdContent content) {
        this(ad, delegate, reportService, content,null);
    }

    protected BaseCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate, AdReportService reportService,
            AdContent adContent, AdConfiguration configuration) {
        mDelegate = delegate;
        mAd = ad;
        // mAd must be assigned before this line because selectAdContent reads it; an overriding
        // selectAdContent runs inside this constructor, before a subclass's own fields are
        // initialized.
        mContent = (adContent == null ? this.selectAdContent() : adContent);
        mReportService = reportService;
        mAdConfgiuration = configuration;
    }

    public CreativeAdapterDelegate getDelegate() {
        return mDelegate;
    }

    //
    // helpers
    //

    protected void doClick() {

        String redirectUrl = null;

        // Notify the delegate that the ad has been clicked!
        if (mDelegate != null) {
            // The redirect URL is opened only when the delegate declines to open a full-screen ad
            // and the line item has a non-empty URL; otherwise redirectUrl stays null and the
            // click is reported without one.
            if (!mDelegate.openFullscreenAd() && !TextUtils.isEmpty(mAd.getRedirectURL())) {
                redirectUrl = mAd.getRedirectURL();
                mDelegate.openURL(redirectUrl);
            }

            // Called whether or not a URL was opened.
            mDelegate.onClickedAd(this);
        }

        // Reported even after destroyAd has cleared the delegate, so a click is counted whenever
        // doClick runs.
        mReportService.reportClick(mAd, redirectUrl);
    }

    //
    // properties
    //

    @Override
    public AdContent getAdContent() {
        return mContent;
    }

    /**
     * Returns the first entry, in list order, whose class is CONTENT or THIRDPARTY and skips other
     * classes; if none match, the result is null, which validateAd turns into an error message.
     */
    protected AdContent selectAdContent() {

        for (AdContent content : mAd.getAdContents()) {
            AdContent.ContentClass contentClass = content.getContentClass();

            // whitelist content class
            if (AdContent.ContentClass.CONTENT.equals(contentClass)
                    || AdContent.ContentClass.THIRDPARTY.equals(contentClass)) {
                return content;
            }
        }

        return null;
    }

    /**
     * Reads the current state from the delegate rather than receiving it, so it can be called
     * after any change.
     */
    @Override
    public void onCloseAllowedChanged() {
        // we only care about close allowed if we have a container
        if (mContainer == null || mDelegate == null) {
            return;
        }

        // reflect changes in close allowed to changes in appearance
        // of the container's close button
        if (mDelegate.isCloseAllowed()) {
            mContainer.showCloseButton();
        } else {
            mContainer.hideCloseButton();
        }
    }

    @Override
    public void requestClose() {
        if (mDelegate != null) {
            mDelegate.onCreativeAdapterRequestClose(this);
        }
    }

    @Override
    public void destroyAd() {
        // Only the delegate is dropped; the line item, content and report service stay, so doClick
        // can still report a click.
        mDelegate = null;
    }

    /**
     * Builds a two-button dialog whose texts come from the line item's watch-to-earn localization
     * map. The positive button is the stop choice and the negative one resumes. A key that is
     * absent, or present with a null value, falls back to the English default, because the null
     * checks run after the lookup.
     */
    protected static AlertDialog getConfirmDismissDialog(Context context, LineItem ad,
            DialogInterface.OnClickListener stopListener, DialogInterface.OnClickListener resumeListener) {
        Map<String, String> localizationMap = ad.getWatchToEarnLocalizationMap();
        String defaultMessage = "Are you sure you want to exit? You won't get the reward.";
        String defaultStopButton = "Yes";
        String defaultResumeButton = "No";
        String cancelMessage = null;
        String stopButton = null;
        String resumeButton = null;

        // grab any values that were passed to us
        if (localizationMap != null) {
            if (localizationMap.containsKey("confirmDismissMessage")) {
                cancelMessage = localizationMap.get("confirmDismissMessage");
            }
            if (localizationMap.containsKey("confirmDismissStopButton")) {
                stopButton = localizationMap.get("confirmDismissStopButton");
            }

            if (localizationMap.containsKey("confirmDismissResumeButton")) {
                resumeButton = localizationMap.get("confirmDismissResumeButton");
            }
        }

        // and if any are unset, use default values
        if (cancelMessage == null) {
            cancelMessage = defaultMessage;
        }

        if (stopButton == null) {
            stopButton = defaultStopButton;
        }

        if (resumeButton == null) {
            resumeButton = defaultResumeButton;
        }

        // now create the dialog
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        builder.setMessage(cancelMessage);
        builder.setPositiveButton(stopButton, stopListener);
        builder.setNegativeButton(resumeButton, resumeListener);

        return builder.create();
    }

    @Override
    public AdValidation validateAd() {
        // The validation carries an error message only when no content was selected.
        AdValidation validation = new AdValidation();

        if (mContent == null) {
            validation.errorMessage = "ad response had no content";
        }

        return validation;
    }

    /**
     * Both network IDs reuse the creative ID, so they are null when the line item has no positive
     * creative ID.
     */
    @Override
    public String getNetworkRequestID() {
        return getCreativeId();
    }

    @Override
    public String getNetworkLineItemId() {
        return getCreativeId();
    }

    @Override
    public String getNetworkLineItemName() {
        return null;
    }

    @Override
    public String getNetworkType() {
        // Slot types without a case keep this plain network name; switching on a null slot type
        // throws NullPointerException, which reportImpressionDetails catches.
        String ret = "Meldelix";

        switch (mAd.getAdSlotType()) {
            case Interstitial:
                ret = AD_NETWORK_TYPE_MELDELIX_INTERSTITIAL;
                break;
            case Prestitial:
                ret = AD_NETWORK_TYPE_MELDELIX_PRESTITIAL;
                break;
            case Rewarded:
                ret = AD_NETWORK_TYPE_MELDELIX_REWARDED;
                break;
            case Banner:
                ret = AD_NETWORK_TYPE_MELDELIX_BANNER;
                break;
            default:
                break;
        }

        return ret;
    }

    @Override
    public String getAdGroupId() {
        return Long.toString(mAd.getLineItemId());
    }

    @Override
    public Double getRevenue() {
        // Converts the CPM (price per thousand impressions) into a per-impression value, e.g. a
        // CPM of 2.5 gives 0.0025.
        return mAd.getCPM()/ 1000.0;
    }

    @Override
    public String getAdGroupName() {
        return mAd.getAdSlotName();
    }

    @Override
    public String getPrecision() {
        return PUBLISHER_DEFINED;
    }

    @Override
    public String getCountry() {
        // Comes from the device's default locale, not from the ad, and can be an empty string when
        // the locale has no country.
        return Locale.getDefault().getCountry();
    }

    @Override
    public String getNetworkName() {
        return AD_NETWORK_TYPE_MELDELIX;
    }

    @Override
    public String getEosNetworkName() {
        return getNetworkName();
    }

    @Override
    public Long getBannerAdSize() {
        return null;
    }

    @Override
    public View getContent() {
        return null;
    }

    @Override
    public String getAdUnitFormat() {
        String adFormat = null;
        LineItem.AdSlotType slotTpe=mAd.getAdSlotType();
        // Interstitial and Prestitial both report as "Interstitial"; Banner and any other slot
        // type leave adFormat null.
        switch (slotTpe) {
            case Interstitial:
            case Prestitial:
                adFormat = "Interstitial";
                break;
            case Rewarded:
                adFormat = "Rewarded Video";
                break;
        }
        return adFormat;
    }

    @Override
    public String getCreativeId() {
        String creativeId = null;
        // Zero or negative creative IDs count as absent and give null, as does a missing line
        // item.
        if (mAd != null && mAd.getCreativeId() > 0) {
            creativeId = String.valueOf(mAd.getCreativeId());
        }
        return creativeId;
    }

    @Override
    public int getWidth() {
        // Width and height read the selected content, which is null when validateAd reports no
        // content.
        return mContent.getWidth();
    }

    @Override
    public int getHeight() {
        return mContent.getHeight();
    }

    public String getVic() {
        return mContent.getVic();
    }

    public String getRequestId() {
        return mAd.getRequestId();
    }

    public LineItem.AdSlotType getAdSlotType() {
        return mAd.getAdSlotType();
    }

    public int getSnid() {
        // Without an ad configuration, these getters return 0 for numbers and an empty string for
        // text; text read from the configuration passes through sanitizeString, so null also
        // becomes empty.
        if (mAdConfgiuration == null) {
            return 0;
        }
        return mAdConfgiuration.getSnid();
    }

    public String getZid() {
        if (mAdConfgiuration == null) {
            return EMPTY_STRING;
        }
        return sanitizeString(mAdConfgiuration.getZid());
    }

    public String getAppId() {
        if (mAdConfgiuration == null) {
            return EMPTY_STRING;
        }
        return sanitizeString(mAdConfgiuration.getAppId());
    }

    @Override
    public int getClientId() {
        if (mAdConfgiuration == null) {
            return 0;
        }
        return mAdConfgiuration.getClientId();
    }

    public String getPlayerId() {
        if (mAdConfgiuration == null) {
            return EMPTY_STRING;
        }
        return sanitizeString(mAdConfgiuration.getPlayerId());
    }

    public String getImpressionId() {
        // Line-item getters use the same fallbacks when the line item is absent.
        if (mAd == null) {
            return EMPTY_STRING;
        }
        return sanitizeString(mAd.getImpressionId());
    }

    public String getAdSlotName() {
        if (mAd == null) {
            return EMPTY_STRING;
        }
        return sanitizeString(mAd.getAdSlotName());
    }

    public long getLineItemId() {
        if (mAd == null) {
            return 0;
        }
        return mAd.getLineItemId();
    }

    @Override
    public void showDirectAd(String surfaceName) {
    }

    @Override
    public void clearRevenueData() {
    }

    @Override
    public boolean isDirect() {
        return false;
    }

    @Override
    public Double getPublisherRevenue() {
        // Publisher revenue is the same CPM-derived value as getRevenue.
        return getRevenue();
    }

    @Override
    public void reportImpressionDetails(String impressionId, long precacheDuration) {
        // Only the request ID and network type lookups are guarded. If either throws, a fixed
        // placeholder is reported in its place so the impression is still sent. The other getters
        // run unguarded, and the argument after the creative ID is always null.
        String networkRequestId;
        String networkType;
        try {
            networkRequestId = getNetworkRequestID();
        } catch (Exception e) {
            networkRequestId = "networkRequestID_missing";
        }
        try {
            networkType = getNetworkType();
        } catch (Exception e) {
            networkType = "networkType_missing";
        }
        mReportService.reportImpressionDetails(impressionId, getNetworkLineItemId(), getNetworkLineItemName(),
            getCreativeId(), null, networkRequestId, networkType, precacheDuration);
    }

    @Override
    public void onReusedAd(LineItem newLineItem) {
    }

    @Override
    public void onCallerActivityPause() {
    }

    @Override
    public void onCallerActivityResume() {
    }

    @Override
    public boolean isAdTranslucent() {
        return false;
    }

    @Override
    public boolean isSafeToReuse() {
        // Indicates whether the current creative adapter is safe to be used again by
        // caching mechanism.
        return false;
    }

    @Override
    public boolean isSafeToRotate() {
        // Indicates whether the current ad can be destroyed on activity rotation.
        return true;
    }

    /**
     * Keys of the custom data JSON that createCustomData builds.
     */
    public static final String AD_UNIT_ID = "adUnitId";
    public static final String SN_ID = "snid";
    public static final String ZID = "zid";
    public static final String APP_ID = "appId";
    public static final String CLIENT_ID = "clientId";
    public static final String PLAYER_ID = "playerId";
    public static final String SN_ID_DIVIDER = ":";
    public static final String AD_SLOT_NAME = "adSlotName";
    public static final String LINE_ITEM_ID = "lineItemId";
    public static final String CREATIVE_ID = "creativeId";
    public static final String IMPRESSION_ID = "impressionId";
    public static final String SURFACE_NAME = "surfaceName";
    public static final String EMPTY_STRING = "";
    public static final String I12_ADSLOT_REPORTING = ":I12";
    public static final String BAN_ADSLOT_REPORTING = ":BAN";
    public static final String RWD_ADSLOT_REPORTING = ":RWD";


    /**
     * Puts configuration and line-item identifiers and the surface name into a JSON object, then
     * returns its UTF-8 text as single-line Base64 (NO_WRAP adds no line breaks). With no
     * configuration, appId, clientId, snid and zid become "", 0, 0 and "". Any exception,
     * including one from a subclass hook, is logged and gives null.
     */
    protected String createCustomData(String surfaceName) {
        try {
            JSONObject customDataObject = new JSONObject();

            // Add Snid properties
            customDataObject.put(APP_ID, getAppId());
            customDataObject.put(CLIENT_ID, getClientId());
            customDataObject.put(SN_ID, getSnid());
            customDataObject.put(ZID, getZid());
            // Add Line Item Properties
            customDataObject.put(AD_SLOT_NAME, getAdSlotName());
            customDataObject.put(LINE_ITEM_ID, getLineItemId());
            // Hooks let subclasses change the creative ID field and add an ad unit ID; in this
            // class, addAdUnitId adds nothing.
            addCreativeId(customDataObject);
            customDataObject.put(IMPRESSION_ID, getImpressionId());
            customDataObject.put(SURFACE_NAME, sanitizeString(surfaceName));

            addAdUnitId(customDataObject);

            return Base64.encodeToString(((customDataObject.toString()).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Failed to build custom data for Rewarded Ads " + getVic(), e);
            return null;
        }
    }

    protected void addCreativeId(JSONObject customDataObject) throws Exception {
        // Writes the raw creative ID, zero and negative values included, unlike getCreativeId,
        // which returns null for those; writes 0 when there is no line item.
        customDataObject.put(CREATIVE_ID, mAd == null ? 0 : mAd.getCreativeId());
    }

    protected void addAdUnitId(JSONObject customDataObject) throws Exception {

    }

    /**
     * Maps null to the empty string so fields filled through it hold no null.
     */
    protected String sanitizeString(String toSanitize) {
        if (toSanitize == null) {
            return EMPTY_STRING;
        }

        return toSanitize;
    }
}
