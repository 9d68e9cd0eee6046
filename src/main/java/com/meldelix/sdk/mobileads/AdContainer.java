package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.view.View;

/** A place on screen (activity, dialog, banner) that shows the view of an ad. */
public interface AdContainer {

    void showAd(View creativeView);

    void showAdOverlay(View overlay);

    void showAdOverlayCentred(View region);

    void hideOverlay(View overlay);

    void closeAd();

    void showCloseButton();

    void hideCloseButton();

    Context getContext();
}
