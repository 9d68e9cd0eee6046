/*
 * Adapts an MRAID creative for internal use: it passes null as the superclass's fifth constructor
 * argument, keeps a Facebook delegate supplied by the caller and hands it out through
 * getFacebookDelegate. It also reports that internal features are supported.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;

/**
 * An MRAID creative adapter that supports internal features and carries a Facebook delegate.
 */
public class MRAIDInternalCreativeAdapter extends com.meldelix.sdk.mobileads.MRAIDCreativeAdapter {
    /**
     * Set once by whichever constructor runs and never reassigned; it holds whatever the caller
     * passed, including null.
     */
    private FacebookDelegate mFacebookDelegate;

    MRAIDInternalCreativeAdapter(LineItem lineItem,
                                 MRAIDWebView.PlacementType placementType,
                                 CreativeAdapterDelegate delegate,
                                 FacebookDelegate facebookDelegate,
                                 AdReportService adReportService, AdConfiguration adConfiguration) {
        // The fifth superclass argument is always null here; the two constructors differ only in
        // whether maxWidth is forwarded.
        super(lineItem, placementType, delegate, adReportService, null, adConfiguration);
        mFacebookDelegate = facebookDelegate;
    }

    MRAIDInternalCreativeAdapter(LineItem lineItem,
                                 MRAIDWebView.PlacementType placementType,
                                 CreativeAdapterDelegate delegate,
                                 FacebookDelegate facebookDelegate,
                                 AdReportService adReportService,
                                 AdConfiguration adConfiguration,
                                 float maxWidth) {
        super(lineItem, placementType, delegate, adReportService, null, adConfiguration, maxWidth);
        mFacebookDelegate = facebookDelegate;
    }

    @Override
    protected FacebookDelegate getFacebookDelegate() {
        return mFacebookDelegate;
    }

    @Override
    protected boolean supportsInternalFeatures() {
        // This is a constant, so every instance reports internal-feature support regardless of
        // line item or placement.
        return true;
    }
}
