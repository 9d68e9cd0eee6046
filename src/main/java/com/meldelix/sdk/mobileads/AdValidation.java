/*
 * Validation result where a null errorMessage means valid; isValid logs any non-null message as an
 * error on each call.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

public class AdValidation {
  public String errorMessage = null;
  private static final String LOG_TAG = AdValidation.class.getSimpleName();

  public boolean isValid() {
    if(errorMessage != null) {
      AdLog.e(LOG_TAG, errorMessage);
    }

    return errorMessage == null;
  }
}
