/*
 * Holds what the AppLovin MAX adapters share. Network name, placement, ad unit id, revenue and
 * precision are cached from the MAX load and revenue callbacks, and the reporting getters return
 * those values. The adapters are marked direct, reusable and rotatable. loadBidsForAmazon loads a
 * prebid fetcher by class name and ends by calling one of the two hooks that subclasses override,
 * so every outcome, including a missing class or an exception, leads the subclass on to its MAX
 * load.
 */
package com.meldelix.sdk.mobileads.applovinintegration;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdValidation;
import com.meldelix.sdk.mobileads.AmazonPrebidFetcher;
import com.meldelix.sdk.mobileads.AppLovinMediator;
import com.meldelix.sdk.mobileads.BaseCreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.applovinintegration.utils.StringUtils;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionConstructor;
import com.meldelix.sdk.mobileads.util.AdLog;

public abstract class BaseAppLovinCreativeAdapter extends BaseCreativeAdapter
    implements MaxAdRevenueListener {
  private static final String LOG_TAG = "BaseAppLovinCreativeAdapter";

  /**
   * Local extra parameter keys under which subclasses pass the Amazon bid response or error to
   * MAX.
   */
  protected static final String AMAZON_AD_RESPONSE = "amazon_ad_response";
  protected static final String AMAZON_AD_ERROR = "amazon_ad_error";

  protected static final String TRUE_PARAMETER_VALUE = "true";

  // MAX extra parameters
  protected static final String DISABLE_PRECACHE_PARAMETER_NAME = "disable_precache";
  /**
   * Set to "true" by the banner adapter just before it stops auto-refresh.
   */
  protected static final String ALLOW_PAUSE_AUTO_REFRESH_IMMEDIATELY_PARAMETER_NAME =
      "allow_pause_auto_refresh_immediately";
  // Disables automatic retries for failed ad loads.
  protected static final String DISABLE_AUTO_RETRIES_PARAMETER_NAME = "disable_auto_retries";

  // for Amazon Prebid
  private static final String APPLOVIN_AMAZON_PREBID_FETCHER =
      "com.meldelix.sdk.mobileads.amazon.MeldelixAppLovinAmazonPrebidFetcher";

  /**
   * Written by onAdLoaded, by onAdRevenuePaid and by the subclasses' load-failure callbacks;
   * returned as both the ad group id and the network line item id.
   */
  protected String mAdUnitId;
  /**
   * Set by each subclass at the start of loadAd; used to build the prebid fetcher and cast to
   * Activity when showing.
   */
  protected Context mContext;
  private String mNetworkName;
  private String mNetworkPlacement;
  private String mNetworkRequestId;
  private String mNetworkLineItemId;
  private String mNetworkLineItemName;
  private String mRevenuePrecision;
  private Double mPrice;
  /**
   * Primitive, so getRevenue returns 0.0 rather than null before any load or revenue callback.
   */
  private double mRevenue;
  private String mAuctionId;
  /**
   * Never null after construction, so subclasses read it without a check.
   */
  protected AppLovinMediationParameters mMediationParameters;

  // ad network report type
  private static final String AD_NETWORK_TYPE_APPLOVIN = "AppLovin";
  /**
   * Leading character of the network type when a network name is known.
   */
  protected static final String APPLOVIN_PREFIX = "A";

  /**
   * Uses default mediation parameters.
   */
  BaseAppLovinCreativeAdapter(
      @NonNull LineItem li,
      @NonNull CreativeAdapterDelegate delegate,
      @NonNull AdReportService reportService,
      @Nullable AdConfiguration config) {
    this(li, delegate, reportService, config, new AppLovinMediationParameters());
  }

  BaseAppLovinCreativeAdapter(
      @NonNull LineItem li,
      @NonNull CreativeAdapterDelegate delegate,
      @NonNull AdReportService reportService,
      @Nullable AdConfiguration config,
      @Nullable AppLovinMediationParameters params) {
    super(li, delegate, reportService, null, config);

    // A null argument is replaced with the defaults.
    mMediationParameters = (params == null) ? new AppLovinMediationParameters() : params;
  }

  /**
   * All three flags are fixed true for every AppLovin ad type.
   */
  @Override public boolean isDirect() {
    return true;
  }

  @Override public boolean isSafeToReuse() {
    return true;
  }

  @Override public boolean isSafeToRotate() {
    return true;
  }

  @Override public void onAdVisible() {
    // No-op
  }

  @Override public void onAdHidden() {
    // No-op
  }

  /**
   * Explicit clicks do nothing beyond a debug line when logging is enabled.
   */
  @Override public void doExplicitClick() {
    if (AdLog.isEnabled()) {
      logDebug(LOG_TAG, "Explicit click not supported by AppLovin creative adapters");
    }
  }

  @Override public AdValidation validateAd() {
    // The AppLovin check runs only when base validation passed, so an earlier error message is
    // kept; a null or empty ad unit id sets an error message.
    AdValidation adValidation = super.validateAd();

    if (adValidation.isValid()) {
      if (TextUtils.isEmpty(getVic())) {
        adValidation.errorMessage = "AppLovin ad unit is missing";
      }
    }

    return adValidation;
  }

  @Override public String getNetworkRequestID() {
    return mNetworkRequestId;
  }

  /**
   * A - AppLovin
   */
  @Override public String getNetworkType() {
    // With no network name the result is "AppLovin" plus the ad type, such as "AppLovin:I12"; with
    // name "Net" it is "ANet:RWD", passed through removeSpaceInString.
    if (getNetworkName() == null) {
      return AD_NETWORK_TYPE_APPLOVIN + this.getReportingAdType();
    } else {
      StringBuffer buffer = new StringBuffer(APPLOVIN_PREFIX);

      buffer.append(getNetworkName())
          .append(getReportingAdType());

      return StringUtils.removeSpaceInString(buffer.toString());
    }
  }

  /**
   * The MAX ad unit id serves as the placement id.
   */
  @Override public String getAdGroupId() {
    // network placement id
    return mAdUnitId;
  }

  @Override public String getAdGroupName() {
    // network placement name
    return mNetworkPlacement;
  }

  @Nullable @Override public String getPrecision() {
    return mRevenuePrecision;
  }

  @Override public String getCountry() {
    return AppLovinMediator.getCountryCode();
  }

  @Override public String getNetworkName() {
    return mNetworkName;
  }

  @Override public String getEosNetworkName() {
    return getNetworkName();
  }

  @Override public String getNetworkLineItemId() {
    // using the ad unit id
    return mAdUnitId;
  }

  @Override public String getNetworkLineItemName() {
    return mNetworkPlacement;
  }

  @Override public Double getRevenue() {
    // Boxes the cached primitive.
    return mRevenue;
  }

  /**
   * No-op, so cached revenue survives a clear request.
   */
  @Override public void clearRevenueData() {
  }

  @Nullable @Override public Double getPublisherRevenue() {
    return getRevenue();
  }

  /**
   * From MaxAdRevenueListener
   */
  @Override public void onAdRevenuePaid(MaxAd maxAd) {
    // Revenue callbacks overwrite what onAdLoaded cached; precision is set only here, so
    // getPrecision is null until revenue is paid.
    mRevenue = maxAd.getRevenue();
    mRevenuePrecision = maxAd.getRevenuePrecision();
    mNetworkName = maxAd.getNetworkName();

    mAdUnitId = maxAd.getAdUnitId();
    mNetworkPlacement = maxAd.getNetworkPlacement();

    // Notify the delegate that ILRD was received
    if (mDelegate != null) {
      // The delegate is told only after the fields are updated, so it can read fresh values.
      mDelegate.onReceivedIlrd();
    }
  }

  /**
   * Empty hook; only the banner adapter overrides unsubscribeIlrd, also with an empty body.
   */
  protected void subscribeIlrd() {
  }

  protected void unsubscribeIlrd() {
  }

  /**
   * Subclasses call this before notifying the delegate on load; precision is not set here.
   */
  protected void onAdLoaded(MaxAd ad) {
    mAdUnitId = ad.getAdUnitId();
    mNetworkName = ad.getNetworkName();
    mNetworkPlacement = ad.getNetworkPlacement();
    mRevenue = ad.getRevenue();
  }

  protected void onAdClick(String adUnitId) {
    // Order matters: the delegate is notified first, then the click is reported to the server,
    // then the click details with the current network fields.
    logDebug(LOG_TAG, "Ad clicked for ad unit id: " + adUnitId);

    if (mDelegate != null) {
      mDelegate.onClickedAd(this);
    }

    // report click via our server
    mReportService.reportClick(mAd, null);

    // Notify the report service
    mReportService.reportClickDetails(mAd,
        getNetworkRequestID(), getNetworkType(), getAdGroupId());
  }

  /**
   * Empty here; each ad type overrides it to supply its suffix for getNetworkType.
   */
  @NonNull protected String getReportingAdType() {
    return "";
  }

  protected void logDebug(@NonNull String tag, @NonNull String msg) {
    logDebug(tag, msg, null);
  }

  /**
   * The ad object's hashCode tells apart successive MAX objects for the same ad unit.
   */
  protected void logDebug(@NonNull String tag, @NonNull String msg, @Nullable Object adObject) {
    StringBuilder str = new StringBuilder().append(msg);
    if (adObject != null) {
      str.append(", adUnitId: ").append(getVic())
          .append(", ad hashCode: ").append(adObject.hashCode());
    }

    AdLog.d(tag, str.toString());
  }

  protected void logError(@NonNull String tag, @NonNull String msg) {
    // Errors are prefixed with the ad unit id.
    AdLog.e(tag, getVic() + ", " + msg);
  }

  /**
   * Default hooks do nothing; each subclass overrides both to start its MAX load.
   */
  protected void loadedBidsForAmazonSuccess(Object adResponse) {
    // Placeholder for subclasses
  }

  protected void loadedBidsForAmazonFailed(Object adError) {
    // Placeholder for subclasses
  }

  protected void loadBidsForAmazon() {
    // The fetcher is looked up by name, so this code needs no compile-time link to its class.
    Class<?> amazonPrebidFetcherClass = ReflectionClass.load(APPLOVIN_AMAZON_PREBID_FETCHER);

    // When the class cannot be loaded the failure hook runs with a null error, so the subclass
    // still loads its ad.
    if (amazonPrebidFetcherClass == null) {
      loadedBidsForAmazonFailed(null);
      return;
    }

    try {
      ReflectionConstructor prebidConstructor =
          new ReflectionConstructor(amazonPrebidFetcherClass,
              LineItem.AdSlotType.class, String.class, String.class, Context.class);
      // The fetcher is built from the slot type, ad unit id, request id and the context saved by
      // loadAd.
      final Object ampf =
          prebidConstructor.invoke(getAdSlotType(), getVic(),
              getRequestId(), mContext);

      // An object that is not an AmazonPrebidFetcher, or is null, also counts as a failure.
      if (!(ampf instanceof AmazonPrebidFetcher)) {
        loadedBidsForAmazonFailed(null);
        return;
      }

      ((AmazonPrebidFetcher) ampf).performPrebidAdLoad(
          new AmazonPrebidFetcher.FetcherCallback() {
            // Each fetcher outcome is routed to the matching subclass hook.
            @Override public void onSuccess(Object adResponse) {
              loadedBidsForAmazonSuccess(adResponse);
            }

            @Override public void onFailed(Object error) {
              loadedBidsForAmazonFailed(error);
            }
          });
    } catch (Exception e) {
      // Any exception while building or starting the fetcher falls back to the failure hook with a
      // null error.
      AdLog.w(LOG_TAG, "Exception " + e);
      loadedBidsForAmazonFailed(null);
    }
  }
}
