package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

/** The full screen layout that holds an interstitial's creative, close button and overlays. */
class InterstitialContainerLayout extends RelativeLayout {

    InterstitialContainerLayout(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }
}
