package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;

/**
 * Interface that defines the core ad service operations.
 *
 */
public interface AdService {
  /**
   * Codes 1 to 5, one per operation below; interface fields are implicitly public, static and
   * final.
   */
  final int START = 1;
  final int SET_DELEGATE = 2;
  final int PAUSE = 3;
  final int RESUME = 4;
  final int DESTROY = 5;

  /**
   * Start the ad service.
   *
   * @param delegate
   */
  public void start(Context context, AdsDelegate delegate, ClientConfigOptions configOptions);

  /**
   * Set the server side ads delegate
   * @param delegate
   */
  public void setAdsDelegate(AdsDelegate delegate);

  /**
   * Signals the ad service to pause.
   *
   */
  public void pause();

  /**
   * Signals the ad service to resume.
   *
   */
  public void resume();

  /**
   * Signals the ad service to destroy itself.
   *
   */
  public void destroy();
}
