package com.meldelix.sdk.mobileads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * Hosts one ad view at a time and forwards most calls to mController. initialize must run before
 * any of them, because they dereference it without a check.
 */
public class BaseBannerView extends RelativeLayout implements BannerAd
{
    /**
    * A log tag.
    */
    private final static String LOG_TAG = BaseBannerView.class.getSimpleName();

    /**
     * Reference to the banner controller in case the ads include interaction.
     */
    protected BaseBannerController mController;

    ScreenReceiver mScreenReceiver;

    /**
     * The container for the ad
     */
    private View mContentView;

    private AdContainer mProxy;

    private boolean mWebInteractionDisabled;


    /**
     * Initializes the view and its container proxy.
     *
     * @param context The Context.
     */
    BaseBannerView(Context context)
    {
        super(context);

        // Created once per view, so every visibility notification hands the controller the same
        // container object.
        mProxy = new BannerViewProxy(this);
    }

    /**
     * Initializes the view and registers the screen receiver.
     *
     * @param controller The controller for getting the ads.
     */
    void initialize(BaseBannerController controller)
    {
        mController = controller;
        this.registerScreenReceiver();
    }

    AdContainer getAdContainer()
    {
        return mProxy;
    }

    public int getMaxHeight()
    {
        // Returns -1 until a controller has been set.
        return mController != null ? mController.getMaxAdHeight() : -1;
    }

    public int getMaxWidth()
    {
        return mController != null ? mController.getMaxAdWidth() : -1;
    }

    /**
     * Sets the view and brings it to the front of the view.
     *
     * @param contentView The View for the Banner Ad.
     */
    void showAd(View contentView)
    {
        // Removes the prior ad view first, so the layout never holds more than one ad child.
        this.destroyPreviousViewIfExists();

        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // The ad fills the layout in both directions and is centered horizontally within it.
        rllp.addRule(CENTER_HORIZONTAL);

        mContentView = contentView;
        this.addView(mContentView, rllp);

        //make sure to bring this to the front
        mContentView.setVisibility(View.VISIBLE);
        // Raises the ad above any other children of this layout.
        mContentView.bringToFront();
    }

    private void destroyPreviousViewIfExists()
    {
        if (mContentView != null)
        {
            removeView(mContentView);
            mContentView = null;
        }
    }

    /**
     * BannerAdView.destroy releases any resources held by underlying CreativeAdapters.
     */
    @Override
    public void destroy()
    {
        if (mScreenReceiver != null)
        {
            // The receiver is unregistered once and then nulled, so a second destroy skips this
            // step. mController.destroy still runs on every call.
            this.getContext().unregisterReceiver(mScreenReceiver);
            mScreenReceiver = null;
        }

        mController.destroy();
    }

    /**
     * Add a targeting parameter to be used during the ad selection process.
     *
     * @param name  The name of the parameter.
     * @param value The value of the parameter.
     */
    @Override
    public void addTargetingParameter(String name, AdTargetingValue value)
    {
        mController.addTargetingParameter(name, value);
    }

    /**
     * Remove a targeting parameter from the next ad selection request.
     *
     * @param name The name of the parameter.
     */
    @Override
    public void removeTargetingParameter(String name)
    {
        mController.removeTargetingParameter(name);
    }

    /**
     * Remove all targeting parameters from the next ad selection request.
     */
    @Override
    public void removeAllTargetingParameters()
    {
        mController.removeAllTargetingParameters();
    }

    /**
     * Called to signal the ad is no longer visible (by state or by device rotation)
     */
    @Override
    public void onViewHidden()
    {
        mController.onViewHidden();
        // Controller state is updated before the container is reported hidden.
        mController.onAdContainerHidden(mProxy);
    }

    /**
     * Called to signal the ad is now visible
     */
    @Override
    public void onViewShown()
    {
        mController.onViewShown();
        mController.onAdContainerVisible(mProxy);
    }

    @Override
    public void disableWebViewInteraction()
    {
        mWebInteractionDisabled = true;
        // Every touch except ACTION_UP is consumed. ACTION_UP triggers an explicit click and
        // returns false. Together with onInterceptTouchEvent, children receive no touches after
        // this call, and this class offers no way to turn it back on.
        this.setOnTouchListener(new OnTouchListener()
        {

            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    mController.doExplicitClick();
                    return false;
                } else
                {
                    return true;
                }
            }
        });
    }

    @Override
    public String getAdCreativeType()
    {
        return mController.getAdCreativeType();
    }

    @Override
    public LoadedAdDetails getLoadedAdDetails()
    {
        return mController.getLoadedAdDetails();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Once web interaction is disabled, every touch is intercepted before it reaches the ad's
        // child views.
        if (mWebInteractionDisabled)
        {
            return true;
        }

        return false;
    }

    @Override
    public void setFacebookDelegate(FacebookDelegate delegate)
    {
        mController.setFacebookDelegate(delegate);
    }

    protected class ScreenReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Some devices send ACTION_SCREEN_OFF during a device rotation and ACTION_USER_PRESENT once
            // the device is visible again; the ad is hidden and shown again accordingly.

            if (Intent.ACTION_SCREEN_OFF.equals(action) &&
                    isShown())
            {
                if(AdLog.isEnabled()){
                    AdLog.d(LOG_TAG, "Rotation. Screen lock occurred");
                }

                // Only acts when the view is actually shown, so a hidden banner does not report a
                // second hide.
                onViewHidden();
            }
            else if (Intent.ACTION_USER_PRESENT.equals(action) &&
                    isShown())
            {
                if (AdLog.isEnabled())
                {
                    AdLog.d(LOG_TAG, "Rotation. User is now present");
                }
                // Unlike onViewShown, this reports only container visibility; the controller's
                // onViewShown is not called.
                mController.onAdContainerVisible(mProxy);
            }
        }
    }


    @Override
    protected void onWindowVisibilityChanged (int visibility)
    {
        super.onWindowVisibilityChanged(visibility);

        // Any value other than VISIBLE, i.e. INVISIBLE or GONE, is treated as hidden. VISIBLE
        // reports container visibility only.
        if ( visibility == VISIBLE )
        {
            mController.onAdContainerVisible(mProxy);
        }
        else
        {
            onViewHidden();
        }
    }

    // Listens for the screen-off and user-present broadcasts so that the ad can be hidden
    // and shown again on devices that send them around a rotation.
    private void registerScreenReceiver()
    {
        // Registered against the view's context on initialize; destroy is the only place that
        // unregisters it.
        mScreenReceiver = new ScreenReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                filter.addAction(Intent.ACTION_USER_PRESENT);
                getContext().registerReceiver(mScreenReceiver, filter);
    }

}
