/*
 * Presents the consent prompt as a direct creative. loadAd keeps the context and reports the ad
 * loaded at once. showDirectAd opens a dialog and reports it displayed, and the player's choice is
 * stored before the delegate hears that the ad closed. The container-based methods do nothing,
 * because nothing is drawn into an ad container.
 */
package com.meldelix.sdk.mobileads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.meldelix.sdk.mobileads.model.LineItem;

/**
 * A direct creative that asks the player for the ads consent (GDPR) and stores the answer in PrivacyConsent.
 */
class ConsentManagementCreativeAdapter extends BaseCreativeAdapter {
    /**
     * The answer is stored as a version number: 0 when the player refuses, 1 when the player
     * allows.
     */
    private static final long CONSENT_NO = 0L;
    private static final long CONSENT_YES = 1L;

    /**
     * Set by loadAd and used to build the dialog, so showDirectAd must come after loadAd.
     */
    private Context mContext;

    ConsentManagementCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate, AdReportService reportService) {
        super(ad, delegate, reportService);
    }

    @Override
    public AdValidation validateAd() {
        // the consent prompt has no content to validate
        return new AdValidation();
    }

    @Override
    public boolean isDirect() {
        return true;
    }

    @Override
    public void loadAd(Context context) {
        mContext = context;
        if (mDelegate != null) {
            mDelegate.onLoadedAd(this);
        }
    }

    @Override
    public void showDirectAd(String surfaceName) {
        if (mDelegate == null) {
            return;
        }
        // setCancelable(false) stops the back key and outside taps from dismissing the dialog, so
        // the flow ends only through a button and onConsent.
        new AlertDialog.Builder(mContext)
                .setMessage("Allow personalised ads?")
                .setCancelable(false)
                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onConsent(CONSENT_YES);
                    }
                })
                .setNegativeButton("Don't allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onConsent(CONSENT_NO);
                    }
                })
                .show();
        // Reported right after show() returns, before the player answers; the close is reported
        // later, from onConsent.
        mDelegate.onDisplayedDirectAd(this);
    }

    private void onConsent(long version) {
        // The consent is stored before the delegate is told, so its close handler already sees the
        // new value.
        PrivacyConsent.getInstance().updateVersion(version);
        if (mDelegate != null) {
            mDelegate.onDirectAdClosed(this);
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
