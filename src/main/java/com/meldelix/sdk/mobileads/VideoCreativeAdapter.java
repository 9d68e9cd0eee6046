package com.meldelix.sdk.mobileads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.MediaController;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

class VideoCreativeAdapter extends BaseCreativeAdapter {
    private static final String LOG_TAG = "VideoCreativeAdapter";
    /**
     * Set only by the completion listener and never cleared. Once it is true, getCurrentPosition
     * returns the duration.
     */
    private boolean mHasCompleted = false;

    // whether the onIncentivizedAdCredit() has been called for this adapter
    private boolean mIncentivizedCreditGranted = false;

    // the dialog used if the user tries to exit an incentivized ad before earning the credit
    private AlertDialog mConfirmDismissDialog = null;

    // set while the ad is hidden or the video has been paused
    private boolean mIsPaused = false;

    // the last known video position, saved when the surface is destroyed
    private final AtomicLong mVideoStopPosition = new AtomicLong(0);

    private VideoCreativeAdapterVideoView mVideoView;

    private Handler mMainHandler;
    private Runnable mPeriodicRunnable;
    /**
     * -1 means no quartile has been reported yet. Reported values run from 0 to 4.
     */
    private int mLastQuartileReported = -1;

    VideoCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate, AdReportService reportService) {
        super(ad, delegate, reportService);
    }

    @Override
    public AdValidation validateAd() {
        AdValidation validation = super.validateAd();
        // The URL check runs only when the base validation passes, so the base error message is
        // never overwritten.
        if (validation.isValid()) {
            // Also the payload must be a valid URL for a video stream
            if (!URLUtil.isValidUrl(mContent.getPayload())) {
                validation.errorMessage = "VIDEO payload is not a valid URL";
            }
        }
        return validation;
    }

    @Override
    public View getContent() {
        return mVideoView;
    }

    @Override
    public void loadAd(Context context) {
        if (AdLog.isEnabled()) {AdLog.d(LOG_TAG, "Load Ad");}
        mMainHandler = new Handler(context.getMainLooper());

        mVideoView = new VideoCreativeAdapterVideoView(context);

        // give the video view a non-negative id derived from its hash code
        final int hashCode = mVideoView.hashCode();
        final int viewId = hashCode < 0 ? -hashCode : hashCode;
        mVideoView.setId(viewId);

        // canPrepareEarly is always true, so the view's constructor has already created the player
        // and called prepareAsync. onLoadedAd then comes from onPrepared.
        if (!canPrepareEarly()) {
            // the player is only created once the surface exists, so report the ad as loaded right away
            mVideoView.mLoadPending = false;
            mDelegate.onLoadedAd(this);
        } else if (mVideoView.mMediaPlayer == null) {
            // the MediaPlayer could not be set up, so notify the delegate that we've failed
            mVideoView.mLoadPending = false;
            mDelegate.onFailedToLoadAd(this, "not able to create MediaPlayer");
        }
    }

    @Override
    public void showAd(AdContainer container) {
        if (AdLog.isEnabled()) {AdLog.d(LOG_TAG, "Show Ad");}
        mContainer = container;
        mContainer.showAd(mVideoView);
    }

    @Override
    public void destroyAd() {
        if (AdLog.isEnabled()) {AdLog.d(LOG_TAG, "Destroy Ad");}
        super.destroyAd();
        if (!mHasCompleted) {
            // A stop is reported when the live position is non-zero, or when a position was saved
            // by surfaceDestroyed.
            if (mVideoView != null && mVideoView.getCurrentPosition() != 0 || mVideoStopPosition.get() != 0) {
                // The position saved at surface destruction is preferred, because by then the
                // player has been released and recreated.
                long position = mVideoStopPosition.get() != 0 ? mVideoStopPosition.get() : mVideoView.getCurrentPosition();

                long positionSeconds = 0;
                long timeRemaining = 0;
                // positionSeconds is assigned before getDuration is called, so if that throws, the
                // position is kept and timeRemaining stays 0. Example: position 12500 with
                // duration 30000 reports 12 and 17.
                try {
                    positionSeconds = position / 1000;
                    timeRemaining = (mVideoView.getDuration() - position) / 1000;
                } catch (Exception ex) {
                    AdLog.e(LOG_TAG, "Could not get video position or remaining for reportStop", ex);
                }

                mReportService.reportStop(mAd, positionSeconds, timeRemaining);
            }
        }
        // Cleared so that a later destroy does not reuse a stale saved position.
        mVideoStopPosition.set(0);

        // The dialog's listeners use mVideoView, so the dialog is dismissed before the view is
        // dropped.
        if (mConfirmDismissDialog != null) {
            mConfirmDismissDialog.dismiss();
            mConfirmDismissDialog = null;
        }

        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView = null;
        }

        mContainer = null;
        if (mMainHandler != null) {
            mMainHandler.removeCallbacksAndMessages(null);
            mMainHandler = null;
        }
        if (mPeriodicRunnable != null) {
            mPeriodicRunnable = null;
        }
    }

    @Override
    public void requestClose() {
        if (mContainer != null) {
            // Closing an incentivized ad before credit asks for confirmation first. The dialog is
            // built once and reused on later close requests.
            if (isIncentivized() && !mIncentivizedCreditGranted) {
                if (mConfirmDismissDialog == null) {
                    mConfirmDismissDialog = getConfirmDismissDialog(mContainer.getContext(), mAd,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (!mHasCompleted && mVideoView != null) {
                                        // Only reported if the video is unfinished and the view
                                        // still exists. Positions are sent in whole seconds.
                                        mReportService.reportActivityStopTime(mAd, mVideoView.getCurrentPosition() / 1000);
                                        mReportService.reportActivityCancelDialog(mAd, mVideoView.getCurrentPosition() / 1000, true);
                                    }
                                    close();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mReportService.reportActivityCancelDialog(mAd, mVideoView.getCurrentPosition() / 1000, false);
                                    // start() only resumes if pause() actually stopped a playing
                                    // video, because that is what leaves mShouldStart set.
                                    mVideoView.start();
                                }
                            });
                }

                mConfirmDismissDialog.show();
                // Pauses behind the dialog. mIncentivizedCreditGranted is set only by the
                // completion listener.
                mVideoView.pause();
                return;
            }

            close();
        }
    }

    private void close() {
        if (mDelegate != null) {
            mDelegate.onCreativeAdapterRequestClose(this);
        }
    }

    @Override
    public void onAdVisible() {
        resumeVideo();
    }

    @Override
    public void onAdHidden() {
        pauseVideo();
    }

    @Override
    public void doExplicitClick() {
        doClick();
    }

    /**
     * resumes the video.
     * this may be called multiple times while the ad is attached to the view hierarchy.
     * it resumes the periodic timer and starts the video playing via the VideoView
     * unless the video has already completed.
     */
    private void resumeVideo() {
        // This does not return. The later start is skipped anyway, because the video has
        // completed.
        if (mHasCompleted && !isIncentivized()) {
            // a finished non-incentivized ad just asks to be closed
            close();
        }
        if (mIsPaused) {
            mIsPaused = false;
        }
        // A finished video is never restarted or timed again.
        if (mVideoView != null && !mHasCompleted) {
            startPeriodicTimer();
            mVideoView.start();
        }
    }

    /**
     * pauses the video.
     * sets mIsPaused to true, pauses the video via the VideoView and stops the periodic timer.
     * nothing is reported here and the ad state is not reset.
     */
    private void pauseVideo() {
        if (!mIsPaused) {
            mIsPaused = true;
        }
        // After completion the timer is already cancelled and there is nothing to pause. Only
        // mIsPaused changes.
        if (!mHasCompleted) {
            if (mVideoView != null) {
                mVideoView.pause();
            }
            cancelPeriodicTimer();
        }
    }

    private void startPeriodicTimer() {
        if (mPeriodicRunnable == null) {
            if (AdLog.isEnabled()) {AdLog.d(LOG_TAG, "Starting Quartile Periodic Timer");}
            mPeriodicRunnable = new Runnable() {
                @Override
                public void run() {
                    onPeriodicTimerTick();
                }
            };
            // The first tick runs synchronously. Each tick then reposts itself every 1000 ms for
            // as long as mPeriodicRunnable is non-null.
            mPeriodicRunnable.run();
        }
    }

    /**
     * runs once every second to check the video's progress.
     */
    private void onPeriodicTimerTick() {
        // check the video position to report quartiles
        if (mVideoView != null && mVideoView.isPlaying()) {
            int duration = mVideoView.getDuration();
            int quarter = duration / 4;
            // A duration under 4 ms gives quarter 0 and no quartiles here. reportVideoComplete
            // then sends all of 0..4 at once.
            if (quarter > 0) {
                int position = mVideoView.getCurrentPosition();
                // Whole quarters elapsed. For example, a 30000 ms video gives quarter 7500, and
                // position 16000 gives 2. After the first tick a caller has therefore seen 0, 1
                // and 2. Quartile 0 goes out on the first tick while playing, and a position equal
                // to the duration yields 4.
                int currentQuarter = position / quarter;
                if (currentQuarter > mLastQuartileReported) {
                    // Every skipped quartile is reported in order, so a long gap between ticks
                    // never drops one.
                    while (mLastQuartileReported < currentQuarter) {
                        mLastQuartileReported++;
                        mReportService.reportQuartile(mAd, mLastQuartileReported);
                    }
                }
            }
        }

        if (mPeriodicRunnable != null) {
            // mMainHandler is set in loadAd, so the timer must not start before loadAd has run.
            mMainHandler.postDelayed(mPeriodicRunnable, 1000);
        }
    }

    /**
     * called by VideoView when the video has completed playing.
     */
    private void reportVideoComplete() {
        // Fills in any quartiles not yet reported, up to and including 4, so each of 0..4 is
        // reported at most once.
        while (mLastQuartileReported < 4) {
            mLastQuartileReported++;
            mReportService.reportQuartile(mAd, mLastQuartileReported);
        }
        cancelPeriodicTimer();
    }

    private void cancelPeriodicTimer() {
        if (mPeriodicRunnable != null) {
            if (AdLog.isEnabled()) {AdLog.d(LOG_TAG, "Stopping Quartile Periodic Timer");}
            // Removing the callback and then nulling the field stops both the queued tick and any
            // tick that would repost itself.
            mMainHandler.removeCallbacks(mPeriodicRunnable);
            mPeriodicRunnable = null;
        }
    }

    private boolean isIncentivized() {
        return mAd.isIncentivized();
    }

    // Gets whether or not the MediaPlayer can be prepared before the surface exists
    private boolean canPrepareEarly() {
        return true;
    }

    @Override
    public boolean isSafeToRotate() {
        return false;
    }


    /**
     * handles rendering the video to the screen
     * and implements the MediaController.MediaPlayerControl interface, including buffering support.
     */
    private class VideoCreativeAdapterVideoView extends SurfaceView
            implements MediaController.MediaPlayerControl {
        private final String VIEW_LOG_TAG = VideoCreativeAdapterVideoView.class.getSimpleName();
        private MediaPlayer mMediaPlayer;

        // set to TRUE when start() should begin playback as soon as all conditions are met
        private boolean mShouldStart = false;
        private boolean mSurfaceCreated = false;
        private boolean mLoadPending = true;

        private int mVideoWidth = 0;
        private int mVideoHeight = 0;
        private int mSurfaceWidth = 0;
        private int mSurfaceHeight = 0;

        private int mCurrentBufferPercentage;
        private boolean mWasPrepared;
        private int mPausedPosition;
        private int mDuration;

        public VideoCreativeAdapterVideoView(Context context) {
            super(context);

            //reset the is paused flag to false
            mIsPaused = false;

            mWasPrepared = false;
            mPausedPosition = 0;
            mDuration = 0;

            //set this View to be focusable and request the focus so it can receive key events
            this.setFocusable(true);
            this.setFocusableInTouchMode(true);
            this.requestFocus();

            //this creates a listener that we can use to handle changes to the surface and start the video when we can
            this.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            this.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    if (AdLog.isEnabled()) {AdLog.v(VIEW_LOG_TAG, "Surface Destroyed");}

                    mSurfaceCreated = false;
                    // Saves the position, then discards the player and builds a new one without a
                    // display. The new player prepares again, and surfaceCreated later attaches
                    // the new holder.
                    if (mVideoView != null) {
                        mVideoStopPosition.set(mVideoView.getCurrentPosition());
                        mVideoView.release();
                        mVideoView.initializeMediaPlayer(mVideoView.getContext(), null);
                    }
                }

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    if (AdLog.isEnabled()) {AdLog.v(VIEW_LOG_TAG, "Surface Created");}

                    Surface surf = holder.getSurface();
                    // An invalid surface leaves mSurfaceCreated false, so start() stays blocked.
                    if (surf == null || !surf.isValid()) {
                        return;
                    }

                    mSurfaceCreated = true;
                    // The player already exists here, so this only attaches the holder and sets
                    // screen-on.
                    mVideoView.initializeMediaPlayer(mVideoView.getContext(), holder);
                    shouldStart();
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    if (AdLog.isEnabled()) {AdLog.v(VIEW_LOG_TAG, "Surface Changed");}
                    if (mMediaPlayer == null) {
                        return;
                    }
                    if (mHasCompleted) {
                        return;
                    }
                    // The surface size is compared with the video size in start(), so playback
                    // waits until the surface matches the video.
                    mSurfaceWidth = width;
                    mSurfaceHeight = height;
                    shouldStart();
                }
            });

            this.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // doClick runs for every touch event delivered, down and up alike. Returning
                    // false lets default handling continue.
                    doClick();
                    return false;
                }
            });

            // start handling all the MediaPlayer stuff
            initializeMediaPlayer(context, null);
        }

        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            //determine the view size, keeping the video's aspect ratio
            int width = resolveAdjustedSize(mVideoWidth, wSpec);
            int height = resolveAdjustedSize(mVideoHeight, hSpec);
            if (mVideoWidth > 0 && mVideoHeight > 0) {
                // Shrinks one side to keep the aspect ratio. For example, a 1280x720 video in an
                // exact 1000x1000 space gives height 1000*720/1280 = 562.
                if (mVideoWidth * height > width * mVideoHeight) {
                    height = width * mVideoHeight / mVideoWidth;
                } else if (mVideoWidth * height < width * mVideoHeight) {
                    width = height * mVideoWidth / mVideoHeight;
                }
            }
            setMeasuredDimension(width, height);
        }

        private int resolveAdjustedSize(int desiredSize, int measureSpec) {
            int result = desiredSize;
            int specMode = MeasureSpec.getMode(measureSpec);
            int specSize = MeasureSpec.getSize(measureSpec);

            switch (specMode) {
                case MeasureSpec.UNSPECIFIED:
                    // Parent says we can be as big as we want, just don't be larger than max size imposed on ourselves.
                    result = desiredSize;
                    break;
                case MeasureSpec.AT_MOST:
                    // Parent says we can be as big as we want up to specSize.
                    // Don't be larger than specSize, and don't be larger than the max size imposed on ourselves.
                    result = Math.min(desiredSize, specSize);
                    break;
                case MeasureSpec.EXACTLY:
                    // No choice. Do what we are told.
                    result = specSize;
                    break;
            }
            return result;
        }

        /**
         * creates and prepares the MediaPlayer, or attaches the given SurfaceHolder to an existing one.
         */
        private void initializeMediaPlayer(Context context, SurfaceHolder holder) {
            // Never taken while canPrepareEarly returns true.
            if(!canPrepareEarly() && holder == null) {
                // without early preparation the MediaPlayer is only created once a SurfaceHolder is available
                return;
            }

            if (mMediaPlayer == null) {
                if (AdLog.isEnabled()) {AdLog.d(VIEW_LOG_TAG, "Initializing Media Player");}

                //create the MediaPlayer that we will use to play the video
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setLooping(false);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                try {
                    mMediaPlayer.setDataSource(context, Uri.parse(mContent.getPayload()));
                } catch (IOException e) {
                    if (AdLog.isEnabled()) {AdLog.e(VIEW_LOG_TAG, "Unable to set video URI: " + e.getMessage());}
                    // On failure the player is null again, and loadAd reports the failure.
                    release();
                    return;
                }

                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // ignore repeated completion callbacks
                        if (mHasCompleted) {
                            return;
                        }
                        if (AdLog.isEnabled()) {AdLog.d(VIEW_LOG_TAG, "onCompletion()");}
                        reportVideoComplete();
                        if (isIncentivized()) {
                            if (mConfirmDismissDialog != null) {
                                mConfirmDismissDialog.dismiss();
                            }
                            mDelegate.onIncentivizedAdCredit();
                            // Set after the delegate call, so a close request made during that
                            // call still sees the credit as not granted.
                            mIncentivizedCreditGranted = true;
                        }
                        mHasCompleted = true;
                    }
                });

                mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        if (AdLog.isEnabled()) {AdLog.d(VIEW_LOG_TAG, "Encountered an error with the video (what:" + what + ", extra:" + extra + ")");}

                        if (mDelegate != null) {
                            mDelegate.onFailedToLoadAd(VideoCreativeAdapter.this, "video error (what:" + what + ", extra:" + extra + ")");
                        }

                        // release the broken MediaPlayer
                        release();

                        // Returning true marks the error handled, so MediaPlayer does not also
                        // call the completion listener. The failure is reported through
                        // onFailedToLoadAd even after the ad is shown.
                        return true;
                    }
                });

                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        if (AdLog.isEnabled()) {AdLog.v(VIEW_LOG_TAG, "Media Player Prepared");}
                        mWasPrepared = true;
                        // While paused, only mWasPrepared is recorded. Duration, size, start and
                        // the load callback are all skipped.
                        if (!mIsPaused) {
                            mDuration = mMediaPlayer.getDuration();
                            mVideoWidth = mMediaPlayer.getVideoWidth();
                            mVideoHeight = mMediaPlayer.getVideoHeight();
                            if (mVideoWidth > 0 && mVideoHeight > 0) {
                                // Fixing the buffer to the video size makes surfaceChanged report
                                // the video dimensions, which is the size start() waits for.
                                getHolder().setFixedSize(mVideoWidth, mVideoHeight);
                            }

                            shouldStart();

                            // A re-prepared player after completion is positioned at the end
                            // instead of replaying.
                            if (mHasCompleted) {
                                AdLog.d(VIEW_LOG_TAG, "seeking to " + mDuration + " because we were complete");
                                seekTo(mDuration);
                            }

                            // mLoadPending lets onLoadedAd fire at most once, even though the
                            // player is re-prepared after each surface loss.
                            if (mDelegate != null && mLoadPending) {
                                mLoadPending = false;
                                mDelegate.onLoadedAd(VideoCreativeAdapter.this);
                            }
                        }
                    }
                });

                mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        mVideoWidth = mp.getVideoWidth();
                        mVideoHeight = mp.getVideoHeight();
                        if (mVideoWidth > 0 && mVideoHeight > 0) {
                            // The buffer is resized only when it differs from the current surface,
                            // which avoids needless surfaceChanged calls.
                            if (mVideoWidth != mSurfaceWidth || mVideoHeight != mSurfaceHeight) {
                                getHolder().setFixedSize(mVideoWidth, mVideoHeight);
                            }
                        }
                    }
                });

                mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                        // Buffering percentages arriving before prepare are ignored.
                        if (isInitialized()) {
                            mCurrentBufferPercentage = percent;
                        }
                    }
                });

                if (holder != null) {
                    //Display the movie in this SurfaceHolder
                    mMediaPlayer.setDisplay(holder);

                    //keep the screen unlocked while video is playing
                    mMediaPlayer.setScreenOnWhilePlaying(true);
                }

                //prepare the video asynchronously; playback starts from onPrepared()
                try {
                    mMediaPlayer.prepareAsync();
                } catch (IllegalStateException ex) {
                    // the MediaPlayer is in a bad state, so discard it
                    release();
                }
            } else if (holder != null) {
                // the MediaPlayer has already been created we can use whatever SurfaceHolder is passed in to us
                mMediaPlayer.setScreenOnWhilePlaying(true);
                mMediaPlayer.setDisplay(holder);
            }
        }

        /** flags that MediaPlayer.start() should be called as soon as all the stars are aligned, and tries it. */
        private void shouldStart() {
            if (mMediaPlayer == null) {
                return;
            }
            mShouldStart = true;
            this.start();
        }

        /** starts the video playing as long as we are able. */
        @Override
        public void start() {
            if (!mShouldStart) {
                return;
            }
            if (mMediaPlayer == null) {
                return;
            }
            if (mMediaPlayer.isPlaying()) {
                return;
            }
            if (!mSurfaceCreated) {
                return;
            }
            if (!isShown()) {
                return;
            }
            if (!mWasPrepared) {
                return;
            }
            // Unknown video dimensions (0) do not block playback. Otherwise the surface must
            // already match the video size.
            if (!(mVideoWidth == 0 || mVideoHeight == 0 || (mVideoWidth == mSurfaceWidth && mVideoHeight == mSurfaceHeight))) {
                return;
            }
            // Resumes from the saved position. seekTo clears mPausedPosition, so this happens only
            // once per pause.
            if (mPausedPosition > 0) {
                AdLog.d(VIEW_LOG_TAG, "seeking to " + mPausedPosition + " because we were paused");
                seekTo(mPausedPosition);
            }

            mMediaPlayer.start();
            // Cleared only after an actual start. Any unmet condition above leaves it set so that
            // a later call can succeed.
            mShouldStart = false;
        }

        @Override
        public void pause() {
            if (!isPlaying()) {
                return;
            }

            // Saved because a released player can no longer be queried, and getCurrentPosition
            // falls back to this value.
            mPausedPosition = mMediaPlayer.getCurrentPosition();
            mMediaPlayer.pause();

            // let start() resume playback once we are ready again
            mShouldStart = true;

            // mark the adapter as paused
            mIsPaused = true;
        }

        /** releases the MediaPlayer and notifies it we are done with it so it can release other resources. */
        private void release() {
            // reset() is only called on a prepared player. release() is always called when a
            // player exists.
            if (isInitialized()) {
                mMediaPlayer.reset();
            }
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;

                // Clearing these blocks start() until a new player is prepared.
                mShouldStart = false;
                mWasPrepared = false;
            }
        }

        /** stops the video completely and releases the MediaPlayer. */
        public void stopPlayback() {
            if (isInitialized()) {
                mMediaPlayer.stop();
            }
            release();
        }

        /** queries whether or not it is safe to call methods on the MediaPlayer Object. */
        private boolean isInitialized() {
            if (mMediaPlayer == null) {
                return false;
            }
            if (!mWasPrepared) {
                return false;
            }
            return true;
        }

        @Override
        public int getDuration() {
            return mDuration;
        }

        @Override
        public int getCurrentPosition() {
            // After completion the position is pinned to the duration, so stop reports and dialogs
            // see the end.
            if (mHasCompleted) {
                return mDuration;
            }

            if (isInitialized()) {
                return mMediaPlayer.getCurrentPosition();
            }

            return mPausedPosition;
        }

        @Override
        public void seekTo(int i) {
            if (isInitialized()) {
                mMediaPlayer.seekTo(i);
                // seekTo does nothing unless the player is prepared, in which case mPausedPosition
                // is left unchanged.
                mPausedPosition = 0;
            }
        }

        @Override
        public boolean isPlaying() {
            if (isInitialized()) {
                return mMediaPlayer.isPlaying();
            }
            return false;
        }

        /** gets the percentage of the video that has been buffered. */
        @Override
        public int getBufferPercentage() {
            if (mMediaPlayer != null) {
                return mCurrentBufferPercentage;
            }
            return 0;
        }

        @Override
        public int getAudioSessionId() {
            if (mMediaPlayer != null) {
                return mMediaPlayer.getAudioSessionId();
            }
            return 0;
        }

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return false;
        }

        @Override
        public boolean canSeekForward() {
            return false;
        }
    }
}
