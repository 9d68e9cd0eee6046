/*
 * Shows an MRAID ad as an interstitial activity and reports its lifecycle as ad events.
 * launchActivity stores the caller's delegate in a static table under a numeric id, turns the
 * report parameters into JSON strings, and starts the activity with everything in intent extras.
 * onCreate reads the extras, takes the delegate out of the table, builds the layout and starts two
 * timers: a load timeout and a close-button delay. The web view's load callback or the timeout
 * calls loadComplete, which either reveals the ad or closes. A one-shot guard makes the final
 * dismissed-or-failed notification happen once, from close, onStop or onDestroy.
 */
package com.meldelix.sdk.mobileads.mraid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.meldelix.sdk.mobileads.adengine.ReportCall;
import com.meldelix.sdk.mobileads.adengine.ReportResult;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdEventFactory;
import com.meldelix.sdk.mobileads.mraid.util.MRAIDBaseDelegate;
import com.meldelix.sdk.mobileads.mraid.util.URLRedirect;
import com.meldelix.sdk.mobileads.resource.ZAPImage;
import com.meldelix.sdk.mobileads.service.ApiToken;
import com.meldelix.sdk.mobileads.video.ZAPVideoView;
import com.meldelix.sdk.mobileads.video.ZAPVideoViewDelegate;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Activity directly; the non-fullscreen path launches MRAIDActivityTranslucent instead of
 * this class.
 */
public class MRAIDActivity extends Activity
{
   /**
    * Callbacks to whoever launched the ad: onDisplayed after a successful load, then onDismissed
    * or onFailedToDisplay once at the end, onWillOpenExternalURL on each opened redirect, and
    * credit on every reward call.
    */
   public  interface MRAIDActivityDelegate
   {
      public void onDisplayed ();
      public void onFailedToDisplay ();
      public void onWillOpenExternalURL ();
      public void onDismissed ();
      public void credit(String currency, String amount);
   }

   /**
    * Extra keys written by launchActivity and read back in onCreate; the Bundle getters fall back
    * to defaults, so a key changed on only one side fails silently.
    */
   interface MRAIDActivityBundle
   {
      public static final String URL                         = "com.meldelix.sdk.mobileads.mraid.URL";
      public static final String HTML                        = "com.meldelix.sdk.mobileads.mraid.HTML";
      public static final String BaseUrl                     = "com.meldelix.sdk.mobileads.mraid.BaseUrl";
      public static final String LoadTimeoutSeconds          = "com.meldelix.sdk.mobileads.mraid.LoadTimeoutSeconds";
      public static final String CloseDelaySeconds           = "com.meldelix.sdk.mobileads.mraid.CloseDelaySeconds";
      public static final String Fullscreen                  = "com.meldelix.sdk.mobileads.mraid.Fullscreen";
      public static final String SupportsInternal            = "com.meldelix.sdk.mobileads.mraid.SupportsInternal";
      public static final String CloseOnClickThru            = "com.meldelix.sdk.mobileads.mraid.CloseOnClickThru";
      public static final String DelegateId                  = "com.meldelix.sdk.mobileads.mraid.DelegateId";
      public static final String ReportEventParameters       = "com.meldelix.sdk.mobileads.mraid.ReportEventParameters";
      public static final String ReportToken                 = "com.meldelix.sdk.mobileads.mraid.ReportToken";
      public static final String ReportClientId              = "com.meldelix.sdk.mobileads.mraid.ReportClientId";
      public static final String ReportContextParameters     = "com.meldelix.sdk.mobileads.mraid.ReportContextParameters";
      public static final String ReportImpressionEvents      = "com.meldelix.sdk.mobileads.mraid.ReportImpressionEvents";
   }

   /**
    * Token, context, event parameters and client id attached to every report call; the outer class
    * reads these private fields directly.
    */
   public static class MRAIDReportParameters
   {
      private final ApiToken token;
      private final JSONObject contextParameters;
      private final JSONObject eventParameters;
      private final int clientId;

