/*
 * Shows an interstitial ad in a translucent full-screen dialog and reports its lifecycle to a
 * delegate found by the id given to the constructor. The constructor builds the container, adds a
 * hidden close button and a loading spinner, then calls onAdContainerCreated, or closes at once
 * when no delegate is registered. The delegate then drives the screen through the AdContainer
 * methods, such as showAd, the overlay calls and the close-button calls. There are no pause or
 * resume callbacks here, so visibility comes only from window-focus changes. closeAd runs this
 * class's own onDestroy and then dismisses the dialog.
 */
package com.meldelix.sdk.mobileads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;

import java.util.ArrayList;

public class InterstitialTranslucentDialog extends Dialog implements AdContainer {
    private RelativeLayout mContainerLayout;
    private Button mCloseButton;
    private View mProgressBackgroundView;
    private RelativeLayout.LayoutParams mWrapContentCenteredLayoutParams;
    private RelativeLayout.LayoutParams mMatchParentCenteredLayoutParams;
    private InterstitialAdContainerDelegate mAdContainerDelegate;
    private boolean mClosed;
    private boolean mPaused;
    /**
     * mPaused is never set to true in this class, so a focus gain that follows a focus loss always
     * reports visible.
     */
    private boolean mReceivedWindowFocusChangedFalse = false;

    public InterstitialTranslucentDialog(Context context, int delegateId) {
        // The translucent, title-less full-screen theme lets whatever lies behind the dialog show
        // wherever the container is transparent.
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mContainerLayout = new InterstitialContainerLayout(context);

        RelativeLayout.LayoutParams xyGrav = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.setContentView(mContainerLayout, xyGrav);

        mWrapContentCenteredLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mWrapContentCenteredLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        mMatchParentCenteredLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mMatchParentCenteredLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        setupCloseButton();

        showWaitingView(mMatchParentCenteredLayoutParams);

        // The id comes straight from the caller; an unknown id gives null.
        mAdContainerDelegate = InterstitialAdContainerDelegateProvider.getDelegate(delegateId);

        // With no delegate the constructor closes the dialog again: closeAd removes the views and
        // dismisses, and no destroyed callback is sent.
        if (mAdContainerDelegate != null) {
            mAdContainerDelegate.onAdContainerCreated(this);
        } else {
            closeAd();
        }
    }

    @Override
    public void showAd(View creativeView) {
        if (mProgressBackgroundView != null) {
            ViewGroup viewGroup = (ViewGroup) mProgressBackgroundView.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(mProgressBackgroundView);
            }
            mProgressBackgroundView = null;
        }
        resetContainerContent();
        mContainerLayout.addView(creativeView, mMatchParentCenteredLayoutParams);
        mContainerLayout.bringChildToFront(mCloseButton);
        // Only a transparent MRAIDWebView clears the container background, so the screen behind
        // shows through; any other creative keeps the existing background.
        if (creativeView instanceof MRAIDWebView && ((MRAIDWebView) creativeView).isTransparent()) {
            mContainerLayout.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void showAdOverlay(View region) {
        // Added without params, so the view keeps its own layout params, or gets RelativeLayout's
        // wrap-content defaults when it has none.
        mContainerLayout.addView(region);
        region.bringToFront();
    }

    @Override
    public void showAdOverlayCentred(View region) {
        mContainerLayout.addView(region, mWrapContentCenteredLayoutParams);
        region.bringToFront();
    }

    @Override
    public void hideOverlay(View overlay) {
        if (overlay == null) {
            return;
        }
        ViewParent parent = overlay.getParent();
        // Only a direct child of the container is removed.
        if (parent == mContainerLayout) {
            mContainerLayout.removeView(overlay);
        }
    }

    @Override
    public void closeAd() {
        // The first call sets mClosed, so repeat calls return here and onAdContainerDestroyed is
        // sent at most once.
        if (mClosed) {
            return;
        }
        mClosed = true;
        // Dialog has no onDestroy callback, so closeAd runs this class's onDestroy itself. mClosed
        // is already true, so the delegate is told before the dismiss.
        this.onDestroy();
        dismiss();
    }

    @Override
    public void showCloseButton() {
        mCloseButton.setVisibility(View.VISIBLE);
        mCloseButton.bringToFront();
    }

    @Override
    public void hideCloseButton() {
        mCloseButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        if (mAdContainerDelegate != null) {
            mAdContainerDelegate.onUserRequestedClose(this);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            mReceivedWindowFocusChangedFalse = true;
            return;
        }

        // The first focus gain, with no earlier loss, reports nothing; visible is reported only on
        // a gain that follows a loss, and the flag is then cleared.
        if (!mPaused && mReceivedWindowFocusChangedFalse) {
            if (mAdContainerDelegate != null) {
                mAdContainerDelegate.onAdContainerVisible(this);
            }
            mReceivedWindowFocusChangedFalse = false;
        }
    }

    /**
     * Not a framework callback; in this class only closeAd calls it.
     */
    public void onDestroy() {
        if (mContainerLayout != null) {
            mContainerLayout.removeAllViews();
        }
        if (mClosed && mAdContainerDelegate != null) {
            mAdContainerDelegate.onAdContainerDestroyed(this);
        }
    }

    private void setupCloseButton() {
        mCloseButton = new Button(getContext());
        mCloseButton.setText("Close");
        mCloseButton.setBackground(closeButton());
        mCloseButton.setVisibility(View.GONE);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click does not close anything itself; the delegate decides, for example by
                // calling closeAd.
                mAdContainerDelegate.onUserRequestedClose(InterstitialTranslucentDialog.this);
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mContainerLayout.addView(mCloseButton, params);
    }

    private Drawable closeButton() {
        Context context = getContext();
        Drawable normal = context.getResources().getDrawable(AdResource.drawable.btn_close_off.id(context));
        Drawable pressed = context.getResources().getDrawable(AdResource.drawable.btn_close_on.id(context));

        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first entry that matches, so pressed is checked before
        // focused and the wildcard.
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[]{android.R.attr.state_focused}, normal);
        states.addState(StateSet.WILD_CARD, normal);
        return states;
    }

    private void showWaitingView(RelativeLayout.LayoutParams params) {
        // The view's own layout params are replaced by the params passed to addView.
        mProgressBackgroundView = progressLayout();
        mProgressBackgroundView.setVisibility(View.VISIBLE);
        mContainerLayout.addView(mProgressBackgroundView, params);
    }

    private RelativeLayout progressLayout() {
        RelativeLayout rlProgressLayout = new RelativeLayout(getContext());
        rlProgressLayout.setBackgroundColor(Color.BLACK);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rlProgressLayout.setLayoutParams(layoutParams);
        ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams bar = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bar.addRule(RelativeLayout.CENTER_IN_PARENT);
        rlProgressLayout.addView(progressBar, bar);
        return rlProgressLayout;
    }

    private void resetContainerContent() {
        if (mContainerLayout != null && mContainerLayout.getChildCount() != 0) {
            int childCount = mContainerLayout.getChildCount();
            ArrayList<View> childViews = new ArrayList<>();

            // Children are gathered first and removed afterwards, because removing during the
            // index loop would shift later children and skip some. The close button is kept.
            for (int i = 0; i < childCount; i++) {
                View v = mContainerLayout.getChildAt(i);
                if (v != mCloseButton) {
                    childViews.add(v);
                }
            }

            for (View v : childViews) {
                mContainerLayout.removeView(v);
            }
        }
    }
}
