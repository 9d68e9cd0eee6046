/*
 * Declares the calls the SDK makes to the ad server: ad selection for a list of slots, event
 * reporting, and reward verification and completion. It also holds the global context parameters
 * and an optional ad engine URL override. The results of selectAds and reportEvents come back
 * through listeners rather than return values.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import java.util.List;

public interface AdRemoteService extends AdService {

    void setAdEngineUrlOverride(String adEngineUrlOverride);
    void setReportService(AdReportService reportService);
    void verifyRewardGrant(Context context, IncentivizedCredit credit, String adSlotName, int attempt);
    void completeActivity(Context context, IncentivizedCredit credit, CompleteActivityListener completeActivityListener);
    void addGlobalContextParameter(String key, AdTargetingValue value);
    void removeGlobalContextParameter(String key);
    void removeAllGlobalContextParameters();
    void selectAds(List<String> slotNames, String requestId, AdTargetingParameters targetingParamOverrides, int maxLineItems, SelectAdsListener listener);
    void reportEvents(List<AdEvent> events, ReportEventsListener listener);
}
