/*
 * Adapts a banner view to AdContainer: only showAd and getContext reach the wrapped view, while
 * close, close-button and overlay calls do nothing.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.view.View;

class BannerViewProxy implements AdContainer {
  private BaseBannerView mBannerView;

  BannerViewProxy(BaseBannerView bannerView) {
    mBannerView = bannerView;
  }

  @Override
  public void showAd(View adView) {
    mBannerView.showAd(adView);
  }

  @Override
  public void closeAd() {
  }

  @Override
  public void showCloseButton() {
  }

  @Override
  public void hideCloseButton() {
  }

  @Override
  public Activity getContext() {
    // Throws ClassCastException unless the banner view's context is an Activity.
    return (Activity) mBannerView.getContext();
  }

  @Override
  public void showAdOverlay(View content) {
    // Do nothing
  }

  @Override
  public void showAdOverlayCentred(View content) {
   // Do nothing
  }

  @Override
  public void hideOverlay(View content) {
   // Do nothing
  }
}