      /**
       * Used on the receiving side to rebuild the parameters from intent strings; a null or
       * unparsable JSON string leaves that field null, and a parse error is only logged, never
       * thrown.
       */
      public MRAIDReportParameters(String tokenJSON, String contextParametersJSON, String eventParametersJSON, int clientId)
      {
         this.token = ApiToken.createTokenFromJSON(tokenJSON);

         JSONObject contextJSON = null;
         if (contextParametersJSON != null) {
            try {
               contextJSON = new JSONObject(contextParametersJSON);
            } catch (JSONException jsonException) {
               Log.e(LOG_TAG, "Unexpected error parsing contextParameters JSON: " + contextParametersJSON);
            }
         }
         this.contextParameters = contextJSON;

         JSONObject eventJSON = null;
         if (eventParametersJSON != null) {
            try {
               eventJSON = new JSONObject(eventParametersJSON);
            } catch (JSONException jsonException) {
               Log.e(LOG_TAG, "Unexpected error parsing eventParameters JSON: " + eventParametersJSON);
            }
         }
         this.eventParameters = eventJSON;

         this.clientId = clientId;
      }

      /**
       * Used by callers of launchActivity; keeps the given references without parsing.
       */
      public MRAIDReportParameters(ApiToken token, JSONObject contextParameters, JSONObject eventParameters, int clientId)
      {
         this.token = token;
         this.contextParameters = contextParameters;
         this.eventParameters = eventParameters;
         this.clientId = clientId;
      }
   }

   /**
    * Seconds; used when the extra is missing or not positive.
    */
   private static final int DEFAULT_LOAD_TIMEOUT = 12;
   /**
    * Zero seconds still posts the close-button runnable, so the button appears right after
    * onCreate's message finishes.
    */
   private static final int DEFAULT_CLOSE_DELAY  = 0;
   /**
    * Alpha of the black dim behind a non-fullscreen ad: 0x66 is 102 of 255, about 40% opaque.
    */
   private static final int DEFAULT_ALPHA        = 0x66;
   /**
    * Margin in pixels around the ad container, applied only when not fullscreen.
    */
   private static final int DEFAULT_MARGIN       = 20;

   /**
    * Delegates cannot travel in an Intent, so each one is parked here under an id and removed by
    * onCreate when claimed; every access locks on the array itself.
    */
   private static final SparseArray<MRAIDActivityDelegate> sDelegates = new SparseArray<MRAIDActivityDelegate>();
   /**
    * Starts at 0, so real ids are never negative; onCreate uses -1 to mean no id was passed.
    */
   private static final AtomicInteger sNextDelegateId = new AtomicInteger();

   private MRAIDActivityDelegate mDelegate = null;
   private RelativeLayout        mContainerLayout;
   private MRAIDWebView          mWebView;
   private MRAIDDelegate.PlayVideoCallback mVideoCallback;

   private FrameLayout mPaddingLayout;
   private View        mCloseButton;
   private View        mProgressBar;
   private View        mCustomView;

   private boolean mCloseOnClickThru    = false;
   private boolean mUseCustomClose      = false;
   /**
    * Set once the close delay has run; gates the back button and tells useCustomClose whether to
    * touch the button now.
    */
   private boolean mCloseDelayComplete  = false;
   /**
    * Becomes true after the first loadComplete call, success or not, so a later timeout or load
    * callback does nothing.
    */
   private boolean mLoadComplete        = false;
   /**
    * Chooses between onFailedToDisplay with a failed event and onDismissed with a dismissed event
    * at finish time.
    */
   private boolean mFailed              = false;

   private boolean mNotifiedDelegateAdFinished = false;

   private boolean mReportImpressionEvents      = false;
   private MRAIDReportParameters mReportParameters = null;
   /**
    * Click and credit events are each reported at most once per activity, however often the ad
    * triggers them.
    */
   private boolean mReportedClick = false;
   private boolean mReportedCredit = false;

