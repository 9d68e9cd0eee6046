/*
 * Bridges Helium ad events into the SDK's creative-adapter model and supplies the reporting fields
 * shared by Helium ad formats. Subclasses load the ad and call subscribeIlrd, which registers this
 * adapter with HeliumIlrd under mPlacementName; setIlrdInfo stores the info it receives. Each
 * cache result goes to setRequestIdAndWinningBidInfo, which fills the network, line item, auction
 * and price fields and reports the auction. The getters read either those winning-bid fields or
 * mIlrdInfo, which clearRevenueData discards, and clicks flow through onAdClick to the delegate
 * and the report service.
 */
package com.meldelix.sdk.mobileads.heliumintegration;

import android.content.Context;
import android.text.TextUtils;

import com.chartboost.heliumsdk.domain.ChartboostMediationAdException;
import com.chartboost.heliumsdk.domain.ChartboostMediationError;
import com.chartboost.heliumsdk.domain.Keywords;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdValidation;
import com.meldelix.sdk.mobileads.BaseCreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.HeliumMediator;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Map;

/**
 * Abstract base class for Helium ad adapters
 */
public abstract class BaseHeliumCreativeAdapter extends BaseCreativeAdapter {

    protected Context mContext;

    private static final String LOG_TAG = BaseHeliumCreativeAdapter.class.getSimpleName();

    protected static final String HELIUM_PREFIX = "H";
    private static final String AD_NETWORK_TYPE_HELIUM = "Helium";

    // Keys of the winning bid info map
    protected static final String WINNING_BID_INFO_AUCTION_ID_KEY = "auction-id";
    protected static final String WINNING_BID_INFO_PARTNER_ID_KEY = "partner_id";
    protected static final String WINNING_BID_INFO_LINE_ITEM_ID_KEY = "line_item_id";
    protected static final String WINNING_BID_INFO_LINE_ITEM_NAME_KEY = "line_item_name";
    protected static final String WINNING_BID_INFO_PRICE_KEY = "price";

    /**
     * Null until setIlrdInfo runs and again after clearRevenueData; every getter reading it then
     * returns null, except getAdGroupId, which falls back to the base class value.
     */
    protected HeliumIlrdInfo mIlrdInfo;

    /**
     * These six fields are written only by setRequestIdAndWinningBidInfo, and any empty string in
     * the bid map is stored as null.
     */
    private String mNetworkRequestId;
    private String mNetworkName;
    private String mNetworkLineItemId;
    private String mNetworkLineItemName;
    private String mAuctionId;
    private Double mPrice;

    /**
     * The banner subclass sets this from getPlacementName in its constructor; it keys the ILRD
     * subscription and prefixes every logError message.
     */
    protected String mPlacementName;

    BaseHeliumCreativeAdapter(LineItem adOrder, CreativeAdapterDelegate delegate,
                              AdReportService reportService, AdConfiguration adConfiguration) {
        super(adOrder, delegate, reportService, null, adConfiguration);
    }

    @Override
    public void doExplicitClick() {
        if (AdLog.isEnabled()) {
            logDebug(LOG_TAG, "Explicit click not supported by Helium creative adapters");
        }
    }

    @Override
    public AdValidation validateAd() {
        // Base-class validation runs first, and a failure there is returned unchanged; only a
        // base-valid ad gets the placement-name check, which writes its message into the same
        // validation object.
        AdValidation validation = super.validateAd();
        if (!validation.isValid()) {
            return validation;
        }

        if (TextUtils.isEmpty(getVic())) {
            validation.errorMessage = "Helium placement name is missing";
        }

        return validation;
    }

    /**
     * Gets the networks request id.
     *
     * @return String network request id.
     */
    @Override
    public String getNetworkRequestID() {
        return mNetworkRequestId;
    }

    /**
     * Gets the network type.
     * @return String network type.
     */
    @Override
    public String getNetworkType() {
        // Example: a banner with no network name gives "Helium:BAN", while network name "xyz"
        // gives "Hxyz:BAN", the "H" prefix standing before the mediated network's name.
        if (getNetworkName() == null) {
            return AD_NETWORK_TYPE_HELIUM + getReportingAdType();
        }

        StringBuffer networkType = new StringBuffer(HELIUM_PREFIX);
        networkType.append(getNetworkName()).append(getReportingAdType());

        return networkType.toString();
    }

