package com.meldelix.sdk.mobileads.util;

import android.content.Context;
import android.media.AudioManager;

/**
 * This class is responsible for temporarily lowering the volume of a video ad
 * and restoring the previous volume afterwards.
 */
public class AdVolumeSettings {

    public AdVolumeSettings(Context c) {
        mAudioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Scales the device volume by the specified multiplier and saves the previous volume. If the
     * device is on Silent or Vibrate mode, this method sets the volume to 0.
     * 
     * @param value The desired ad volume, from 0-1 (floating point, 0 for off, 1 for max).
     */
    public void setDesiredVolume(float value) {
        if (shouldMute())
            value = 0;
        else if (value < 0)
            value = 0;
        else if (value> 1)
            value = 1;

        mPreviousVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Example: a previous volume of 10 at value 0.35 gives round(3.5) = 4.
        mAdVolume = Math.round(mPreviousVolume * value);

        // we can only set as low as 0 or as high as the user last set
        if (mAdVolume < mPreviousVolume) {
            // The volume is only ever lowered here, and the flag is set only then, so restore does
            // nothing otherwise.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAdVolume, 0);
            mVolumeChanged = true;
        }
    }

    /**
     * Restores the device to the volume previously saved when lowering the volume for the ad.
     */
    public void restoreVolume() {
        if (mVolumeChanged) {
            int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Restore only if the volume is still what the ad set, so a change the user made
            // during the ad is kept.
            if (currentVolume == mAdVolume) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mPreviousVolume, 0);
            }
        }
        // Cleared even when nothing was restored, so a repeated call does nothing.
        mVolumeChanged = false;
    }


    /**
     * Determine whether ads should be muted at this time.
     *
     * @return true if the ringer mode is set to Silent or Vibrate mode
     */
    private boolean shouldMute() {
        return mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT ||
               mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
    }


    private final AudioManager mAudioManager;
    private int mPreviousVolume;
    private int mAdVolume;
    private boolean mVolumeChanged = false;
}
