/*
 * Keeps the ad SDK's client configuration as one in-memory JSON object and refreshes it from the
 * ad server. start builds that object from the bundled default_settings.json asset, overlaid with
 * two SharedPreferences stores. It must come after setRemoteService and setReportService and
 * before beginUpdatingConfig, because it creates the Handler that every scheduled task uses. A
 * runnable on the supplied HandlerThread requests two configuration ad slots. onSelectAdsComplete
 * then checks each answer, rebuilds the object from the defaults plus the new or saved payloads,
 * persists any new payloads and schedules the next fetch. The typed getters read the current
 * object with a fallback for each key, while pause, resume, user context changes and destroy steer
 * the fetch schedule.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.Observer;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.ConfigHelper;
import com.meldelix.sdk.mobileads.config.UserContext;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for its own selectAds requests, so the remote service delivers the
 * configuration slots back to onSelectAdsComplete.
 */
public class DefaultAdConfiguration implements SelectAdsListener, AdConfiguration {

  private static final String LOG_TAG = DefaultAdConfiguration.class.getSimpleName();

  /**
   * Slot names of the two configuration requests; onSelectAdsComplete matches results by these
   * names, and together they form the fallback selectAds cache blacklist.
   */
  private static final String CONFIG_AD_SLOT = "ZAP_MAD_CONFIGURATION";
  private static final String XPROMO_CONFIG_AD_SLOT = "ZAP_MAD_XPROMO_CONFIGURATION";
  /**
   * Memory-config key that holds the cross-promotion mapping, read by getXPromoInstalledGames.
   */
  private static final String XPROMO_CONFIG_GAMES_KEY = "launchMappings";
  /**
   * Each slot's payload is persisted in its own preferences file, so one slot's save clears only
   * that slot's keys.
   */
  private static final String ADS_CONFIG_SHARED_PREFS = "com.meldelix.sdk.mobileads.AdConfiguration";
  private static final String XPROMO_CONFIG_SHARED_PREFS =
      "com.meldelix.sdk.mobileads.XPromoConfiguration";
  /**
   * Delay before the first fetch after beginUpdatingConfig: 5 s becomes 5000 ms in postDelayed.
   */
  private static final int DELAY_IN_SECONDS = 5;
  /**
   * Raw text of default_settings.json, kept so every merge can parse a fresh baseline instead of
   * mutating the live object.
   */
  private String mSettingsJsonString;
  private Context mContext;
  private SharedPreferences mPersistentConfig;
  private SharedPreferences mXPromoPersistentConfig;
  /**
   * Current configuration read by all getters; it is replaced as a whole object once a merge is
   * finished, never filled in while readers use it.
   */
  private JSONObject mMemoryConfig;
  /**
   * Set by destroy so that results arriving later are dropped.
   */
  private boolean mDead = false;
  private final HandlerThread mHandlerThread;
  private Handler mHandler;
  private SelectConfigAdSlotRunnable mSelectConfigRunnable;
  /**
   * Time in milliseconds when the latest request was sent; every load report subtracts it from the
   * current time to give the elapsed time.
   */
  private final AtomicLong mSelectAdsStartTime = new AtomicLong();
  private AdReportService mReportService;
  private AdRemoteService mRemoteService;
  private String mPlayerId;
  private int mSnid;
  private String mZid;
  private String mAppId;
  private int mClientId;
  /**
   * Both flags are only read and written inside runnables on mHandler, so pause, resume and the
   * fetch runnable see them in posting order.
   */
  private boolean mPaused;
  private boolean mPendingFetch;
  /**
   * Any change of user context moves the next fetch to now, replacing whatever fetch was pending.
   */
  private final Observer<String> userContextObserver = new Observer<String>() {
    @Override
    public void onChanged(String zid) {
      postDelayed(0);
    }
  };

  /**
   * An empty object until start, so getters called early return their own defaults.
   */
  public DefaultAdConfiguration(HandlerThread handlerThread) {
    this.mHandlerThread = handlerThread;
    this.mMemoryConfig = new JSONObject();
  }

  @Override
  public void setRemoteService(AdRemoteService service) {
    mRemoteService = service;
  }

  @Override
  public void setAdsDelegate(AdsDelegate delegate) {
    // unused
  }

  public void setReportService(AdReportService service) {
    mReportService = service;
  }

  public AdReportService getReportService() {
    return mReportService;
  }

  public AdRemoteService getRemoteService() {
    return mRemoteService;
  }

