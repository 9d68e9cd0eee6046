package com.meldelix.sdk.mobileads;

import android.content.Context;

/**
 * Adds ad loading on top of the AdService lifecycle operations.
 */
public interface AdStandInLoadService extends AdService {

  /**
   * Queue up an ad.
   *
   * @param activity the context used to load the ad
   */
  public void loadAd(Context activity);

}
