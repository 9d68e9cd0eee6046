package com.meldelix.sdk.mobileads.video;

/**
 * This interface is designed to be implemented to receive various events sent by associated classes.
 */
public interface ZAPVideoViewDelegate {

    /**
     * Fires when the associated video view has loaded.
     * @param videoView the video view that loaded
     */
    void onVideoDidLoad(ZAPVideoView videoView);

    /**
     * Fires when the associated video view fails to load.
     * @param videoView the video view that failed
     */
    void onVideoFailedToLoad(ZAPVideoView videoView);

    /**
     * Fires when the associated video view has completed.
     * @param videoView the video view that completed
     */
      void onVideoDidComplete(ZAPVideoView videoView);

      /**
       * Fires when the video player ends the video.
       * @param currentPosition Length of time watched in seconds.
       * @param remaining Length of time unwatched in seconds.
       */
      void videoReportStop(long currentPosition, long remaining);

      /**
       * Reports a quartile completed.
       * @param completedQuartile The quartile that has been completed.
       */
      void videoReportQuartile(int completedQuartile);

      /**
       * Indicates that a redirect url was requested.
       */
      void onRedirectRequested(ZAPVideoView videoView);


}
