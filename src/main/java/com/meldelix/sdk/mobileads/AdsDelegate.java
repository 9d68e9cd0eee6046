package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

public interface AdsDelegate {
  public void sessionStartFailure(String errorCode, String errorMsg);
  public void sessionStartSuccessful(String blockUrl, String sessionId);
  public void processCredit(IncentivizedCredit credit);
}