  /**
   * Returns without doing anything if either service is missing; mHandler then stays null, and the
   * scheduling methods that use it need a successful start.
   */
  @Override
  public void start(Context applicationContext, AdsDelegate adsDelegate,
      ClientConfigOptions options) {

    if (mRemoteService == null) {
      AdLog.e(LOG_TAG, "Cannot start: RemoteService has not been set!");
      return;
    }

    if (mReportService == null) {
      AdLog.e(LOG_TAG, "Cannot start: ReportService has not been set!");
      return;
    }

    // save app context
    this.mContext = applicationContext;

    // initialize handlers
    this.mHandler = new Handler(mHandlerThread.getLooper());

    // read prebundled default config
    mSettingsJsonString = ZMobileAdUtils.readAssetTextFile(applicationContext,
        "default_settings.json");
    // The layers go in this order: defaults first, then the main-config prefs, then the
    // cross-promotion prefs, and a later layer overwrites equal keys in an earlier one.
    JSONObject jsonObject = createJSONObjectFromConfigJson(mSettingsJsonString);

    // copy saved config prefs into memory config
    mPersistentConfig = applicationContext.getSharedPreferences(ADS_CONFIG_SHARED_PREFS,
        Context.MODE_PRIVATE);
    // Restores payloads saved by earlier sessions, so values from the last server fetch apply
    // before any new fetch returns.
    copyPersistentToMemoryConfig(mPersistentConfig, jsonObject);

    mXPromoPersistentConfig = applicationContext.getSharedPreferences(XPROMO_CONFIG_SHARED_PREFS,
        Context.MODE_PRIVATE);
    copyPersistentToMemoryConfig(mXPromoPersistentConfig, jsonObject);

    // The object is assigned only once it is fully built, so getters never see a half-merged
    // config.
    mMemoryConfig = jsonObject;

    mSelectConfigRunnable = new SelectConfigAdSlotRunnable();
  }

  /**
   * Registers for user context changes and schedules the first fetch five seconds out.
   */
  @Override
  public void beginUpdatingConfig() {
    observeUserContextChange();
    postDelayed(DELAY_IN_SECONDS);
  }

