/*
 * Routes impression-level revenue data from the Chartboost Mediation SDK to the adapter registered
 * for each placement. One eagerly built instance registers itself as the SDK observer when the
 * class is initialised. Adapters subscribe by placement id, and each placement holds at most one
 * adapter, the latest one. onImpression wraps the SDK's JSON in a HeliumIlrdInfo for that adapter.
 */
package com.meldelix.sdk.mobileads.heliumintegration;

import com.chartboost.heliumsdk.HeliumIlrdObserver;
import com.chartboost.heliumsdk.HeliumImpressionData;
import com.chartboost.heliumsdk.HeliumSdk;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.concurrent.ConcurrentHashMap;

public class HeliumIlrd implements HeliumIlrdObserver {

  private static final String LOG_TAG = "HeliumIlrd";
  /**
   * ConcurrentHashMap rejects null keys and values, so every placement id and subscriber passed in
   * must be non-null.
   */
  private ConcurrentHashMap<String, BaseHeliumCreativeAdapter> subscriberMap = new ConcurrentHashMap<String, BaseHeliumCreativeAdapter>();

  private HeliumIlrd() {
    HeliumSdk.subscribeIlrd(this);
  }

  private static final HeliumIlrd instance = new HeliumIlrd();

  public static HeliumIlrd getInstance() {
    return instance;
  }

  @Override
  public void onImpression(HeliumImpressionData impressionData) {
    String placementId = impressionData.getPlacementId();
    AdLog.d(LOG_TAG, "onImpression implacementId " + placementId);

    BaseHeliumCreativeAdapter subscriber = subscriberMap.get(placementId);
    if (subscriber != null) {
      // The placement id doubles as the info object's placement name.
      subscriber.setIlrdInfo(new HeliumIlrdInfo(placementId, impressionData.getIlrdInfo()));
    } else {
      // Impressions for placements with no subscriber are logged and dropped.
      AdLog.w(LOG_TAG, "Subscriber " + placementId + " not found");
    }
  }

  public void subscribe(String placementId, BaseHeliumCreativeAdapter subscriber) {
    BaseHeliumCreativeAdapter currentSubscriber = subscriberMap.get(placementId);
    if (currentSubscriber == null) {
      subscriberMap.put(placementId, subscriber);
    } else {
      subscriberMap.replace(placementId, currentSubscriber, subscriber);
    }
    AdLog.d(LOG_TAG, "subscribe: " + placementId);
  }

  public void unsubscribe(String placementId) {
    // Removes whichever adapter is mapped to the placement, not only the caller.
    subscriberMap.remove(placementId);
    AdLog.d(LOG_TAG, "unsubscribe: " + placementId);
  }
}
