package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.util.AdLog;

interface AdResource
{
    /**
     * Resources are looked up by name and type at runtime instead of through R.java, so a
     * missing resource does not cause a compile error.
     */

    /**
     * Each resource is represented by an AdResourceId holding its name and definition type.
     */
    class AdResourceId
    {
        /**
         * @param defType - The definition type from the respective resource interface
         * @param name    - The name of the resource
         */
        private AdResourceId(String name, String defType)
        {
            mName = name;
            mDefType = defType;
        }

        /**
         * @param context: A Context object specific to the application (or sdk) scope
         * @return The resolved identifier for the desired resource, or 0 if it cannot be found
         */
        public int id(Context context)
        {
            // Only a found id is cached. A missing resource is looked up and logged again on every
            // call.
            if (mId == 0)
            {
                // The first context that resolves the id fixes it; later calls reuse that value
                // whatever context they pass.
                mId = context.getResources().getIdentifier(mName, mDefType, context.getPackageName());
            }

            // A missing resource is only logged, not treated as an error
            if (mId == 0)
            {
                AdLog.d(LOG_TAG, "Unable to find resource: " + mDefType + "/" + mName);
            }

            return mId;
        }

        private final static String LOG_TAG = "AdResourceId";
        private final String mName;
        private final String mDefType;

        private int mId = 0;
    }

    /**
     * Default texts
     */
    interface string
    {
        /**
         * These are plain string constants, not resources, so they bypass the id() lookup and
         * resource-based localization.
         */
        String interstitial_loading_message = "Loading...";

        String default_click_through_message = "Visit Site";

        String default_w2e_confirm_dismiss_message = "Are you sure you want to exit? You won't get the reward.";

        String default_w2e_confirm_dismiss_stop_button = "Yes";

        String default_w2e_confirm_dismiss_resume_button = "No";
    }

    interface raw
    {
        String RAW = "raw";

        static public final AdResourceId w2e_congrats_default = new AdResourceId("w2e_congrats_default", RAW);

        static public final AdResourceId w2e_congrats = new AdResourceId("w2e_congrats", RAW);

        static public final AdResourceId zmraid = new AdResourceId("zmraid", RAW);

        static public final AdResourceId mraid_ext = new AdResourceId("mraid_ext", RAW);

        static public final AdResourceId mraid_internal = new AdResourceId("mraid_internal", RAW);
    }

    interface layout
    {
        String LAYOUT = "layout";

        static public final AdResourceId power_bar = new AdResourceId("power_bar", LAYOUT);

        static public final AdResourceId timer = new AdResourceId("timer", LAYOUT);

        static public final AdResourceId redirect = new AdResourceId("redirect", LAYOUT);
    }

    interface id
    {
        String ID = "id";

        static public final AdResourceId powerBar = new AdResourceId("powerBar", ID);

        static public final AdResourceId timerAnimationLayout = new AdResourceId("timerAnimationLayout", ID);

        static public final AdResourceId timerAnimationView = new AdResourceId("timerAnimationView", ID);

        static public final AdResourceId timerLabel = new AdResourceId("timerLabel", ID);

        static public final AdResourceId timerLabelLayout = new AdResourceId("timerLabelLayout", ID);

        static public final AdResourceId redirectButton = new AdResourceId("redirectButton", ID);
    }

    interface drawable
    {
        String DRAWABLE = "drawable";

        static public final AdResourceId btn_close_on = new AdResourceId("btn_close_on", DRAWABLE);

        static public final AdResourceId btn_close_off = new AdResourceId("btn_close_off", DRAWABLE);

        static public final AdResourceId timer_circle = new AdResourceId("timer_circle", DRAWABLE);
    }

    interface anim
    {
        String ANIM = "anim";

        static public final AdResourceId timer_rotate = new AdResourceId("timer_rotate", ANIM);

        static public final AdResourceId fade_in = new AdResourceId("fade_in", ANIM);

        static public final AdResourceId fade_out = new AdResourceId("fade_out", ANIM);
    }

    interface color
    {
        /**
         * This is a packed ARGB int with full alpha, a colour value rather than an AdResourceId,
         * so it needs no lookup.
         */
        int navy_blue = 0xFF264681;
    }
}
