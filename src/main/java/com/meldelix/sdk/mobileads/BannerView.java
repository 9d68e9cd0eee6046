package com.meldelix.sdk.mobileads;

import android.content.Context;

/**
 * A banner view that delegates its work to an underlying BannerController.
 */
public class BannerView extends BaseBannerView implements BannerAdDelegateListener
{

    public BannerAd getBannerAd()
    {
        // Both getters return the same controller object, exposed through two different
        // interfaces.
        return mController;
    }

    public BannerAdContainerDelegate getBannerAdContainerDelegate()
    {
        return mController;
    }

    /**
     * The x coordinate for the position where the ad was placed.
     */
    private int x;
    /**
     * The y coordinate for the position where the ad was placed.
     */
    private int y;

    /**
     * Constructs a new BannerView.
     *
     * @param context      The Context.
     */
    public BannerView(Context context)
    {
        super(context);
    }

    void initialize(BannerController controller)
    {
        super.initialize(controller);
    }

    /**
     * Sets the BannerAdDelegate for the banner ad to listen for callbacks in the client application.
     *
     * @param bannerAdDelegate The BannerAdDelegate for callbacks.
     */
    @Override
    public void setDelegate(BannerAdDelegate bannerAdDelegate)
    {
        ((BannerController) mController).setDelegate(bannerAdDelegate);
    }

    /**
     * Sets the maximum ad size on the controller.
     */
    public void setMaxAdSize(int WIDTH, int HEIGHT)
    {
        // Dereferences mController, so this throws if it is called before initialize.
        mController.setMaxAdSize(WIDTH, HEIGHT);
    }

    /**
     * Stores the position where the ad was placed.
     * @param x x position where the ad was placed
     * @param y y position where the ad was placed
     */
    public void setPosition(int x, int y)
    {
        // The position is only recorded for getXPos and getYPos; it does not move or lay out the
        // view.
        this.x = x;
        this.y = y;
    }
    public int getXPos()
    {
        return x;
    }
    public int getYPos()
    {
        return y;
    }
}
