/*
 * Builds and drives an ad's progress display, either a countdown label over a rotating animation
 * or a percentage bar. initialize must run first: it inflates the layout for the chosen type into
 * the parent and keeps its views, then update maps playback milliseconds onto the label or bar.
 * Until initialize sets a type, update, pause and stop do nothing.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelix.sdk.mobileads.model.AdContent;

/**
 * Displays a timer or a power bar showing the ad's progress
 */
public class ProgressIndicator {
    private RelativeLayout mParent;
    private AdContent.ProgressType mProgressType;
    private Context mContext;
    private Animation mTimerAnimation;
    private ProgressBar mPowerBar;
    private View mAnimatedView;
    private TextView mTimerLabel;
    private int mDuration;

    public ProgressIndicator() {

    }

    /**
     * The duration is in milliseconds, the same unit as update's playback position. A progress
     * type other than TIMER or POWER_BAR inflates nothing and leaves every view field null.
     */
    public void initialize(RelativeLayout parent, AdContent.ProgressType progressType, int duration) {
        mParent = parent;
        mProgressType = progressType;
        mDuration = duration;
        mContext = mParent.getContext();

        if (mProgressType.equals(AdContent.ProgressType.TIMER)) {
            setupTimer();
        } else if (mProgressType.equals(AdContent.ProgressType.POWER_BAR)) {
            setupPowerBar();
        }
    }

    private void setupPowerBar() {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        // With attachToRoot set to true, inflate returns the parent rather than the inflated root,
        // so the cast holds because the parent is a RelativeLayout, and the lookup searches the
        // whole parent.
        RelativeLayout powerBarLayout = (RelativeLayout)layoutInflater.inflate(AdResource.layout.power_bar.id(mContext), mParent, true);
        mPowerBar = powerBarLayout.findViewById(AdResource.id.powerBar.id(mContext));
    }

    private void setupTimer() {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        RelativeLayout timerLayout = (RelativeLayout)layoutInflater.inflate(AdResource.layout.timer.id(mContext), mParent, true);
        mTimerLabel = timerLayout.findViewById(AdResource.id.timerLabel.id(mContext));

        // Integer division truncates, so 4500 ms shows 4, and any duration under 1000 ms leaves
        // the label unset here.
        int timerDurSeconds = mDuration / 1000;

        if (timerDurSeconds > 0) {
            setTimerLabel(timerDurSeconds);
        }

        Drawable timerDrawable = mContext.getResources().getDrawable(AdResource.drawable.timer_circle.id(mContext));
        mAnimatedView = timerLayout.findViewById(AdResource.id.timerAnimationView.id(mContext));

        setBackgroundUniversal(mAnimatedView, timerDrawable);

        // Start the timer animation.
        mTimerAnimation = AnimationUtils.loadAnimation(mContext, AdResource.anim.timer_rotate.id(mContext));
        mAnimatedView.startAnimation(mTimerAnimation);
    }

    public void update(float playbackMs) {
        if (mProgressType == null) {
            return;
        } else if (mProgressType.equals(AdContent.ProgressType.TIMER)) {
            // The remaining time is truncated to whole seconds, so with a 10000 ms duration and
            // 3500.7 ms played, 6499 ms remain and the label shows 06.
            int timerDurationMs = mDuration - (int)playbackMs;
            int timerDurationSeconds = timerDurationMs / 1000;

            setTimerLabel(timerDurationSeconds);
        } else if (mProgressType.equals(AdContent.ProgressType.POWER_BAR)) {
            // The division is done in floats before truncation, so 2500 ms of a 10000 ms ad sets
            // the bar to 25.
            float durCompletion = playbackMs / mDuration * 100;
            int progress = (int)durCompletion;
            mPowerBar.setProgress(progress);
        }
    }

    public void pause() {
        if (mProgressType == null) {
            return;
        }
        // Only the timer has an animation to reset, so the power bar keeps its current progress.
        if (mProgressType.equals(AdContent.ProgressType.TIMER)) {
            mTimerAnimation.reset();
        }
    }

    public void stop() {
        if (mProgressType == null) {
            return;
        }
        if (mProgressType.equals(AdContent.ProgressType.TIMER)) {
            mTimerAnimation.reset();
        }
    }

    // Helper functions
    private void setBackgroundUniversal(View v, Drawable d) {
        v.setBackground(d);
    }

    private void setTimerLabel(int timerDurationSeconds) {
        // The label is zero-padded to at least two digits, so 5 shows as 05.
        mTimerLabel.setText(String.format("%02d", timerDurationSeconds));
    }
}
