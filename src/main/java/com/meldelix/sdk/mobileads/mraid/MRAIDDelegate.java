package com.meldelix.sdk.mobileads.mraid;

import android.view.View;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The delegate for MRAID operations that are either not addressed by the MRAID specification or addressed in a way that is insufficient. The
 * implementations of these methods will be specific to the individual MRAID apps in which the ad SDK functionality is integrated.
 */

public interface MRAIDDelegate {
  /**
   * Sent when the ad was loaded and ready.
   * 
   * @param adView
   *          The ad view.
   */
  public void onLoaded(MRAIDWebView adView);
  
  /**
   * Sent when the ad failed to load and cannot be used.
   * 
   * @param adView
   *          The ad view.
   */
  public void onFailedToLoad(MRAIDWebView adView);

  /**
   * Handed to playVideo so the delegate can report when playback ends. As a nested interface type
   * it is implicitly static and can be implemented on its own.
   */
  public interface PlayVideoCallback {
    /**
     * Called to report playback completion for the video passed to playVideo. The didFinish flag
     * and the message are the only information the caller receives about how playback ended.
     */
    public void onComplete(boolean didFinish, String message);
  }

  /**
   * No modifier is needed here: member types of an interface are implicitly public and static, so
   * this callback is as visible as PlayVideoCallback, and implementations need no enclosing
   * MRAIDDelegate instance.
   */
  interface FacebookRequestDialogCallback {
    /**
     * Reports completion of a request started through showFacebookRequestDialog. The request id,
     * the recipient ids and the error message arrive together in one call, so an implementation
     * should check each of them rather than assume that only one kind of outcome is delivered.
     */
    public void onComplete(String requestId, List<String> recipientIds, String errorMessage);
  }

  /**
   * Plays a video at the given video URL.
   * 
   * @param view
   *          The web view sending the message.
   * @param videoUrl
   *          The video url to play.
   * @param playVideoCallback
   *          A callback object to report playback completion.
   * @return Whether the operation was handled by the delegate.
   */
  public boolean playVideo(MRAIDWebView view, String videoUrl, PlayVideoCallback playVideoCallback);

  /**
   * Instructs the delegate to show a Facebook request dialog.
   * 
   * @param dialogParams
   *          The Facebook SDK share or request dialog params
   * @param facebookRequestDialogCallback
   *          A callback object to report completion of the Facebook request operation.
   * @return Whether this operation was handled by the delegate.
   */
  boolean showFacebookRequestDialog(Map<String, String> dialogParams, FacebookRequestDialogCallback facebookRequestDialogCallback);

  /**
   * Instructs the delegate to show a toast. The toast message should appear in a manner that does not interfere with the MRAID player
   * functionality and can be consistently removed in the same way. That is, toast messages should not be allowed to appear and remain
   * screen-wide in a manner that prevents the regular view MRAID ad view from being visible.
   * 
   * @param adView
   *          The web view sending the message.
   * @param message
   *          The message to display in the toast.
   * @param duration
   *          The duration for which to display the toast.
   */
  public void toast(MRAIDWebView adView, String message, int duration);

  /**
   * Instructs the delegate to show the given view on the screen of the integrated app.
   * 
   * @param adView
   *          The web view sending the message.
   * @param view
   *          The view to show.
   * @return Whether the operation was handled by the delegate.
   */
  public boolean showView(MRAIDWebView adView, View view);

  /**
   * Instructs the delegate to resize the given ad view.
   * 
   * @param adView
   *          The web view sending the message.
   * @param props
   *          The resize properties included in the JS command.
   * @param bridge
   *          The bridge that the ad view should use for informing the JavaScript of state changes.
   * @return Whether the operation was handled by the delegate.
   */
  public boolean resize(MRAIDWebView adView, JSONObject props, MRAIDBridge bridge);

  /**
   * Instructs the delegate to hide the given view from the screen of the integrated app.
   * 
   * @param adView
   *          The web view sending the message.
   * @param view
   *          The view to hide.
   */
  public void hideView(MRAIDWebView adView, View view);

  /**
   * Instructs the delegate that the given ad is being closed.
   * 
   * @param adView
   *          The web view sending the message.
   */
  public void close(MRAIDWebView adView);

  /**
   * Instructs the delegate that the given ad is expanded. The delegate must expand the ad into a view that fills the app window.
   * 
   * @param adView
   *          The ad view.
   * @return Whether this operation was handled by the delegate.
   */
  boolean expand(MRAIDWebView adView);

  /**
   * Instructs the delegate that the given ad is collapsed to the original size. The delegate must remove the expanded view from the app
   * window.
   * 
   * @param adView
   *          The ad view.
   */
  void collapse(MRAIDWebView adView);

  /**
   * Instructs the delegate to show the credit prompt to proceed with consuming a virtual good.
   * 
   * @param adView
   *          The ad view.
   * @param payload
   *          The provider payload.
   * @param signature
   *          The signature of the provider payload.
   */
  void credit(MRAIDWebView adView, String payload, String signature);

  /**
   * Instructs the delegate to proceed with consuming the credited virtual good using the identifier that was previously passed in the
   * credit command.
   * 
   * @param adView
   *          The ad view.
   */
  void proceed(MRAIDWebView adView);

  /**
   * Instructs the delegate to open a MRAID ad at the specified URL.
   * 
   * @param adView
   *          The ad view.
   * @param url
   *          The URL to open the MRAID ad at.
   */
  void openMRAID(MRAIDWebView adView, String url);

  /**
   * Instructs the delegate to open a web page at the specified URL.
   * 
   * @param adView
   *          The ad view.
   * @param url
   *          The URL of the web page to open.
   */
  void openURL(MRAIDWebView adView, String url);

  /**
   * Instructs the delegate to turn on or off the use of a custom close button in an expanded ad. If true, the delegate must not show the
   * standard close button. If false, the delegate must show the standard close button.
   * 
   * @param adView
   *          The ad view.
   * @param useCustomClose
   *          Whether to use a custom close button.
   */
  void useCustomClose(MRAIDWebView adView, boolean useCustomClose);

  /**
   * Reports an event to the SDK.
   * 
   * @param adView
   *          The web view sending the message.
   * @param reportType
   *          The type of the report event.
   * @param extras
   *          Properties included in the JS command (e.g. exposure).
   */
  public void report(MRAIDWebView adView, String reportType, JSONObject extras);

  /**
   * Instructs the delegate to return supported features.
   * 
   * @param adView
   *          The ad view.
   */
  public MRAIDSupportedFeatures getSupportedFeatures(MRAIDWebView adView);

  /**
   * Takes only the ad view, like expand. Any details the delegate needs to show the ad full screen
   * have to come from adView itself, because no properties object is passed.
   */
  public boolean showFullscreenAd(MRAIDWebView adView);

  /**
   * This is the only reporting method here without an ad view argument, so an implementation
   * cannot tell from the arguments which ad view sent the consent. Everything it needs has to be
   * in params.
   */
  public void reportAdConsent(JSONObject params);
}
