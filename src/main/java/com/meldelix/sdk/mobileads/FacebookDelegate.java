package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.mraid.MRAIDDelegate;

import java.util.Map;

/**
 * The delegate interface that must be implemented in order to perform a Facebook request.
 */
public interface FacebookDelegate {
    /**
     * Called when a Facebook Request Dialog needs to be shown.
     *
     * @param context Context to use when showing the dialog.
     * @param mmData The data that was provided to the Facebook Request Dialog.
     * @param callback The callback to notify about the outcome of the dialog.
     */
    void showRequestDialog(final Context context,
                           final Map<String, String> mmData,
                           final MRAIDDelegate.FacebookRequestDialogCallback callback);
}
