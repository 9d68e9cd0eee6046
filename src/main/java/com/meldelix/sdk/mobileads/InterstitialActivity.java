/*
 * Shows a full-screen interstitial ad inside an activity and reports its lifecycle to a delegate
 * found by the id passed in the intent. onCreate builds the container, adds a hidden close button
 * and a loading spinner, applies any orientation rules from the intent, then hands itself to the
 * delegate through onAdContainerCreated. The delegate then drives the screen through the
 * AdContainer methods: showAd swaps the spinner for the creative, and the overlay and close-button
 * methods add or remove views on top. Pause, resume and window-focus changes are turned into
 * hidden and visible callbacks. closeAd finishes the activity, and onDestroy then reports the
 * destruction.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialActivity extends Activity implements AdContainer {
    /**
     * Intent extra whose string value is parsed as JSON in onCreate; the two keys below are looked
     * up inside that JSON, not in the extras.
     */
    public static final String INTENT_EXTRA_ORIENTATION_KEY = "orientationProperties";
    public static final String MRAID_FORCE_ORIENTATION_KEY = "forceOrientation";
    public static final String MRAID_ALLOW_ORIENTATION_CHANGES_KEY = "allowOrientationChange";
    /**
     * Int extra used as the lookup key in InterstitialAdContainerDelegateProvider.getDelegate.
     */
    public static final String INTENT_EXTRA_DELEGATE_ID = "DELEGATE_ID";
    private RelativeLayout mContainerLayout;
    private Button mCloseButton;
    private View mProgressBackgroundView;
    private RelativeLayout.LayoutParams mWrapContentCenteredLayoutParams;
    private RelativeLayout.LayoutParams mMatchParentCenteredLayoutParams;
    private InterstitialAdContainerDelegate mAdContainerDelegate;
    /**
     * Set only by closeAd; onDestroy tells the delegate about destruction only when this is true.
     */
    private boolean mClosed;
    private boolean mPaused;
    /**
     * True from a focus loss until a later focus gain, made while resumed, reports visible; while
     * true, onResume does not report visible itself.
     */
    private boolean mReceivedWindowFocusChangedFalse = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Volume keys adjust the media stream while the ad is on screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mContainerLayout = new InterstitialContainerLayout(this);

        RelativeLayout.LayoutParams xyGrav = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.setContentView(mContainerLayout, xyGrav);

        mWrapContentCenteredLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mWrapContentCenteredLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        mMatchParentCenteredLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mMatchParentCenteredLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // The close button is added first, so it sits at the bottom of the stacking order until
        // something brings it to the front.
        setupCloseButton();

        showWaitingView(mMatchParentCenteredLayoutParams);

        Bundle intentExtras = this.getIntent().getExtras();
        // getDelegate returns null for an id with no registered delegate; that case is handled
        // after the orientation step.
        mAdContainerDelegate = InterstitialAdContainerDelegateProvider.getDelegate(intentExtras.getInt(INTENT_EXTRA_DELEGATE_ID));

        /* We need to set the orientation properties at the time of creation */
        if (intentExtras.containsKey(INTENT_EXTRA_ORIENTATION_KEY)) {
            try {
                JSONObject orientationPropertiesJSON = new JSONObject(intentExtras.getString(INTENT_EXTRA_ORIENTATION_KEY));
                if (orientationPropertiesJSON.has(MRAID_ALLOW_ORIENTATION_CHANGES_KEY)) {
                    Boolean allowOrientationChanges = orientationPropertiesJSON.getBoolean(MRAID_ALLOW_ORIENTATION_CHANGES_KEY);
                    // getString throws JSONException when forceOrientation is absent, so the catch
                    // below skips every orientation request, including the NOSENSOR one. Any value
                    // other than portrait or landscape leaves the orientation unchanged.
                    String forceOrientation = orientationPropertiesJSON.getString(MRAID_FORCE_ORIENTATION_KEY);
                    if (!TextUtils.isEmpty(forceOrientation)) {
                        switch (forceOrientation) {
                            case "portrait":
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                break;
                            case "landscape":
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                break;
                        }
                    }
                    /* Disallowed orientation changes replace any forced orientation with sensor-independent orientation */
                    if (!allowOrientationChanges) {
                        // The last request wins:
                        // {"allowOrientationChange":false,"forceOrientation":"portrait"} first
                        // asks for portrait, and this line then replaces it with NOSENSOR.
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    }
                }
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }

        // With no delegate the activity finishes at once; closeAd still sets mClosed, but
        // onDestroy skips the callback because the delegate is null.
        if (mAdContainerDelegate != null) {
            mAdContainerDelegate.onAdContainerCreated(this);
        } else {
            closeAd();
        }
    }

    @Override
    public void onDestroy() {
        if (mContainerLayout != null) {
            // Detaches the creative and overlays before the delegate is told of the destruction.
            mContainerLayout.removeAllViews();
        }
        // A destroy that closeAd did not start does not notify the delegate.
        if (mClosed && mAdContainerDelegate != null) {
            mAdContainerDelegate.onAdContainerDestroyed(this);
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            mReceivedWindowFocusChangedFalse = true;
            return;
        }

        // Example: focus lost (flag true), pause (hidden reported), resume (no report, flag still
        // true), focus gained while not paused (visible reported once, flag cleared).
        if (!mPaused && mReceivedWindowFocusChangedFalse) {
            if (mAdContainerDelegate != null) {
                mAdContainerDelegate.onAdContainerVisible(this);
            }
            mReceivedWindowFocusChangedFalse = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mPaused = false;

        // When focus was never lost, or has already been regained, resuming reports visible
        // directly.
        if (mReceivedWindowFocusChangedFalse == false) {
            if (mAdContainerDelegate != null) {
                mAdContainerDelegate.onAdContainerVisible(this);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, a focus gain cannot report visible; the next onResume or focus gain does
        // that.
        mPaused = true;

        if (mAdContainerDelegate != null) {
            mAdContainerDelegate.onAdContainerHidden(this);
        }
    }


    private void showWaitingView(RelativeLayout.LayoutParams params) {
        // The layout params that progressLayout sets on the view are replaced by the params passed
        // to addView below.
        mProgressBackgroundView = progressLayout();
        mProgressBackgroundView.setVisibility(View.VISIBLE);
        mContainerLayout.addView(mProgressBackgroundView, params);
    }

    private void setupCloseButton() {
        mCloseButton = new Button(this);
        mCloseButton.setText("Close");
        mCloseButton.setBackground(closeButton());
        mCloseButton.setVisibility(View.GONE);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click does not close anything itself; the delegate decides, for example by
                // calling closeAd.
                mAdContainerDelegate.onUserRequestedClose(InterstitialActivity.this);
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pins the button to the top-right corner of the container.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mContainerLayout.addView(mCloseButton, params);
    }

    private Drawable closeButton() {
        Drawable normal = getResources().getDrawable(AdResource.drawable.btn_close_off.id(this));
        Drawable pressed = getResources().getDrawable(AdResource.drawable.btn_close_on.id(this));

        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first entry that matches, so pressed is checked before
        // focused, and the wildcard entry matches any remaining state.
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[]{android.R.attr.state_focused}, normal);
        states.addState(StateSet.WILD_CARD, normal);
        return states;
    }

    private RelativeLayout progressLayout() {
        RelativeLayout rlProgressLayout = new RelativeLayout(this);
        // The black background covers the container while the creative loads.
        rlProgressLayout.setBackgroundColor(Color.BLACK);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rlProgressLayout.setLayoutParams(layoutParams);
        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams bar = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bar.addRule(RelativeLayout.CENTER_IN_PARENT);
        rlProgressLayout.addView(progressBar, bar);
        return rlProgressLayout;
    }

    @Override
    public void showAd(View creativeView) {
        // The spinner is removed from whatever parent it has, and the field is cleared, so a later
        // showAd skips this step.
        if (mProgressBackgroundView != null) {
            ViewGroup viewGroup = (ViewGroup) mProgressBackgroundView.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(mProgressBackgroundView);
            }
            mProgressBackgroundView = null;
        }
        // Removes any earlier creative and overlays but keeps the close button.
        resetContainerContent();
        mContainerLayout.addView(creativeView, mMatchParentCenteredLayoutParams);
        // The creative was just added on top, so this moves the close button back above it.
        mContainerLayout.bringChildToFront(mCloseButton);
    }

    private void resetContainerContent() {
        if (mContainerLayout != null && mContainerLayout.getChildCount() != 0) {
            int childCount = mContainerLayout.getChildCount();
            ArrayList<View> childViews = new ArrayList<>();

            // Children are gathered first and removed afterwards, because removing during the
            // index loop shifts later children down. With [close, A, B], removing A at index 1
            // would move B to index 1, and the loop would then skip it.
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

    @Override
    public void closeAd() {
        // After the first finish, isFinishing is true, so repeat calls do nothing. mClosed is set
        // before finish so that onDestroy reports the destruction.
        if (!isFinishing()) {
            mClosed = true;
            finish();
        }
    }

    @Override
    public void showCloseButton() {
        // The button starts GONE; bringToFront keeps overlays added earlier from covering it.
        mCloseButton.setVisibility(View.VISIBLE);
        mCloseButton.bringToFront();
    }

    @Override
    public void hideCloseButton() {
        // INVISIBLE rather than GONE; showCloseButton later makes it visible again.
        mCloseButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never finishes the activity by itself; with no delegate it
        // does nothing.
        if (mAdContainerDelegate != null) {
            mAdContainerDelegate.onUserRequestedClose(this);
        }
    }

    @Override
    public void showAdOverlay(View overlay) {
        // Added without params, so the overlay keeps its own layout params, or gets
        // RelativeLayout's wrap-content defaults when it has none.
        mContainerLayout.addView(overlay);
        overlay.bringToFront();
    }

    @Override
    public Activity getContext() {
        return this;
    }

    @Override
    public void showAdOverlayCentred(View region) {
        // Shares one wrap-content, centred params object with every view added this way.
        mContainerLayout.addView(region, mWrapContentCenteredLayoutParams);
        region.bringToFront();
    }

    @Override
    public void hideOverlay(View overlay) {
        if (overlay == null) {
            return;
        }
        ViewParent parent = overlay.getParent();
        // Only a direct child of the container is removed; views with any other parent are left
        // alone.
        if (parent == mContainerLayout) {
            mContainerLayout.removeView(overlay);
        }
    }
}
