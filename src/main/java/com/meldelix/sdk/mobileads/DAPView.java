package com.meldelix.sdk.mobileads;

import android.content.Context;

/**
 * <p>A view to show Dynamic Ads Platform (DAP) ads.</p>
 *
 * <p>Call the showDAPIcon method with a surface name to show the DAP icon if already preloaded.</p>
 *
 * <pre class="prettyprint">
 * // The example below shows the DAP icon
 * adView.showDAPIcon("surfaceName");
 *</pre>
 *
 */
public class DAPView extends BaseBannerView implements DAPDelegateListener {

    DAPView(Context context) {
        super(context);
    }

    void initialize(DAPController controller) {
        super.initialize(controller);
    }

    /**
     * Invoke this method when you need to set your delegate implementation.
     *
     * @param delegate the instance of your delegate implementation,
     *                 which should implement the {@link com.meldelix.sdk.mobileads.DAPDelegate} interface methods.
     *                 Pass null to remove the delegate.
     */
    @Override
    public void setDelegate(DAPDelegate delegate) {
        // Passing null clears the delegate. Controller callbacks then do nothing, and the expanded
        // volume falls back to 1.
        getDAPController().setDelegate(delegate);
    }

    /**
     * Invoke this method to preload an ad without showing it.
     * This can be beneficial because it causes the ad to load in the background,
     * so the end user doesn't see a delay when the ad is displayed
     * after the user selects it.
     */
    public void precache() {
        // Starts a rotation only when the controller is not already precaching.
        getDAPController().precache();
    }

    /**
     * Invoke this method to show an already preloaded DAP icon.
     *
     * @param surfaceName name for the place where the dap is surfaced
     */
    public void showDAPIcon(String surfaceName) {
        // The surface name must be stored before onViewShown, because presenting, showing the full
        // screen ad and reporting the surfaced impression all read it.
        getDAPController().setSurfaceName(surfaceName);
        onViewShown();
    }

    /**
     * Returns the view's configured controller or null if it's not attached.
     */
    DAPController getDAPController() {
        // The other methods here call through this without a null check, so initialize must have
        // run first.
        return (DAPController) mController;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // While a full screen ad is held, window visibility changes never reach the base view. The
        // icon then appears only through showDAPIcon.
        if (getDAPController().getBaseFullScreenAd() == null) {
            // When a regular DAP along with a full screen DAP ad is available, presentAd is notified the first show.
            // Any subsequent show would hide/show DAP icon from the view it was attached. Since the full screen ads
            // which are shown from DAPIcon would be attached to a new view and is displayed from that new view.
            super.onWindowVisibilityChanged(visibility);
        }
    }
}
