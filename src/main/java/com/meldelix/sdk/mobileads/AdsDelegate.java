/*
 * Callback contract for session start results, incentivized credits, mediator SDK initialization,
 * auth session fetch outcomes and impression tracking; start failures arrive as an error code plus
 * message, and auth fetch failures as a message alone.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

public interface AdsDelegate {
  public void sessionStartFailure(String errorCode, String errorMsg);
  public void sessionStartSuccessful(String adNetworkName, String message);
  public void processCredit(IncentivizedCredit credit);
  public void mediatorSdkInitializationFinished(String adNetworkName, String sdkVersion);
  public void authSessionFetchSuccessful(String encryptedPayload);
  public void authSessionFetchFailure(String errorMessage);
  public void didTrackImpression(MeldelixImpressionData impressionData);
  public void didTrackImpressionData(MeldelixImpressionData impressionData);
}
