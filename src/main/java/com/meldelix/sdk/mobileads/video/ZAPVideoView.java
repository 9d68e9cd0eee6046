/*
 * Plays one video URI in a RelativeLayout and reports load, failure, completion, quartile progress
 * and stop to a ZAPVideoViewDelegate. The inner VideoPlayerView creates its MediaPlayer at
 * construction and prepares it asynchronously before any surface exists. Surface creation attaches
 * the display, and onPrepared records size and duration. Playback begins only when both are done
 * and the video size matches the surface. After the first prepare the outer view polls position
 * every 100 ms on the main looper. The poll turns position into quartile reports until the inner
 * player marks the video complete.
 */
package com.meldelix.sdk.mobileads.video;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import java.io.IOException;

public class ZAPVideoView extends RelativeLayout {

    private static final String LOG_TAG = ZAPVideoView.class.getSimpleName();

    /**
     * Owns the MediaPlayer and its state flags, and its surface, prepare, seek and size callbacks
     * all route through shouldStart and start. A destroyed surface releases the player and builds
     * a new one, which prepares again.
     */
    public class VideoPlayerView extends SurfaceView implements MediaController.MediaPlayerControl {
        private final String VIEW_LOG_TAG = VideoPlayerView.class.getSimpleName();
        private MediaPlayer mMediaPlayer;
        private final Uri mUrl;
        private boolean mShouldStart = false; // Should attempt to start the video when it's available
        private boolean mSurfaceCreated = false; // Has the video surface been created
        private boolean mHasCompleted = false; // Has video finished playing
        private boolean mLoadPending = true; // Has the load still to be reported
        private int mCurrentBufferPercentage;
        private int mVideoWidth = 0;
        private int mVideoHeight = 0;
        private int mSurfaceWidth = 0;
        private int mSurfaceHeight = 0;
        private boolean mIsPaused;
        private boolean mWasPrepared;
        /**
         * Position in ms that was saved on pause or release; the next start seeks to it, and
         * seekTo clears it.
         */
        private int mPausedPosition;
        private int mDuration;


        public VideoPlayerView(Context context, Uri url) {
            super(context);
            mUrl = url;

            mIsPaused = false;
            mWasPrepared = false;
            mPausedPosition = 0;
            mDuration = 0;

            setFocusable(true);
            setFocusableInTouchMode(true);
            requestFocus();

            VideoPlayerView playerView = this;

            getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    Log.v(VIEW_LOG_TAG, "Surface Destroyed");

                    // Release saves the position if the video is playing, then a new player with
                    // no display is built so it can prepare again while no surface exists.
                    mSurfaceCreated = false;
                    if (playerView != null) {
                        playerView.release();
                        playerView.initializeMediaPlayer(playerView.getContext(), null);
                    }
                }

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    Log.v(VIEW_LOG_TAG, "Surface Created");

                    final Surface surface = holder.getSurface();
                    // An invalid surface leaves mSurfaceCreated false, so start keeps refusing
                    // until a valid surface arrives.
                    if (surface == null || !surface.isValid()) {
                        return;
                    }

                    mSurfaceCreated = true;
                    playerView.initializeMediaPlayer(playerView.getContext(), holder);
                    shouldStart();
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    Log.v(VIEW_LOG_TAG, "Surface Changed");