  /**
   * Removing and re-adding run together on the handler thread, so at most one fetch runnable stays
   * queued by this path; for example, delay 0 from the observer replaces a pending 5 s fetch with
   * an immediate one.
   */
  private void postDelayed(final int delay) {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        mHandler.removeCallbacks(mSelectConfigRunnable);
        // Converts seconds to milliseconds as a long: 5 becomes 5000.
        mHandler.postDelayed(mSelectConfigRunnable, ((long) delay) * 1000L);
      }
    });
  }

  /**
   * Merges the server's answer into a new memory config and always ends by scheduling the next
   * fetch, including after a JSONException.
   */
  @Override
  public void onSelectAdsComplete(String trackingId, List<AdSlotResult> adSlotResults) {

    // don't process anything if instance has already been killed off
    if (mDead) {
      return;
    }

    AdSlotResult configResult = null;
    AdSlotResult xPromoConfigResult = null;
    // Null entries are skipped; if a slot name appears more than once, the last matching result
    // wins.
    for (AdSlotResult result : adSlotResults) {
      if (result == null) {
        continue;
      }
      if (CONFIG_AD_SLOT.equals(result.adSlotName)) {
        configResult = result;
      } else if (XPROMO_CONFIG_AD_SLOT.equals(result.adSlotName)) {
        xPromoConfigResult = result;
      }
    }
    // Each handler returns null on any failure and has already reported why, so null means keep
    // the saved values for that slot.
    JSONObject config = handleAdConfig(configResult);
    JSONObject xPromoConfig = handleXPromoConfig(xPromoConfigResult);

    // get baseline defaults from default_settings.json
    JSONObject currentJSON = createJSONObjectFromConfigJson(mSettingsJsonString);

    try {
      // A new payload wins over the defaults and is saved in place of the old prefs; in this
      // branch the old persisted keys are not copied in.
      if (config != null) {
        // server has newer config, update all values
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          currentJSON.put(key, config.get(key));
        }
        saveConfigPayload(config, mPersistentConfig);
      } else {
        // no new config, restore memory config from persistent config
        copyPersistentToMemoryConfig(mPersistentConfig, currentJSON);
      }

      // Applied after the main config, so on a shared key the cross-promotion value is the one
      // kept.
      if (xPromoConfig != null) {
        Iterator<String> keys = xPromoConfig.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          currentJSON.put(key, xPromoConfig.get(key));
        }
        saveConfigPayload(xPromoConfig, mXPromoPersistentConfig);
      } else {
        // no new config, restore memory config from persistent config
        copyPersistentToMemoryConfig(mXPromoPersistentConfig, currentJSON);
      }

      mMemoryConfig = currentJSON;
      if (AdLog.isEnabled()) {
        AdLog.i(LOG_TAG, "Fetched client config data from server: " + getConfigVersion());
      }
      Log.i("ZADE", "ZADE SDK version 13.0.1");
      // The manager's threshold is only ever raised: with a current value of 500 and a config
      // value of 800 it becomes 800, and an absent key counts as 0, which leaves 500.
      MeldelixAdsManager.setMemoryThreshold(Math.max(MeldelixAdsManager.getMemoryThreshold(),
          getMemoryThreshold() != null ? Long.parseLong(getMemoryThreshold()) : 0));
      MeldelixAdsManager.setMemoryThresholdEnabled(MeldelixAdsManager.isMemoryThresholdEnabled()
          && getMemoryThresholdEnabled() != null ? Boolean.parseBoolean(getMemoryThresholdEnabled())
          : false);
      // True only when the key is present and parses as "true", ignoring case; an absent key turns
      // the feature off.
      MeldelixAdsManager.memoryFeatureEnabled =
          getMemoryFeatureEnabled() != null ? Boolean.parseBoolean(getMemoryFeatureEnabled())
              : false;

      // Checked on every refresh, so development mode is started again each time the fetched
      // config enables it.
      if (isDevelopmentModeEnabled()) {
        DevelopmentModeController.start();
      }

    } catch (JSONException e) {
      AdLog.e(LOG_TAG, "JSONException updating config", e);
    }

    // Interval in seconds from the merged config: 3600 gives 3,600,000 ms, and an absent key gives
    // 0, which queues the next fetch with no delay.
    mHandler.postDelayed(mSelectConfigRunnable,
        ((long) getConfigRefreshInterval()) * 1000L);
  }

  /**
   * Marks the instance dead before removing the queued fetch, so a request already in flight is
   * ignored when it completes.
   */
  @Override
  public void destroy() {
    mDead = true;
    mHandler.removeCallbacks(mSelectConfigRunnable);
    stopObservingUserContextChange();
  }

  @Override
  public String getConfigVersion() {
    // The dotted key is one flat key of the object, not a path; "<unknown>" is returned when it is
    // absent.
    return mMemoryConfig.optString(ConfigKeys.CONFIG_VERSION.getKey(), "<unknown>");
  }

  int getConfigRefreshInterval() {
    // Seconds between fetches, used by onSelectAdsComplete to schedule the next one.
    return mMemoryConfig.optInt(ConfigKeys.CONFIG_REFRESH_INTERVAL.getKey(), 0);
  }

  @Override
  public double getIncentivizedCreditValidationInitialDelayInSeconds() {
    return mMemoryConfig.optDouble(ConfigKeys.INC_CREDIT_VALIDATION_INITIAL_DELAY.getKey(),
        0.5);
  }

  @Override
  public double getIncentivizedCreditValidationRetryDelayBase() {
    // Read as an int and then widened to double, so a configured 2.5 yields 2.0.
    return (double) mMemoryConfig.optInt(ConfigKeys.INC_CREDIT_VALIDATION_RETRY_DELAY_BASE.getKey(),
        2);
  }

  @Override
  public int getIncentivizedCreditValidationRetryLimit() {
    return mMemoryConfig.optInt(ConfigKeys.INC_CREDIT_VALIDATION_RETRY_LIMIT.getKey(), 3);
  }

  @Override
  public long getIncentivizedCreditRetryInterval() {
    // The getters below read flat keys and fall back to the literal shown when a key is absent.
    return mMemoryConfig.optLong(ConfigKeys.INC_CREDIT_RETRY_INTERVAL.getKey(), 0);
  }

  @Override
  public int getIncentivizedCreditRetryLimit() {
    return mMemoryConfig.optInt(ConfigKeys.INC_CREDIT_RETRY_LIMIT.getKey(), 0);
  }

  @Override
  public int getEventRetryLimit() {
    return mMemoryConfig.optInt(ConfigKeys.EVENT_RETRY_LIMIT.getKey(), 0);
  }

  @Override
  public long getEventRetryInterval() {
    return mMemoryConfig.optLong(ConfigKeys.EVENT_RETRY_INTERVAL.getKey(), 0);
  }

  @Override
  public int getEventRecordMax() {
    return mMemoryConfig.optInt(ConfigKeys.EVENT_RECORD_MAX.getKey(), 100);
  }

  @Override
  public int getClientSideStorageValueExpiration() {
    return mMemoryConfig.optInt(ConfigKeys.CLIENT_STORAGE_EXPIRATION.getKey(), 0);
  }

  @Override
  public String getSelectAdsOutputFormat() {
    return mMemoryConfig.optString(ConfigKeys.SELECT_ADS_OUTPUT_FORMAT.getKey(), null);
  }

  @Override
  public int getSelectAdsMaxLineItems() {
    return mMemoryConfig.optInt(ConfigKeys.SELECT_ADS_MAX_LINE_ITEMS.getKey(), 0);
  }

  @Override
  public int getDefaultBannerRotationInterval() {
    return mMemoryConfig.optInt(ConfigKeys.BANNER_ROTATION_INTERVAL.getKey(), 0);
  }

  @Override
  public int getDefaultDapRotationInterval() {
    return mMemoryConfig.optInt(ConfigKeys.DAP_ROTATION_INTERVAL.getKey(), 0);
  }

  @Override
  public int getDefaultInterstitialCloseDelaySeconds() {
    return mMemoryConfig.optInt(ConfigKeys.INTERSTITIAL_CLOSE_DELAY.getKey(), 0);
  }

  @Override
  public int getDefaultInterstitialTimeoutSeconds() {
    return mMemoryConfig.optInt(ConfigKeys.INTERSTITIAL_TIMEOUT.getKey(), 0);
  }

  @Override
  public int getDefaultInterstitialAdFrequency() {
    return mMemoryConfig.optInt(ConfigKeys.INTERSTITIAL_AD_FREQUENCY.getKey(), 0);
  }

  @Override
  public long getDefaultBannerLoadDelaySeconds() {
    return mMemoryConfig.optLong(ConfigKeys.BANNER_LOAD_DELAY.getKey(), 0);
  }

  @Override
  public long getDefaultBannerTimeoutSeconds() {
    return mMemoryConfig.optLong(ConfigKeys.BANNER_TIMEOUT.getKey(), 0);
  }

  @Override
  public long getDefaultBannerExpirySeconds() {
    return mMemoryConfig.optLong(ConfigKeys.BANNER_EXPIRY.getKey(), 0);
  }

  @Override
  public boolean shouldReportEvents() {
    return mMemoryConfig.optBoolean(ConfigKeys.REPORT_EVENTS.getKey(), true);
  }

  @Override
  public int getDefaultPrestitialLoadIntervalSeconds() {
    return mMemoryConfig.optInt(ConfigKeys.PRESTITIAL_LOAD_INTERVAL.getKey(), 0);
  }

  @Override
  public int getProviderTimeout() {
    return mMemoryConfig.optInt(ConfigKeys.PROVIDER_TIMEOUT.getKey(), 0);
  }

  @Override
  public int getMaxBannerLineItems() {
    return mMemoryConfig.optInt(ConfigKeys.MAX_BANNER_LINE_ITEMS.getKey(), 0);
  }

  @Override
  public int getMaxInterstitialLineItems() {
    return mMemoryConfig.optInt(ConfigKeys.MAX_INTERSTITIAL_LINE_ITEMS.getKey(), 0);
  }

  @Override
  public int getMaxCustomContentLineItems() {
    return mMemoryConfig.optInt(ConfigKeys.MAX_CUSTOMCONTENT_LINE_ITEMS.getKey(), 0);
  }

  @Override
  public int getPrecacheTTL() {
    // Defaults to 3600 when the key is missing.
    return mMemoryConfig.optInt(ConfigKeys.PRECACHE_TTL.getKey(), 3600);
  }

  @Override
  public String getRedirectorHost() {
    return mMemoryConfig.optString(ConfigKeys.REDIRECTOR_HOST.getKey(), null);
  }

  /**
   * Builds a new list on every call; any parse failure is logged and yields an empty list.
   */
  @Override
  public List<Long> getXPromoInstalledGames() {
    List<Long> list = new ArrayList<>();
    try {
      JSONObject jsonObject =
          new JSONObject(mMemoryConfig.optString(XPROMO_CONFIG_GAMES_KEY, "{}"));
      // Uses mContext, which is only set by start.
      list.addAll(ConfigHelper.getInstalledXPromoGames(mContext, jsonObject));
    } catch (JSONException e) {
      AdLog.e(LOG_TAG, "Unable to create JSON from stored XPromo Games", e);
    }
    return list;
  }

  @Override
  public boolean isDevelopmentModeEnabled() {
    return mMemoryConfig.optBoolean(ConfigKeys.DEVELOPMENT_MODE_ENABLED.getKey(), false);
  }

  @Override
  public String getLatestZADEVersion() {
    return mMemoryConfig.optString(ConfigKeys.ZADE_SDK_VERSION.getKey(), null);
  }

  @Override
  public boolean shouldLogMoat() {
    return mMemoryConfig.optBoolean(ConfigKeys.SHOULD_LOG_MOAT.getKey(), false);
  }

  @Override
  public boolean shouldRetryInterstitialLoad() {
    // The three retry flags live inside the nested shouldRetryLoad object, not at the top level.
    return getRetryLoadData().optBoolean(ConfigKeys.SHOULD_RETRY_INTERSTITIAL_LOAD.getKey(), false);
  }

  @Override
  public boolean shouldRetryPrestitialLoad() {
    return getRetryLoadData().optBoolean(ConfigKeys.SHOULD_RETRY_PRESTITIAL_LOAD.getKey(), false);
  }

  @Override
  public boolean shouldRetryRewardedLoad() {
    return getRetryLoadData().optBoolean(ConfigKeys.SHOULD_RETRY_REWARDED_LOAD.getKey(), false);
  }

  @Override
  public long getLoadTimeoutSeconds() {
    return mMemoryConfig.optLong(ConfigKeys.LOAD_TIMEOUT_SECONDS.getKey(), 60L);
  }

  @Override
  public long getLoadRetryDurationSeconds() {
    return mMemoryConfig.optLong(ConfigKeys.LOAD_RETRY_DURATION_SECONDS.getKey(), 1);
  }

  @Override
  public float getLoadRetryBackoffExponent() {
    return (float) mMemoryConfig.optDouble(ConfigKeys.LOAD_RETRY_BACKOFF_EXPONENT.getKey(), 2);
  }

  @Override
  public boolean isSelectAdsCacheEnabled() {
    return mMemoryConfig.optBoolean(ConfigKeys.SELECT_ADS_CACHE_ENABLED.getKey(), false);
  }

  @Override
  public long getSelectAdsCacheTTL() {
    return mMemoryConfig.optLong(ConfigKeys.SELECT_ADS_CACHE_TTL.getKey(), 60L);
  }

  @Override
  public List<String> getSelectAdsCacheBlacklist() {
    // Only a real JSONArray value is read here; anything else falls to the fixed default.
    JSONArray jsonArray = mMemoryConfig.optJSONArray(ConfigKeys.SELECT_ADS_CACHE_BLACKLIST.getKey());
    if (jsonArray != null) {
      int jsonArraySize = jsonArray.length();
      List<String> list = new ArrayList<String>(jsonArraySize);
      for (int i = 0; i < jsonArraySize; i++) {
        String str = jsonArray.optString(i);
        // Empty entries are dropped, so an array holding "" and "X" returns only X.
        if (str != null && !str.isEmpty()) {
          list.add(str);
        }
      }
      return list;
    } else {
      // Without a configured list, the two configuration slots themselves are excluded from
      // caching; Arrays.asList gives a fixed-size list, so callers cannot add to it.
      return Arrays.asList(CONFIG_AD_SLOT, XPROMO_CONFIG_AD_SLOT);
    }
  }

  @Override
  public int getSelectAdsRetryMax() {
    return mMemoryConfig.optInt(ConfigKeys.SELECT_ADS_CACHE_RETRY_MAX.getKey(), 3);
  }

  @Override
  public long getSelectAdsRetryDelayInitial() {
    return mMemoryConfig.optLong(ConfigKeys.SELECT_ADS_CACHE_RETRY_DELAY_INITIAL.getKey(), 5L);
  }

  @Override
  public double getSelectAdsRetryDelayMultiplier() {
    return mMemoryConfig.optDouble(ConfigKeys.SELECT_ADS_CACHE_RETRY_DELAY_MULTIPLIER.getKey(),
        1.2);
  }

  @Override
  public int getSelectAdsCacheConnectionTimeout() {
    return mMemoryConfig.optInt(ConfigKeys.SELECT_ADS_CACHE_CONNECTION_TIMEOUT.getKey(), 0);
  }

  @Override
  public String getPlayerId() {
    // Identity fields below are plain stored values set by callers; they are not part of the JSON
    // config.
    return mPlayerId;
  }

  @Override
  public void setPlayerId(String playerId) {
    mPlayerId = playerId;
  }

  @Override
  public int getSnid() {
    return mSnid;
  }

  @Override
  public void setSnid(int snid) {
    mSnid = snid;
  }

  @Override
  public String getZid() {
    return mZid;
  }

  @Override
  public void setZid(String zid) {
    mZid = zid;
  }

  @Override
  public String getAppId() {
    return mAppId;
  }

  @Override
  public void setAppId(String appId) {
    mAppId = appId;
  }

  @Override
  public int getClientId() {
    return mClientId;
  }

  @Override
  public void setClientId(int clientId) {
    mClientId = clientId;
  }

  /**
   * Returns an empty object when the key is absent, so each retry flag falls back to false.
   */
  private JSONObject getRetryLoadData() {
    JSONObject json = mMemoryConfig.optJSONObject(ConfigKeys.SHOULD_RETRY_LOAD.getKey());
    if (json != null) {
      return json;
    } else {
      return new JSONObject();
    }
  }

  /**
   * These three return the raw string or null; onSelectAdsComplete parses them and treats null as
   * absent.
   */
  public String getMemoryThresholdEnabled() {
    return mMemoryConfig.optString(ConfigKeys.MEMORY_THRESHOLD_ENABLED.getKey(), null);
  }

  public String getMemoryThreshold() {
    return mMemoryConfig.optString(ConfigKeys.MEMORY_THRESHOLD.getKey(), null);
  }

  public String getMemoryFeatureEnabled() {
    return mMemoryConfig.optString(ConfigKeys.MEMORY_FEATURE_ENABLED.getKey(), null);
  }

  @Override
  public String getStandInPayload() {
    // Returns null when the key is absent.
    return mMemoryConfig.optString(ConfigKeys.STANDIN_PAYLOAD.getKey(), null);
  }

  @Override
  public String getStandInPayloadType() {
    return mMemoryConfig.optString(ConfigKeys.STANDIN_PAYLOAD_TYPE.getKey(), null);
  }

  /**
   * Runs the same checks as handleAdConfig but reports under the cross-promotion slot name; on
   * success the payload is returned unmerged.
   */
  private JSONObject handleXPromoConfig(AdSlotResult result) {

    JSONObject result_json = null;

    if (result == null) {
      // couldn't even query ads server
      mReportService.reportFailedLoadConfig(XPROMO_CONFIG_AD_SLOT, result,
          System.currentTimeMillis() - (mSelectAdsStartTime.get()),
          AdEvent.FailedLoadAdCause.NoSelectAdsResult, "no select ads result");
      return result_json;
    }

    // Any non-empty unfulfilled bitmask counts as a failure, whatever its contents.
    if (!TextUtils.isEmpty(result.serverUnfulfilledBitmask)) {
      mReportService.reportFailedLoadConfig(XPROMO_CONFIG_AD_SLOT, result,
          System.currentTimeMillis() - (mSelectAdsStartTime.get()),
          AdEvent.FailedLoadAdCause.Unfulfilled, "config was unfulfilled");
      return result_json;
    }

    if (result.ad == null) {
      mReportService.reportFailedLoadConfig(XPROMO_CONFIG_AD_SLOT, result,
          System.currentTimeMillis() - (mSelectAdsStartTime.get()),
          AdEvent.FailedLoadAdCause.InvalidSelectAdsResult, "select ads result was invalid");
      return result_json;
    }

    // By this point result.ad is non-null, and a valid result guarantees a non-empty first payload
    // for the parse below.
    AdValidation validation = validateConfigSlot(result.ad);
    if (!validation.isValid()) {
      mReportService.reportFailedLoadConfig(XPROMO_CONFIG_AD_SLOT, result,
          System.currentTimeMillis() - (mSelectAdsStartTime.get()),
          AdEvent.FailedLoadAdCause.LoadLineItemFailed, validation.errorMessage);
      return result_json;
    }

    String json = result.ad.getFirstAdContent().getPayload();

    try {
      // A payload that is not a JSON object is reported as a failed line-item load and returns
      // null.
      result_json = new JSONObject(json);
      if (AdLog.isEnabled()) {
        AdLog.v(LOG_TAG, result_json.toString());
      }
      // Elapsed time is measured from the last request: with a start of 1000 ms and a current time
      // of 1450 ms it reports 450.
      mReportService.reportLoadedConfig(result.ad,
          System.currentTimeMillis() - (mSelectAdsStartTime.get()));
    } catch (JSONException e) {
      if (AdLog.isEnabled()) {
        AdLog.e(LOG_TAG, "Failed to process config from server: "
            + result.ad.getFirstAdContent().getPayload(), e);
      }
      mReportService.reportFailedLoadConfig(XPROMO_CONFIG_AD_SLOT, result,
          System.currentTimeMillis() - (mSelectAdsStartTime.get()),
          AdEvent.FailedLoadAdCause.LoadLineItemFailed, e.getMessage());
      return result_json;
    }
    return result_json;
  }

  /**
   * Checks run in a fixed order: no result, unfulfilled, no ad, wrong slot type or content, then
   * unparseable JSON. The first failure is reported with its cause and the elapsed time and
   * returns null; success reports the load and returns the parsed object.
   */
  private JSONObject handleAdConfig(AdSlotResult result) {
    JSONObject result_json = null;
    if (result == null) {
      // couldn't even query ads server
      mReportService.reportFailedLoadConfig(CONFIG_AD_SLOT, result,
          System.currentTimeMillis() - (mSelectAdsStartTime.get()),
          AdEvent.FailedLoadAdCause.NoSelectAdsResult, "no select ads result");
      return result_json;
    }

    if (!TextUtils.isEmpty(result.serverUnfulfilledBitmask)) {
      mReportService.reportFailedLoadConfig(CONFIG_AD_SLOT, result,
          System.currentTimeMillis() - (mSelectAdsStartTime.get()),
          AdEvent.FailedLoadAdCause.Unfulfilled, "config was unfulfilled");
      return result_json;
    }
    if (result.ad == null) {
      mReportService.reportFailedLoadConfig(CONFIG_AD_SLOT, result,
          System.currentTimeMillis() - (mSelectAdsStartTime.get()),
          AdEvent.FailedLoadAdCause.InvalidSelectAdsResult, "select ads result was invalid");
      return result_json;
    }

    AdValidation validation = validateConfigSlot(result.ad);
    if (!validation.isValid()) {
      mReportService.reportFailedLoadConfig(CONFIG_AD_SLOT, result,
          System.currentTimeMillis() - (mSelectAdsStartTime.get()),
          AdEvent.FailedLoadAdCause.LoadLineItemFailed, validation.errorMessage);
      return result_json;
    }

    String json = result.ad.getFirstAdContent().getPayload();

    try {
      result_json = new JSONObject(json);
      if (AdLog.isEnabled()) {
        AdLog.v(LOG_TAG, result_json.toString());
      }
      mReportService.reportLoadedConfig(result.ad,
          System.currentTimeMillis() - (mSelectAdsStartTime.get()));
    } catch (JSONException e) {
      if (AdLog.isEnabled()) {
        AdLog.e(LOG_TAG, "Failed to process config from server: "
            + result.ad.getFirstAdContent().getPayload(), e);
      }
      mReportService.reportFailedLoadConfig(CONFIG_AD_SLOT, result,
          System.currentTimeMillis() - (mSelectAdsStartTime.get()),
          AdEvent.FailedLoadAdCause.LoadLineItemFailed, e.getMessage());
      return result_json;
    }
    return result_json;
  }

  /**
   * The first failing check sets errorMessage and returns at once; when all three pass, the
   * message stays unset.
   */
  private AdValidation validateConfigSlot(LineItem ad) {
    AdValidation result = new AdValidation();
    if (ad.getAdSlotType() != LineItem.AdSlotType.Configuration) {
      result.errorMessage = "wrong ad slot type";
      return result;
    }
    if (ad.getAdCreativeType() != LineItem.AdCreativeType.Configuration) {
      result.errorMessage = "wrong creative type";
      return result;
    }
    // The null check on the content comes before getPayload, so a missing content object is
    // reported as empty rather than throwing.
    if (ad.getFirstAdContent() == null
        || TextUtils.isEmpty(ad.getFirstAdContent().getPayload())) {
      result.errorMessage = "content payload is empty";
      return result;
    }

    return result;
  }

  /**
   * Never returns null: text that does not parse gives an empty object, and every getter then uses
   * its own fallback.
   */
  private JSONObject createJSONObjectFromConfigJson(String rawJson) {
    JSONObject jsonObject = null;
    try {
      jsonObject = new JSONObject(rawJson);
    } catch (JSONException e) {
      if (AdLog.isEnabled()) {
        AdLog.e(LOG_TAG, "Failed to parse config JSON", e);
      }
    }
    return jsonObject != null ? jsonObject : new JSONObject();
  }

  /**
   * Overwrites the target's keys with every stored preference; a null prefs object leaves the
   * target unchanged.
   */
  private void copyPersistentToMemoryConfig(SharedPreferences persistentConfig,
      JSONObject memoryConfig) {

    if (persistentConfig == null) {
      return;
    }

    // Locks the same prefs object as the save runnable, so a read cannot interleave with a
    // clear-and-write.
    synchronized (persistentConfig) {
      Map<String, ?> old = persistentConfig.getAll();
      for (Map.Entry<String, ?> entry : old.entrySet()) {
        String key = entry.getKey();
        Object obj = entry.getValue();
        try {
          // Values come back as the types SharedPreferences stored: strings, ints, longs, booleans
          // or floats, with nested JSON as strings.
          memoryConfig.put(key, obj);
        } catch (JSONException e) {
          // no big deal, just skip this config but log it
          if (AdLog.isEnabled()) {
            AdLog.e(LOG_TAG,
                String.format("Failed to store memory config %s=%s", key, obj));
          }
        }
      }
    }
  }

  /**
   * The write is posted to the handler thread and committed there, replacing the store's contents
   * with the new payload.
   */
  private synchronized void saveConfigPayload(final JSONObject newConfig,
      final SharedPreferences pref) {

    if (pref == null) {
      return;
    }

    // save copy of the config to persistent storage
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        synchronized (pref) {
          SharedPreferences.Editor e = pref.edit();
          // Clears first so the store holds exactly this payload's keys and no leftovers from an
          // older one.
          e.clear();
          Iterator<String> iter = newConfig.keys();
          while (iter.hasNext()) {
            String key = iter.next();
            // A key whose opt result is null is skipped rather than written.
            Object value = newConfig.opt(key);
            if (value == null) {
              continue;
            }
            if (value instanceof String) {
              e.putString(key, (String) value);
            } else if (value instanceof Integer) {
              e.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
              e.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
              e.putBoolean(key, (Boolean) value);
            } else if (value instanceof Float) {
              e.putFloat(key, (Float) value);
            } else if (value instanceof JSONArray) {
              // Arrays and objects are stored as their JSON text, which is why the readers of such
              // keys must handle string values.
              e.putString(key, value.toString());
            } else if (value instanceof JSONObject) {
              e.putString(key, value.toString());
            }
          }
          // commit writes synchronously, but this runs on the handler thread, not the caller's.
          e.commit();
        }
      }
    });
  }

  @Override
  public void pause() {
    // Before start there is no handler, and pause and resume do nothing.
    if (mHandler != null) {
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          mPaused = true;
        }
      });
    }
  }

  @Override
  public void resume() {
    if (mHandler != null) {
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          mPaused = false;
          // Runs a fetch that came due while paused right away, removing any scheduled copy first
          // so only one runs.
          if (mPendingFetch) {
            mPendingFetch = false;
            mHandler.removeCallbacks(mSelectConfigRunnable);
            mHandler.post(mSelectConfigRunnable);
          }
        }
      });
    }
  }

  /**
   * Does one fetch cycle: if paused, it records the missed fetch and neither requests nor
   * reschedules; otherwise both slots share one tracking id, their load events are reported, the
   * start time is stored and the request goes out with this instance as listener.
   */
  private class SelectConfigAdSlotRunnable implements Runnable {

    @Override
    public void run() {
      if (mPaused) {
        mPendingFetch = true;
        return;
      }

      String trackingId = UUID.randomUUID().toString();
      mReportService.reportLoadConfig(CONFIG_AD_SLOT, trackingId);
      mReportService.reportLoadConfig(XPROMO_CONFIG_AD_SLOT, trackingId);
      // Set just before the request so the elapsed times in the handlers cover only this request.
      mSelectAdsStartTime.set(System.currentTimeMillis());
      mRemoteService.selectAds(
          Arrays.asList(CONFIG_AD_SLOT, XPROMO_CONFIG_AD_SLOT),
          trackingId, null, 1, DefaultAdConfiguration.this);
    }
  }

  /**
   * Keys of the memory config; each dotted name is a single flat key. The interstitial, prestitial
   * and rewarded entries are looked up inside the shouldRetryLoad object instead of at the top
   * level.
   */
  enum ConfigKeys {
    CONFIG_VERSION("madConfiguration.version"),
    CONFIG_REFRESH_INTERVAL("madConfiguration.refreshInterval"),
    ZADE_SDK_VERSION("zadeSDKVersion"),
    INC_CREDIT_VALIDATION_INITIAL_DELAY("incentivizedCreditValidationInitialDelay"),
    INC_CREDIT_VALIDATION_RETRY_DELAY_BASE("incentivizedCreditValidationRetryDelayBase"),
    INC_CREDIT_VALIDATION_RETRY_LIMIT("incentivizedCreditValidationRetryLimit"),
    INC_CREDIT_RETRY_INTERVAL("incentivizedCreditRetryInterval"),
    INC_CREDIT_RETRY_LIMIT("incentivizedCreditRetryLimit"),
    EVENT_RETRY_INTERVAL("eventRetryInterval"),
    EVENT_RETRY_LIMIT("eventRetryLimit"),
    EVENT_RECORD_MAX("eventRecordMax"),
    CLIENT_STORAGE_EXPIRATION("clientSideStorageValueExpiration"),
    SELECT_ADS_OUTPUT_FORMAT("selectAdsOutputFormat"),
    SELECT_ADS_MAX_LINE_ITEMS("selectAdsMaxLineItems"),
    BANNER_ROTATION_INTERVAL("defaultBannerRotationInterval"),
    DAP_ROTATION_INTERVAL("defaultDapRotationInterval"),
    INTERSTITIAL_TIMEOUT("defaultInterstitialTimeout"),
    INTERSTITIAL_CLOSE_DELAY("defaultInterstitialCloseDelay"),
    INTERSTITIAL_AD_FREQUENCY("interstitialAdFrequency"),
    BANNER_LOAD_DELAY("defaultBannerLoadDelay"),
    BANNER_TIMEOUT("defaultBannerTimeout"),
    BANNER_EXPIRY("defaultBannerExpiry"),
    REPORT_EVENTS("shouldReportEvents"),
    PRESTITIAL_LOAD_INTERVAL("prestitialLoadInterval"),
    MAX_BANNER_LINE_ITEMS("maxBannerLineItems"),
    MAX_INTERSTITIAL_LINE_ITEMS("maxInterstitialLineItems"),
    MAX_CUSTOMCONTENT_LINE_ITEMS("maxCustomContentLineItems"),
    PROVIDER_TIMEOUT("providerTimeout"),
    PRECACHE_TTL("precacheTTL"),
    REDIRECTOR_HOST("redirectorHost"),
    SHOULD_LOG_MOAT("shouldLogMoat"),
    DEVELOPMENT_MODE_ENABLED("developmentModeEnabled"),
    SHOULD_RETRY_LOAD("shouldRetryLoad"),
    SHOULD_RETRY_INTERSTITIAL_LOAD("interstitial"),
    SHOULD_RETRY_PRESTITIAL_LOAD("prestitial"),
    SHOULD_RETRY_REWARDED_LOAD("rewarded"),
    LOAD_TIMEOUT_SECONDS("loadTimeoutSeconds"),
    LOAD_RETRY_DURATION_SECONDS("loadRetryDurationSeconds"),
    LOAD_RETRY_BACKOFF_EXPONENT("loadRetryBackoffExponent"),
    SELECT_ADS_CACHE_ENABLED("selectAdsCacheEnable"),
    SELECT_ADS_CACHE_TTL("selectAdsCacheTTL"),
    SELECT_ADS_CACHE_BLACKLIST("selectAdsCacheBlacklist"),
    SELECT_ADS_CACHE_RETRY_MAX("selectAdsRetryMax"),
    SELECT_ADS_CACHE_RETRY_DELAY_INITIAL("selectAdsRetryDelayInitial"),
    SELECT_ADS_CACHE_RETRY_DELAY_MULTIPLIER("selectAdsRetryDelayMultiplier"),
    SELECT_ADS_CACHE_CONNECTION_TIMEOUT("selectAdsCacheConnectionTimeout"),
    MEMORY_THRESHOLD("memoryThreshold"),
    MEMORY_THRESHOLD_ENABLED("memoryThresholdEnabled"),
    MEMORY_FEATURE_ENABLED("memoryFeatureEnabled"),
    STANDIN_PAYLOAD("standInPayload"),
    STANDIN_PAYLOAD_TYPE("standInPayloadType");

    private String key;

    ConfigKeys(String key) {
      this.key = key;
    }

    public String getKey() {
      return key;
    }
  }

  /**
   * Uses the same observer instance that stopObservingUserContextChange removes; if no user
   * context exists when this runs, changes are not observed.
   */
  private void observeUserContextChange() {
    if (getUserContext() != null) {
      getUserContext().getOnChangedNotifier().observeForever(userContextObserver);
    }
  }

  private void stopObservingUserContextChange() {
    if (getUserContext() != null) {
      getUserContext().getOnChangedNotifier().removeObserver(userContextObserver);
    }
  }

  /**
   * Returns null when either the shared context or its user context is missing, and callers then
   * skip observing.
   */
  private UserContext getUserContext() {
    if (MeldelixAdsManager.getZadeContext() != null
        && MeldelixAdsManager.getZadeContext().getUserContext() != null) {
      return MeldelixAdsManager.getZadeContext().getUserContext();
    }
    return null;
  }
}