   /**
    * Reset in onCreate; the base for the displayed duration and for the failed duration.
    */
   private long mStartTime = System.currentTimeMillis();
   /**
    * Overwritten on a successful load; the dismissed duration is measured from here.
    */
   private long mDisplayTime = System.currentTimeMillis();

   @Override
   protected void onCreate (Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      mStartTime = System.currentTimeMillis();
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

      final Bundle bundle = this.getIntent().getExtras();
      // With no extras there are no report parameters and no delegate yet, so this failure only
      // finishes the activity.
      if (bundle == null)
      {
         loadComplete(false);
         return;
      }

      final String url              = bundle.getString(MRAIDActivityBundle.URL);
      final String html             = bundle.getString(MRAIDActivityBundle.HTML);
      final String baseUrl          = bundle.getString(MRAIDActivityBundle.BaseUrl);
      int loadTimeoutSeconds        = bundle.getInt(MRAIDActivityBundle.LoadTimeoutSeconds, DEFAULT_LOAD_TIMEOUT);
      int closeDelaySeconds         = bundle.getInt(MRAIDActivityBundle.CloseDelaySeconds,  DEFAULT_CLOSE_DELAY);
      final boolean supportsInternal= bundle.getBoolean(MRAIDActivityBundle.SupportsInternal, false);
      final boolean fullscreen      = bundle.getBoolean(MRAIDActivityBundle.Fullscreen, false);
      final String eventParamsJSON  = bundle.getString(MRAIDActivityBundle.ReportEventParameters);
      // Defaults to 0 when the extra is absent.
      final int clientId            = bundle.getInt(MRAIDActivityBundle.ReportClientId);
      final String contextParamsJSON= bundle.getString(MRAIDActivityBundle.ReportContextParameters);
      final String tokenJSON        = bundle.getString(MRAIDActivityBundle.ReportToken);

      final boolean reportImpressionEvents = bundle.getBoolean(MRAIDActivityBundle.ReportImpressionEvents, false);

      // Built before the delegate and content checks, so failures below still produce a failed
      // event at finish.
      mReportParameters = new MRAIDReportParameters(tokenJSON, contextParamsJSON, eventParamsJSON, clientId);
      mReportImpressionEvents = reportImpressionEvents;

      int delegateId = bundle.getInt(MRAIDActivityBundle.DelegateId, -1);
      mCloseOnClickThru = bundle.getBoolean(MRAIDActivityBundle.CloseOnClickThru, false);
      // The id is single-use: the entry is deleted as it is read, so a second onCreate with the
      // same intent finds no delegate and fails at the null check below.
      if (delegateId >= 0)
      {
         synchronized (sDelegates)
         {
            mDelegate = sDelegates.get(delegateId);
            sDelegates.delete(delegateId);
         }
      }

      // Same content rule as launchActivity: both a URL and HTML being empty means there is
      // nothing to load.
      if (TextUtils.isEmpty(url) && TextUtils.isEmpty(html))
      {
         loadComplete(false);
         return;
      }

      if (mDelegate == null)
      {
         loadComplete(false);
         return;
      }

      // The helper returns true, so the window always requests hardware acceleration.
      if (supportHardwareAcclerationAndTransparency())
      {
         this.getWindow().setFlags(
               WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
               WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
      }

      // Outer layer: solid black when fullscreen, otherwise the translucent dim that shows through
      // the margins.
      mPaddingLayout = new FrameLayout(this);
      if (fullscreen)
         mPaddingLayout.setBackgroundColor(Color.BLACK);
      else
         mPaddingLayout.setBackgroundColor(Color.argb(DEFAULT_ALPHA,0,0,0));

      mContainerLayout = new RelativeLayout(this);
      mContainerLayout.setBackgroundColor(Color.TRANSPARENT);

      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.CENTER);
      if (!fullscreen)
         params.setMargins(DEFAULT_MARGIN, DEFAULT_MARGIN, DEFAULT_MARGIN, DEFAULT_MARGIN);
      mPaddingLayout.addView(mContainerLayout, params);

      // The progress bar and the close button go in first; the web view is added only on success,
      // and the close button is brought to the front after each later addition so it stays on top.
      mProgressBar = createProgressBar(mContainerLayout);
      mCloseButton = createCloseButton(mContainerLayout);

      params = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);