                    // Storing the surface size matters because start runs only when the video size
                    // equals the surface size. The surfaceChanged that follows setFixedSize is
                    // what lets playback begin.
                    if (mMediaPlayer != null && !mHasCompleted) {
                        mSurfaceWidth = width;
                        mSurfaceHeight = height;
                        shouldStart();
                    }
                }
            });

            initializeMediaPlayer(context, null);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Keeps the video's aspect ratio inside the given specs. For example, a 1280x720 video
            // with EXACTLY 1000x1000 gives 1280*1000 > 1000*720, so the height becomes
            // 1000*720/1280 = 562.
            int width = resolveAdjustedSize(mVideoWidth, widthMeasureSpec);
            int height = resolveAdjustedSize(mVideoHeight, heightMeasureSpec);

            if (mVideoWidth > 0 && mVideoHeight > 0) {
                // Need to resize based on aspect ratio to prevent stretching, but the video resizing will depend on the specs received
                if (mVideoWidth * height > width * mVideoHeight) {
                    // Received specs if larger and needs to be scaled down
                    height = width * mVideoHeight / mVideoWidth;
                } else if (mVideoWidth * height < width * mVideoHeight) {
                    // The video is larger and needs to be scaled
                    width = height * mVideoWidth / mVideoHeight;
                }
            }

            setMeasuredDimension(width, height);
        }

        /**
         * EXACTLY takes the spec size and AT_MOST takes the smaller of video and spec, so 1280
         * against AT_MOST 500 gives 500. Any other mode keeps the video size, which is 0 before
         * prepare.
         */
        private int resolveAdjustedSize(int videoSize, int measureSpecs) {
            int result = videoSize;
            int mode = MeasureSpec.getMode(measureSpecs);
            int size = MeasureSpec.getSize(measureSpecs);

            switch (mode) {
                case MeasureSpec.EXACTLY: {
                    result = size;
                    break;
                }
                case MeasureSpec.AT_MOST: {
                    result = Math.min(videoSize, size);
                    break;
                }
            }

            return result;
        }

        /**
         * Always true, so the guard in initializeMediaPlayer never returns and the player is built
         * without a display.
         */
        private boolean canPrepareEarly() {
            return true;
        }

        private void initializeMediaPlayer(Context context, SurfaceHolder holder) {
            if (canPrepareEarly() == false && holder == null)
                return;

            // At most one player exists. A later call with a holder while the player is alive only
            // attaches the display, as in the else branch.
            if (mMediaPlayer == null) {
                Log.d(VIEW_LOG_TAG, "Initializing Media Player");
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setLooping(false);

                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                try {
                    mMediaPlayer.setDataSource(context, mUrl);
                } catch (IOException e) {
                    Log.e(VIEW_LOG_TAG, "Unable to set video URI: " + e.getMessage());
                    // On a bad data source the player is released and left null, so shouldStart
                    // and start do nothing afterwards.
                    release();
                    return;

                }

                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // mHasCompleted is only ever set to true, here, so the delegate hears
                        // about completion once per view.
                        if (mHasCompleted) {
                            return;
                        }

                        Log.d(VIEW_LOG_TAG, "onCompletion()");
                        ZAPVideoView.this.onVideoCompleted();
                        mHasCompleted = true;
                    }
                });

                mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Log.d(VIEW_LOG_TAG, "Encountered an error with the video (what:" + what + ", extra:" + extra + ")");
                        // Reports the failure, which also cancels progress polling, and frees the
                        // player. Returning true marks the error handled, so MediaPlayer does not
                        // go on to call the completion listener.
                        onVideoLoadFailed();
                        release();
                        return true;
                    }
                });

                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        Log.v(VIEW_LOG_TAG, "Media Player Prepared");

                        mWasPrepared = true;
                        mVideoWidth = mMediaPlayer.getVideoWidth();
                        mVideoHeight = mMediaPlayer.getVideoHeight();
                        mDuration = mMediaPlayer.getDuration();
                        if (mVideoWidth > 0 && mVideoHeight > 0) {
                            // Sizes the surface buffer to the video, which leads to surfaceChanged
                            // and a further start attempt.
                            getHolder().setFixedSize(mVideoWidth, mVideoHeight);
                        }

                        shouldStart();

                        // A player rebuilt after completion is moved to the end. onSeekComplete
                        // then calls start on it.
                        if (mHasCompleted) {
                            Log.d(VIEW_LOG_TAG, "seeking to " + mDuration + " because we were complete");
                            seekTo(mDuration);
                        }
                        // Only the first prepare reports load and starts polling; prepares after
                        // the surface is rebuilt stay silent.
                        if (mLoadPending) {
                            mLoadPending = false;
                            onVideoLoad();
                        }
                    }
                });

                mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        mVideoWidth = mp.getVideoWidth();
                        mVideoHeight = mp.getVideoHeight();

                        if (mVideoWidth > 0 && mVideoHeight > 0) {
                            // Resizes only when the new video size differs from the surface size
                            // last recorded.
                            if ((mVideoWidth != mSurfaceWidth) || (mVideoHeight != mSurfaceHeight)) {
                                getHolder().setFixedSize(mVideoWidth, mVideoHeight);
                            }
                        }
                    }
                });

                mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                        if (isInitialized()) {
                            mCurrentBufferPercentage = percent;
                        }
                    }
                });

                mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        // Every completed seek starts playback, including the resume seek issued
                        // by start.
                        mMediaPlayer.start();
                        mShouldStart = false;
                    }
                });

                // The display is attached only if a surface already exists; otherwise
                // surfaceCreated attaches it later.
                if (holder != null) {
                    mMediaPlayer.setDisplay(holder);
                    mMediaPlayer.setScreenOnWhilePlaying(true);
                }

                try {
                    mMediaPlayer.prepareAsync();
                } catch (IllegalStateException e) {
                    release();
                    return;
                }
            } else if (holder != null) {
                mMediaPlayer.setScreenOnWhilePlaying(true);
                mMediaPlayer.setDisplay(holder);
            }
        }

        /**
         * Records the wish to play and tries to start unless the user paused. pause keeps
         * mShouldStart true, so a later start call resumes.
         */
        private void shouldStart() {
            if (mMediaPlayer != null) {
                mShouldStart = true;
                if (!mIsPaused) {
                    start();
                }
            }
        }

        public void start() {
            // Cleared before the checks, so a user start that returns early still lets later
            // surface or prepare events begin playback.
            mIsPaused = false;

            if (!mShouldStart) {
                return;
            }

            // Playback needs all of these: a pending start, a player, a created and shown surface,
            // a finished prepare, and a player not already playing.
            if (mMediaPlayer == null || mMediaPlayer.isPlaying() || !mSurfaceCreated || !isShown() || !mWasPrepared) {
                return;
            }

            // Proceeds when the video size is unknown or matches the surface. A 1280x720 video on
            // a 1080x608 surface waits for the surfaceChanged that follows setFixedSize.
            if (!(mVideoWidth == 0 || mVideoHeight == 0 || (mVideoWidth == mSurfaceWidth && mVideoHeight == mSurfaceHeight))) {
                return;
            }

            // The seek is asynchronous, so playback starts at once here and onSeekComplete calls
            // start again when the seek lands.
            if (mPausedPosition > 0) {
                Log.d(VIEW_LOG_TAG, "seeking to " + mPausedPosition + " because we were paused");
                seekTo(mPausedPosition);
            }

            mMediaPlayer.start();
            mShouldStart = false;
        }

        /**
         * Does nothing unless the video is playing; the saved position is used by start and by
         * getCurrentPosition.
         */
        public void pause() {
            if (isPlaying()) {
                mPausedPosition = mMediaPlayer.getCurrentPosition();
                mMediaPlayer.pause();

                mShouldStart = true;
                mIsPaused = true;
            }
        }

        /**
         * Saves the position, resets only a prepared player, and drops the player so the next one
         * must prepare again. mHasCompleted and mIsPaused survive release.
         */
        private void release() {
            if (isPlaying()) {
                mPausedPosition = mMediaPlayer.getCurrentPosition();
            }

            if (isInitialized()) {
                mMediaPlayer.reset();
            }

            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
                mShouldStart = false;
                mWasPrepared = false;
            }
        }

        public void stopPlayback() {
            if (isInitialized()) {
                mMediaPlayer.stop();
            }

            release();
        }

        private boolean isInitialized() {
            return (mMediaPlayer != null && mWasPrepared);
        }

        public int getDuration() {
            return mDuration;
        }

        /**
         * After completion it reports the full duration, while prepared it reads the live
         * position, and otherwise it reads the saved position, so it still works after release.
         */
        public int getCurrentPosition() {
            if (mHasCompleted) {
                return mDuration;
            }

            if (isInitialized()) {
                return mMediaPlayer.getCurrentPosition();
            } else {
                return mPausedPosition;
            }
        }

        /**
         * Ignored before prepare; clears the saved position so start will not seek to it again.
         */
        public void seekTo(int pos) {
            if (isInitialized()) {
                // NOTE: this call is async
                mMediaPlayer.seekTo(pos);
                mPausedPosition = 0;
            }
        }

        public boolean isPlaying() {
            if (isInitialized()) {
                return mMediaPlayer.isPlaying();
            }
            return false;
        }

        public boolean isPaused() {
            return mIsPaused;
        }

        public int getBufferPercentage() {
            if (mMediaPlayer != null) {
                return mCurrentBufferPercentage;
            }
            return 0;
        }

        @Override
        public boolean canPause() {
            return true;
        }

        /**
         * Reports that seeking is unavailable in either direction.
         */
        @Override
        public boolean canSeekBackward() {
            return false;
        }

        @Override
        public boolean canSeekForward() {
            return false;
        }

        @Override
        public int getAudioSessionId() {
            if (mMediaPlayer != null) {
                return mMediaPlayer.getAudioSessionId();
            }
            return 0;
        }
    }

    protected final ZAPVideoViewDelegate mDelegate; // Delegate for the video view
    protected final VideoPlayerView mVideoView; // The platform-specific video player view
    private Handler mHandler;
    /**
     * Index of the next quartile to report, 0 to 4; each index is sent to the delegate once and
     * then advanced.
     */
    private int mQuartile;

    public ZAPVideoView(Context context, ZAPVideoViewDelegate delegate, Uri url) {
        super(context);
        mDelegate = delegate;

        // Bound to the main looper, so progress polling runs on the UI thread.
        mHandler = new Handler(context.getMainLooper());

        mVideoView = new VideoPlayerView(context, url);

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mVideoView, lp);
    }

    protected void onVideoLoad() {
        if (mDelegate != null) {
            mDelegate.onVideoDidLoad(this);
        }

        // The runnable passes itself to onVideoProgress, which re-posts that same instance every
        // 100 ms.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int currentPosition = mVideoView.getCurrentPosition();
                onVideoProgress(this, currentPosition);
            }
        }, 100);
    }

    protected void onVideoLoadFailed() {
        mHandler.removeCallbacksAndMessages(null);
        if (mDelegate != null) {
            mDelegate.onVideoFailedToLoad(this);
        }
    }

    protected void onVideoProgress(Runnable runnable, int currentPosition) {
        if (mVideoView.getDuration() > 0) {
            // Example: with a duration of 20000 ms and a position of 10500 ms, 10500 / 5000 = 2,
            // so quartiles 0, 1 and 2 are reported if none were before.
            int quartile = currentPosition / (mVideoView.getDuration() / 4);
            while (mQuartile <= quartile) {
                Log.d(LOG_TAG, "Report quartile " + mQuartile);
                mDelegate.videoReportQuartile(mQuartile);
                mQuartile++;
            }
        }

        // Removing the runnable before posting keeps a single poll queued. Polling ends once the
        // player has completed.
        if (!mVideoView.mHasCompleted) {
            mHandler.removeCallbacks(runnable);
            mHandler.postDelayed(runnable, 100);
        }
    }

    protected void onVideoCompleted() {
        if (mDelegate != null) {
            mDelegate.onVideoDidComplete(ZAPVideoView.this);
        }

        // Sends every quartile not yet reported, up to 4, in case polling missed some before the
        // end.
        while (mQuartile <= 4) {
            Log.d(LOG_TAG, "Report quartile " + mQuartile);
            mDelegate.videoReportQuartile(mQuartile);
            mQuartile++;
        }
    }

    public void start() {
        mVideoView.start();
    }

    public void pause() {
        mVideoView.pause();
    }

    public void stop() {
        // Cancels polling before release so no poll reads a player that has been torn down.
        mHandler.removeCallbacksAndMessages(null);
        mVideoView.stopPlayback();

        // Reported only if quartile 4 is still pending. The position comes from getCurrentPosition
        // after release, so it is the saved position; for example 12345 ms out of 30000 ms is
        // reported as 12 seconds played and 18 remaining.
        if (mQuartile <= 4) {
            int currentSecond = mVideoView.getCurrentPosition() / 1000;
            int durationSecond = mVideoView.getDuration() / 1000;
            Log.d(LOG_TAG, "Report stop " + currentSecond + "/" + durationSecond);
            mDelegate.videoReportStop(currentSecond, durationSecond - currentSecond);
        }

        if (!mVideoView.isPaused()) {
            // If the video is manually stopped, it won't resume from its current spot. This will force it to start at the beginning
            mVideoView.mPausedPosition = 0;
        }
    }
}