    @Override
    public String getAdGroupId() {
        // Before ILRD info arrives the base class ad group id is used; afterwards the ILRD line
        // item id takes its place.
        if (mIlrdInfo == null) {
            return super.getAdGroupId();
        }
        return mIlrdInfo.getLineItemId();
    }

    @Override
    public String getAdGroupName() {
        if (mIlrdInfo == null) {
            return null;
        }
        return mIlrdInfo.getLineItemName();
    }

    @Override
    public String getPrecision() {
        if (mIlrdInfo == null) {
            return null;
        }
        return mIlrdInfo.getPrecision();
    }

    @Override
    public String getCountry() {
        if (mIlrdInfo == null) {
            return null;
        }
        return mIlrdInfo.getCountry();
    }

    // Prefers the winning bid info's partner id, set in
    // setRequestIdAndWinningBidInfo(), over the network name of mIlrdInfo.
    @Override
    public String getNetworkName() {
        if (mNetworkName != null) {
            return mNetworkName;
        }
        if (mIlrdInfo == null) {
            return null;
        }
        return mIlrdInfo.getNetworkName();
    }

    // Returns the standard network name, which may have a slightly different value to what Helium returns in getNetworkName()
    @Override
    public String getEosNetworkName() {
        // The name given to the mapping may come from either the winning bid's partner id or the
        // ILRD info, whichever getNetworkName picked.
        String networkName = this.getNetworkName();
        String standardizedNetworkName = HeliumMediator.Partner.getEosNameByHeliumValue(networkName);
        if (standardizedNetworkName == null) {
            AdLog.w(LOG_TAG, "No mapping for Helium network name " + networkName);

            // Instead of a hard-fail we use the original value
            standardizedNetworkName = networkName;
        }
        return standardizedNetworkName;
    }

    @Override
    public String getNetworkLineItemId() {
        return mNetworkLineItemId;
    }

    @Override
    public String getNetworkLineItemName() {
        return mNetworkLineItemName;
    }

    @Override
    public Double getRevenue() {
        if (mIlrdInfo == null) {
            return null;
        }
        return mIlrdInfo.getAdRevenue();
    }

    @Override
    public Double getPublisherRevenue() {
        // The winning bid price is divided by 1000; for example, a parsed price of 2.5 yields
        // 0.0025.
        if (mPrice != null) {
            return mPrice / 1000;
        }

        // No price has been parsed from the winning bid info
        return null;
    }

    @Override
    public void clearRevenueData() {
        // Only the ILRD info is dropped; the winning-bid fields, including the price behind
        // getPublisherRevenue, are kept.
        mIlrdInfo = null;
    }

