/*
 * Extends a video view with a progress indicator and an optional click-through redirect button. On
 * load it sets up the indicator with the video duration. If click-through is on, it also adds a
 * hidden button layout, and each tap on the video fades that layout in for three seconds.
 * Progress, completion, pause and stop events reach the indicator alongside the superclass
 * handling. Pressing the button asks the delegate for a redirect.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.video.ZAPVideoView;
import com.meldelix.sdk.mobileads.video.ZAPVideoViewDelegate;

public class AdsVideoView extends ZAPVideoView {

    private static final String LOG_TAG = AdsVideoView.class.getSimpleName();

    /**
     * Each tap posts its own hide after this delay. A second tap within 3000 ms therefore does not
     * extend the first timer, and the button still hides 3000 ms after the first tap.
     */
    private final long CLICK_THROUGH_LENGTH = 3000; // milliseconds

    private final boolean mClickThroughEnabled;
    private final String mClickThroughMessage;
    private final AdContent.ProgressType mProgressType;
    private final ProgressIndicator mProgressIndicator = new ProgressIndicator();

    private RelativeLayout mButtonLayout;
    private Button mRedirectButton;

    public AdsVideoView(Context context,
                        ZAPVideoViewDelegate delegate,
                        Uri videoPath,
                        AdContent.ProgressType progressType,
                        boolean clickThroughEnabled,
                        String clickThroughMessage) {
        super(context, delegate, videoPath);

        mProgressType = progressType;
        mClickThroughEnabled = clickThroughEnabled;
        mClickThroughMessage = clickThroughMessage;
    }

    /**
     * Called only from onVideoLoad when click-through is enabled. The layout is inflated without
     * attaching, added once with addView, and starts invisible and unclickable until the video is
     * tapped.
     */
    private void initializeButtonLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        mButtonLayout = (RelativeLayout) inflater.inflate(AdResource.layout.redirect.id(getContext()), this, false);
        mRedirectButton = (Button) mButtonLayout.findViewById(AdResource.id.redirectButton.id(getContext()));

        mRedirectButton.setText(mClickThroughMessage);
        mRedirectButton.setTextColor(AdResource.color.navy_blue);

        mButtonLayout.setVisibility(View.INVISIBLE);
        mButtonLayout.setClickable(false);

        addView(mButtonLayout);

        // deep link if click through is true
        mRedirectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no delegate, pressing the button does nothing.
                if (mDelegate != null) {
                    mDelegate.onRedirectRequested(AdsVideoView.this);
                }
            }
        });
    }

    @Override
    protected void onVideoLoad() {
        // Runs before super.onVideoLoad, so the indicator already has the video duration when the
        // base class handles the load.
        mProgressIndicator.initialize(this, mProgressType, mVideoView.getDuration());

        if (mClickThroughEnabled) {
            initializeButtonLayout();

            // detect click anywhere in the video view except the video controls
            mVideoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AdLog.isEnabled()) {
                        AdLog.i(LOG_TAG, "Mraid Video clicked.");
                    }
                    Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), AdResource.anim.fade_in.id(getContext()));
                    mButtonLayout.setVisibility(VISIBLE);
                    mButtonLayout.startAnimation(fadeInAnimation);
                    mButtonLayout.setClickable(true);

                    // hide the redirect button after X seconds
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AdLog.isEnabled()) {
                                AdLog.i(LOG_TAG, "Hiding redirect button");
                            }
                            Animation fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), AdResource.anim.fade_out.id(getContext()));
                            mButtonLayout.startAnimation(fadeOutAnimation);
                            mButtonLayout.setVisibility(INVISIBLE);
                            mButtonLayout.setClickable(false);
                        }
                    }, CLICK_THROUGH_LENGTH);
                }
            });
        }

        super.onVideoLoad();
    }

    @Override
    protected void onVideoProgress(Runnable progressUpdate, int progress) {
        // The indicator gets progress only while playback is not paused, but the superclass still
        // receives every tick.
        if (!mVideoView.isPaused()) {
            mProgressIndicator.update(progress);
        }
        super.onVideoProgress(progressUpdate, progress);
    }

    @Override
    protected void onVideoCompleted() {
        super.onVideoCompleted();
        mProgressIndicator.stop();
    }

    @Override
    public void pause() {
        super.pause();
        mProgressIndicator.pause();
    }

    @Override
    public void stop() {
        super.stop();
        mProgressIndicator.stop();
    }
}
