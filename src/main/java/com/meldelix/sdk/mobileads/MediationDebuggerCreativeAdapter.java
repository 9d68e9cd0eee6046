/*
 * Treats opening the mediator's debugger as a direct ad. Loading succeeds at once. Showing reports
 * either displayed and then closed, or a display failure, depending on whether MeldelixAdsManager
 * could open the debugger.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.model.LineItem;

/**
 * A direct creative that opens the mediator's mediation debugger instead of showing an ad.
 */
class MediationDebuggerCreativeAdapter extends BaseCreativeAdapter {

    MediationDebuggerCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate, AdReportService reportService) {
        super(ad, delegate, reportService);
    }

    @Override
    public AdValidation validateAd() {
        // the debugger has no content to validate
        return new AdValidation();
    }

    @Override
    public boolean isDirect() {
        return true;
    }

    @Override
    public void loadAd(Context context) {
        if (mDelegate != null) {
            mDelegate.onLoadedAd(this);
        }
    }

    @Override
    public void showDirectAd(String surfaceName) {
        if (mDelegate == null) {
            return;
        }
        // No dismissal callback is wired here, so displayed and closed are sent back to back,
        // which keeps the delegate's show and close sequence complete.
        if (MeldelixAdsManager.showMediationDebugger()) {
            mDelegate.onDisplayedDirectAd(this);
            mDelegate.onDirectAdClosed(this);
        } else {
            mDelegate.onFailedToDisplayDirectAd(this);
        }
    }

    @Override
    public void showAd(AdContainer container) {
    }

    @Override
    public void onAdVisible() {
    }

    @Override
    public void onAdHidden() {
    }

    @Override
    public void doExplicitClick() {
    }
}