    /**
     * Notifies the delegate if one is set, then sends two click reports, the second carrying the
     * request id, network type and ad group as read at click time.
     */
    protected void onAdClick(String placementName) {
        logDebug(LOG_TAG, "Ad clicked for placement: " + placementName);
        if (mDelegate != null) {
            mDelegate.onClickedAd(this);
        }
        mReportService.reportClick(mAd, null);
        mReportService.reportClickDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());
    }

    protected void subscribeIlrd() {
        HeliumIlrd.getInstance().subscribe(mPlacementName, this);
    }

    /**
     * Overridden by Banners
     */
    protected void unsubscribeIlrd() {
        HeliumIlrd.getInstance().unsubscribe(mPlacementName);
    }

    /**
     * Info is stored before unsubscribeIlrd and the delegate callback, so the delegate can already
     * read it. In the base class the subscription is removed once info arrives, while the banner
     * override keeps it.
     */
    protected void setIlrdInfo(HeliumIlrdInfo ilrdInfo) {
        logDebug(LOG_TAG, "setIlrdInfo: " + ilrdInfo);
        mIlrdInfo = ilrdInfo;
        unsubscribeIlrd();
        if (mDelegate != null ) {
            mDelegate.onReceivedIlrd();
        }
    }

    @Override
    public void onAdHidden() {
    }

    @Override
    public void onAdVisible() {
    }

    protected String getPlacementName() {
        return getVic();
    }

    /**
     * Copies the line item's HELIUM targeting params into the Helium keywords. Nothing happens
     * without a line item or when the map is empty, and a null keywords object only logs a
     * warning. A rejected pair is logged, and the loop goes on with the remaining pairs.
     */
    protected void setKeywords(Keywords keywords) {
        // get keywords from the line item and apply to ad request
        if (mAd != null) {
            Map<String, String> customKeywords =
                    mAd.getTargetingParams(MediatorType.HELIUM.toString());
            if (!customKeywords.isEmpty()) {

                if (keywords == null) {
                    AdLog.w(LOG_TAG, "Helium Ad keywords object was null");
                    return;

                } else {
                    for (Map.Entry<String, String> kvp : customKeywords.entrySet()) {
                        if (!keywords.set(kvp.getKey(), kvp.getValue())) {
                            AdLog.w(LOG_TAG, "Helium Ad key-value pair failed, entry: " + kvp);
                        }
                    }
                }
            }
        }
    }

    /**
     * This is used to identify whether it is a BANNER or INTERSTITIAL
     * Overridden by subclasses to enable a more detailed description on the network type
     * @return The string to be used when identifying the network type.
     */
    protected String getReportingAdType() {
        return "";
    }

    protected void logDebug(String tag, String message) {
        logDebug(tag, message, null);
    }

    /**
     * The placement name and the ad's hash code are appended only when an ad object is passed,
     * which tells apart log lines from different ad instances.
     */
    protected void logDebug(String tag, String message, Object ad) {
        StringBuilder sb = new StringBuilder();
        sb.append(message);
        if (ad != null) {
            sb.append(", placementName: ").append(mPlacementName);
            sb.append(", ad hashCode: ").append(ad.hashCode());
        }
        AdLog.d(tag, sb.toString());
    }

    protected void logError(String tag, String message) {
        AdLog.e(tag, mPlacementName + ", " + message);
    }

    protected String heliumErrorToString(ChartboostMediationAdException heliumAdException) {
        return "Error code: " + heliumAdException.getChartboostMediationError().getCode() +
                " Reason: " + heliumAdException;
    }

    protected String heliumErrorToString(ChartboostMediationError heliumError) {
        return "Error code: " + heliumError.getCode() +
                " Reason: " + heliumError;
    }

    /**
     * Given a map of winning bid info,
     * populates the private instance variables
     * and reports the Helium auction result
     * @param loadId The request id of the ad
     * @param winningBidInfo A map representing a JSON object of various ad information
     */
    protected void setRequestIdAndWinningBidInfo(String loadId, Map<String, String> winningBidInfo) {

        // Nothing to do without winning bid info
        if (winningBidInfo == null || winningBidInfo.size() == 0) {
            return;
        }

        // A null or empty map leaves every earlier value, including the request id, untouched and
        // skips the auction report.
        mNetworkRequestId = loadId;
        mNetworkName = getNonEmptyStringValueFromMapOrNull(winningBidInfo, WINNING_BID_INFO_PARTNER_ID_KEY);
        mNetworkLineItemId = getNonEmptyStringValueFromMapOrNull(winningBidInfo, WINNING_BID_INFO_LINE_ITEM_ID_KEY);
        mNetworkLineItemName = getNonEmptyStringValueFromMapOrNull(winningBidInfo, WINNING_BID_INFO_LINE_ITEM_NAME_KEY);
        mAuctionId = getNonEmptyStringValueFromMapOrNull(winningBidInfo, WINNING_BID_INFO_AUCTION_ID_KEY);
        // A missing price makes parseDouble throw on null, and a non-numeric one throws
        // NumberFormatException; both are caught and logged, and mPrice keeps whatever value it
        // held before.
        try {
            mPrice = Double.parseDouble(winningBidInfo.get(WINNING_BID_INFO_PRICE_KEY));
        } catch (Exception ex) {
            AdLog.w(LOG_TAG, String.format("Failed to parse the string %s to Double. The price could be missing from the winning bid info JSON.", winningBidInfo.get(WINNING_BID_INFO_PRICE_KEY)));
        }
        // The auction result is reported even when parsing failed, passing the current mPrice,
        // which may be null.
        mReportService.reportHeliumAuctionResult(mAd, mNetworkLineItemId, mNetworkLineItemName, mAuctionId, mPrice, getNetworkType());
    }

    /**
     * Treats null and "" alike, so a blank map entry always comes back as null.
     */
    private String getNonEmptyStringValueFromMapOrNull(Map<String, String> map, String key) {
        String value = map.get(key);
        return TextUtils.isEmpty(value) ? null : value;
    }

    /**
     * These three flags are fixed to true for every Helium format unless a subclass overrides
     * them.
     */
    @Override
    public boolean isDirect() {
        return true;
    }

    @Override
    public boolean isSafeToReuse() {
        return true;
    }

    @Override
    public boolean isSafeToRotate() {
        return true;
    }

}