      setContentView(mPaddingLayout, params);

      // FLAG_NOT_TOUCH_MODAL lets touches outside this window's bounds pass to windows behind it.
      this.getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

      if (loadTimeoutSeconds <= 0)
         loadTimeoutSeconds = DEFAULT_LOAD_TIMEOUT;

      if (closeDelaySeconds < 0)
         closeDelaySeconds = DEFAULT_CLOSE_DELAY;

      // Web view callbacks go through the inner delegate class into this activity's methods.
      mWebView = new MRAIDWebView(this, new MRAIDActivityMRAIDDelegate(), fullscreen);
      mWebView.setPlacementType(MRAIDWebView.PlacementType.Interstitial);
      mWebView.setMRAIDInternalEnabled(supportsInternal);

      // Loading starts while the web view is still detached; loadComplete(true) attaches it.
      mWebView.loadMRAIDContent(new MRAIDContent(url, baseUrl, html, this));
      if (!fullscreen) {
         mWebView.enableTransparentBackground();
      }
      // Load timeout, e.g. the default 12 s posts after 12000 ms; if the load already finished,
      // the mLoadComplete guard turns this into a no-op.
      mPaddingLayout.postDelayed(new Runnable()
      {
         @Override
         public void run ()
         {
            loadComplete(false);
         }
      }, loadTimeoutSeconds * 1000);

      // When this fires, the close button appears unless the ad asked for a custom close.
      mPaddingLayout.postDelayed(new Runnable() {
         @Override
         public void run() {
            onCloseDelayComplete();
         }
      }, closeDelaySeconds * 1000);
   }

   /**
    * Releases the web view and stops any playing video; the finishing notification is safe to
    * repeat here because notifyDelegateAdFinished runs only once.
    */
   @Override
   protected void onDestroy ()
   {
      super.onDestroy();

      if (mContainerLayout != null) mContainerLayout.removeAllViews();
      if (mWebView != null)
      {
         mWebView.removeAllViews();
         mWebView.destroy();
      }
      if (mCustomView instanceof ZAPVideoView)
      {
         ((ZAPVideoView) mCustomView).stop();
         mCustomView = null;
      }

      if (isFinishing())
      {
         notifyDelegateAdFinished();
      }
   }

   /**
    * Notifying at onStop reaches the delegate sooner than waiting for onDestroy when the activity
    * is finishing.
    */
   @Override
   protected void onStop ()
   {
      super.onStop();

      if (isFinishing())
      {
         notifyDelegateAdFinished();
      }
   }

   @Override
   protected void onResume ()
   {
      super.onResume();
      mWebView.onResume();

      // Video restarts only after load, so a video held hidden during loading does not start
      // playing unseen.
      if (mLoadComplete && mCustomView instanceof ZAPVideoView)
      {
         ((ZAPVideoView) mCustomView).start();
      }
   }

   @Override
   protected void onPause ()
   {
      super.onPause();
      mWebView.onPause();

      if (mCustomView instanceof ZAPVideoView)
      {
         ((ZAPVideoView) mCustomView).pause();
      }
   }

   /**
    * Does not call super, so back does nothing until the close delay has completed, then closes
    * like the close button.
    */
   @Override
   public void onBackPressed ()
   {
      if (mCloseDelayComplete)
      {
         close();
      }
   }

   /**
    * Null when no report parameters exist; passed as the base parameters to every AdEventFactory
    * call.
    */
   JSONObject getEventParameters()
   {
      if (mReportParameters != null) {
         return mReportParameters.eventParameters;
      }
      return null;
   }

   /**
    * The flag is kept even when the button stays hidden, so a later useCustomClose(false) can
    * still show it.
    */
   void onCloseDelayComplete ()
   {
      mCloseDelayComplete = true;
      if (!mUseCustomClose)
      {
         mCloseButton.setVisibility(View.VISIBLE);
         mCloseButton.bringToFront();
      }
   }

   /**
    * Only the first call acts, whether it comes from the web view or the timeout. Success reports
    * an optional impression, then a displayed event whose duration runs from onCreate to now:
    * start 1000 ms and display 3500 ms give 2500.
    */
   void loadComplete (boolean success)
   {
      if (!mLoadComplete && !this.isFinishing())
      {
         if (success)
         {
            mDisplayTime = System.currentTimeMillis();
            if (mReportImpressionEvents) {
               report(AdEventFactory.impression(getEventParameters()));
            }
            final long duration = mDisplayTime - mStartTime;
            report(AdEventFactory.displayedAd(getEventParameters(), duration, 0 ));

            // Swaps the spinner for the full-size web view, then raises the close button above it.
            mContainerLayout.removeView(mProgressBar);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                  RelativeLayout.LayoutParams.MATCH_PARENT,
                  RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            mContainerLayout.addView(mWebView, params);
            mCloseButton.bringToFront();

            // A view shown during loading was set GONE by showView; it becomes visible now.
            if (mCustomView != null)
            {
               mCustomView.setVisibility(View.VISIBLE);
            }

            mDelegate.onDisplayed();
         }
         else
         {
            // Marked failed before closing, so the finish path reports onFailedToDisplay and a
            // failed event.
            mFailed = true;
            close();
         }
      }
      // Set even when the first branch was skipped because the activity is finishing, so no later
      // call can display the ad.
      mLoadComplete = true;
   }

   /**
    * Finishing alone does not notify; onStop or onDestroy do that later, unless the window is
    * already gone.
    */
   void close ()
   {
      if (!this.isFinishing())
      {
         this.finish();
      }

      // If the activity has no window anymore, notify the delegate immediately.
      if (this.getWindow() == null)
      {
         notifyDelegateAdFinished();
      }
   }

   /**
    * Runs once per activity, whichever of close, onStop or onDestroy gets here first. Dismissed
    * time is measured from display and failed time from start: display at 3500 ms and dismiss at
    * 9500 ms report 6000.
    */
   void notifyDelegateAdFinished ()
   {
      if (!mNotifiedDelegateAdFinished)
      {
         if (mDelegate != null)
         {
            if (mFailed) {
               mDelegate.onFailedToDisplay();
            } else {
               mDelegate.onDismissed();
            }
         }

         // The event is reported even when no delegate was claimed, as long as report parameters
         // exist.
         AdEvent event = null;
         if (!mFailed) {
            final long duration = System.currentTimeMillis() - mDisplayTime;
            event = AdEventFactory.dismissedAd(getEventParameters(), duration);
         } else {
            final long duration = System.currentTimeMillis() - mStartTime;
            event = AdEventFactory.failedAd(getEventParameters(), duration, 0, AdEvent.FailedAdCause.DisplayFailed, "MRAIDActivity failed to dispaly ad");
         }
         report(event);
      }
      mNotifiedDelegateAdFinished = true;
   }


   /**
    * Only one custom view at a time; returns false when finishing or when one is already shown.
    * The web view is hidden while the custom view covers it.
    */
   boolean showView (View view)
   {
      if (this.isFinishing())
      {
         return false;
      }

      if (mCustomView != null)
      {
         return false;
      }

      mCustomView = view;
      if (!mLoadComplete)
      {
         // Kept hidden until loadComplete(true) reveals it.
         mCustomView.setVisibility(View.GONE);
      }

      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.CENTER_IN_PARENT);
      mContainerLayout.addView(mCustomView, params);

      mCloseButton.bringToFront();
      mWebView.setVisibility(View.GONE);

      return true;
   }

   /**
    * Ignores views that are not the current custom view, so a late callback from a replaced view
    * is harmless.
    */
   void hideView (View view, boolean finished, String msg)
   {
      if (this.isFinishing())
      {
         return;
      }

      if (view == mCustomView)
      {
         mCustomView = null;
         mContainerLayout.removeView(view);
         mWebView.setVisibility(View.VISIBLE);

         // The video callback is fired once and cleared, so a second hideView for the same view
         // cannot run it again.
         if (mVideoCallback != null)
         {
            mVideoCallback.onComplete(finished, msg);
            mVideoCallback = null;
         }
      }
   }

   /**
    * The click event and delegate call need the redirect to open, but close-on-click-through
    * applies whether or not it opened.
    */
   void openURL (String url)
   {
      if (!this.isFinishing())
      {
         URLRedirect redirect = new URLRedirect(url);
         if (redirect.open(MRAIDActivity.this))
         {
            mDelegate.onWillOpenExternalURL();

            if (!mReportedClick) {
               mReportedClick = true;
               report(AdEventFactory.click(getEventParameters(), url));
            }
         }
         if (mCloseOnClickThru)
         {
            close();
         }
      }
   }

   /**
    * The delegate is told on every call; the completion event is reported only the first time.
    */
   void credit (String currencyId, String amount)
   {
      mDelegate.credit(currencyId, amount);
      if (!mReportedCredit) {
         mReportedCredit = true;
         report(AdEventFactory.activityClientComplete(getEventParameters()));
      }
   }

   /**
    * Merges the stored event parameters with the given ones into a new event of the given type;
    * nothing is sent without report parameters.
    */
   void report (String type, JSONObject parameters)
   {
      if (mReportParameters != null)
      {
         JSONObjectBuilder builder = new JSONObjectBuilder();
         builder.copyFrom(mReportParameters.eventParameters);
         builder.copyFrom(parameters);
         report(new AdEvent(type, builder.getJSONObject()));
      }
   }

   /**
    * Sends asynchronously with the completion on a background thread; a failed send is only logged
    * and never retried here.
    */
   void report(AdEvent event)
   {
      if (mReportParameters != null)
      {
         ReportCall reportCall = new ReportCall(this, event, mReportParameters.clientId);
         reportCall.setToken(mReportParameters.token);
         reportCall.copyContextParameters(mReportParameters.contextParameters);
         reportCall.execute(new CompletionBlock<ReportResult>() {
            @Override
            public boolean runOnBackgroundThread() {
               return true;
            }

            @Override
            public void onComplete(ReportResult result) {
               if (!result.isSuccess()) {
                  Log.e(LOG_TAG, "Error (" + result.getErrorMessage() + ") sending events: " + result.getEvents());
               }
            }
         });
      }
   }

   /**
    * Before the close delay completes only the flag is stored, and onCloseDelayComplete applies it
    * later.
    */
   void useCustomClose (boolean useCustomClose)
   {
      mUseCustomClose = useCustomClose;
      if (mCloseDelayComplete)
      {
         if (mUseCustomClose)
         {
            mCloseButton.setVisibility(View.GONE);
         }
         else
         {
            mCloseButton.setVisibility(View.VISIBLE);
            mCloseButton.bringToFront();
         }
      }
   }

   /**
    * Starts GONE in the top-right corner; onCloseDelayComplete or useCustomClose makes it visible.
    */
   private View createCloseButton (RelativeLayout parent)
   {
      ImageButton button = new ImageButton(this);
      button.setBackgroundDrawable(createCloseButtonDrawable());
      button.setVisibility(View.GONE);

      button.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick (View v)
         {
            close();
         }
      });

      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

      parent.addView(button, params);
      return button;
   }

   /**
    * StateListDrawable uses the first entry that matches, so the wildcard must stay last or it
    * would hide the pressed image.
    */
   private Drawable createCloseButtonDrawable ()
   {
      BitmapDrawable imageOn = ZAPImage.getCloseButtonOnDrawable(this);
      BitmapDrawable imageOff = ZAPImage.getCloseButtonOffDrawable(this);

      StateListDrawable drawable = new StateListDrawable();
      drawable.addState(new int[] { android.R.attr.state_pressed }, imageOn);
      drawable.addState(new int[] { android.R.attr.state_focused }, imageOff);
      drawable.addState(StateSet.WILD_CARD,  imageOff);

      return drawable;
   }

   /**
    * Centered spinner shown while loading; loadComplete(true) removes it.
    */
   private View createProgressBar (RelativeLayout parent)
   {
      ProgressBar progressBar = new ProgressBar(this);
      progressBar.setVisibility(View.VISIBLE);

      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.CENTER_IN_PARENT);

      parent.addView(progressBar, params);
      return progressBar;
   }

   /**
    * Video load failure and completion both end in hideView, with finished false plus a message or
    * true with none.
    */
   private class MRAIDActivityZAPVideoViewDelegate implements ZAPVideoViewDelegate
   {
      @Override public void onRedirectRequested (ZAPVideoView videoView) { }
      @Override public void onVideoDidLoad (ZAPVideoView videoView)                      { }
      @Override public void onVideoFailedToLoad (ZAPVideoView videoView)                 { hideView(videoView, false, "Video failed to load"); }
      @Override public void onVideoDidComplete (ZAPVideoView videoView)                  { hideView(videoView, true, null); }
      @Override public void videoReportStop(long currentPosition, long remaining) {}
      @Override public void videoReportQuartile(int quartile) {}
   }

   /**
    * Routes web view requests to this activity; expand, resize, fullscreen and the request dialog
    * are refused with false, and collapse and expand are only logged.
    */
   private class MRAIDActivityMRAIDDelegate extends MRAIDBaseDelegate
   {
      /**
       * Event type used for consent reports sent through report(type, params).
       */
      private static final String CONSENT_REPORT_TYPE = "gdpr_consent";

      @Override public void onLoaded (MRAIDWebView webView) { loadComplete(true);  }
      @Override public void onFailedToLoad (MRAIDWebView webView) { loadComplete(false); }
      @Override public MRAIDSupportedFeatures getSupportedFeatures (MRAIDWebView webView) { return new MRAIDSupportedFeatures(MRAIDActivity.this, false); }
      @Override public boolean showView (MRAIDWebView webView, View view) { return MRAIDActivity.this.showView(view); }
      @Override public void hideView (MRAIDWebView webView, View view) { MRAIDActivity.this.hideView(view, true, null); }
      @Override public void close (MRAIDWebView webView) { MRAIDActivity.this.close(); }
      @Override public void collapse (MRAIDWebView from) { Log.e("MRAID", "Collapse"); }
      @Override public boolean expand (MRAIDWebView webView) { Log.e("MRAID", "Expand"); return false; }
      @Override public void report (MRAIDWebView webView, String type, JSONObject params) { MRAIDActivity.this.report(type, params); }
      @Override public void openMRAID(MRAIDWebView fromWebView, String url) {}
      @Override public boolean showFullscreenAd (MRAIDWebView fromWebView) { return false; }
      @Override
      public boolean showFacebookRequestDialog(Map<String, String> requestParams, MRAIDDelegate.FacebookRequestDialogCallback requestDialogCallback) { return false; }


      @Override
      public void openURL(MRAIDWebView webView, String url)
      {
         MRAIDActivity.this.openURL(url);
      }

      @Override
      public boolean resize(MRAIDWebView webView, JSONObject props, MRAIDBridge bridge)
      {
          return false;
      }

      /**
       * The callback is stored only when the video view was accepted, so hideView can later report
       * its outcome; returns false if finishing or another custom view is already shown.
       */
      @Override
      public boolean playVideo(MRAIDWebView webView, String url, MRAIDDelegate.PlayVideoCallback completionBlock)
      {
         boolean result = false;
         ZAPVideoView videoView = new ZAPVideoView(MRAIDActivity.this, new MRAIDActivityZAPVideoViewDelegate(), Uri.parse(url));
         if (MRAIDActivity.this.showView(videoView))
         {
            mVideoCallback = completionBlock;
            result = true;
         }
         return result;
      }

      @Override
      public void useCustomClose (MRAIDWebView webView, boolean value)
      {
         MRAIDActivity.this.useCustomClose(value);
      }

      @Override
      public void credit (MRAIDWebView webView, String currencyName, String currencyAmount)
      {
         MRAIDActivity.this.credit(currencyName, currencyAmount);
      }

      @Override
      public void reportAdConsent(JSONObject params) {
         MRAIDActivity.this.report(CONSENT_REPORT_TYPE, params);
      }
   }

   private boolean supportHardwareAcclerationAndTransparency()
   {
      return true;
   }

   private static final String LOG_TAG = "MRAIDActivity";
   /**
    * The atomic counter gives each delegate a unique id without locking; the lock makes the put
    * visible to onCreate's get and delete.
    */
   protected static int addDelegate (MRAIDActivityDelegate delegate)
   {
      final int delegateId = sNextDelegateId.getAndIncrement();

      synchronized (sDelegates)
      {
         sDelegates.put(delegateId, delegate);
      }

      return delegateId;
   }

   /**
    * Returns false without registering anything when content, delegate or report parameters are
    * missing. Otherwise the parameters become JSON strings for the extras and true is returned as
    * soon as the start is requested, before the activity exists.
    */
   public static boolean launchActivity (Activity parent,
         String url, String html, String baseUrl,
         int loadTimeoutSeconds, int closeDelaySeconds,
         boolean closeOnClickThru, boolean supportsMRAIDInternal, boolean fullscreen,
         MRAIDReportParameters reportParams, boolean reportImpressionEvents,
         MRAIDActivityDelegate delegate)
   {
      if (TextUtils.isEmpty(url) && TextUtils.isEmpty(html))
      {
         return false;
      }

      if (delegate == null)
      {
         return false;
      }

      if (reportParams == null) {
         return false;
      }

      int delegateId = addDelegate(delegate);

      JSONObject tokenJSON = null;
      if (reportParams.token != null) {
         // A null token is passed on as a null string extra.
         tokenJSON = reportParams.token.getToken();
      }
      String contextParametersJSON = (reportParams.contextParameters != null) ? reportParams.contextParameters.toString() : null;
      String eventParametersJSON = (reportParams.eventParameters != null) ? reportParams.eventParameters.toString() : null;
      String tokenJSONString = (tokenJSON != null) ? tokenJSON.toString() : null;

      // The fullscreen flag picks the activity class as well as the layout inside it.
      Intent intent = new Intent(parent, fullscreen ? MRAIDActivity.class : MRAIDActivityTranslucent.class);
      intent.putExtra(MRAIDActivityBundle.URL, url);
      intent.putExtra(MRAIDActivityBundle.HTML, html);
      intent.putExtra(MRAIDActivityBundle.BaseUrl, baseUrl);
      intent.putExtra(MRAIDActivityBundle.LoadTimeoutSeconds, loadTimeoutSeconds);
      intent.putExtra(MRAIDActivityBundle.CloseDelaySeconds, closeDelaySeconds);
      intent.putExtra(MRAIDActivityBundle.CloseOnClickThru, closeOnClickThru);
      intent.putExtra(MRAIDActivityBundle.Fullscreen, fullscreen);
      intent.putExtra(MRAIDActivityBundle.SupportsInternal, supportsMRAIDInternal);
      intent.putExtra(MRAIDActivityBundle.ReportEventParameters, eventParametersJSON);
      intent.putExtra(MRAIDActivityBundle.ReportClientId, reportParams.clientId);
      intent.putExtra(MRAIDActivityBundle.ReportContextParameters, contextParametersJSON);
      intent.putExtra(MRAIDActivityBundle.ReportToken, tokenJSONString);
      intent.putExtra(MRAIDActivityBundle.ReportImpressionEvents, reportImpressionEvents);
      intent.putExtra(MRAIDActivityBundle.DelegateId, delegateId);

      parent.startActivity(intent);

      return true;
   }
}
