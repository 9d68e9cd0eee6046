/*
 * Forwards rewarded-ad lifecycle callbacks to a Unity game object as colon-separated string
 * messages sent through UnityHelper. Every callback first checks that both the RewardedAd and the
 * game object name are non-null, and drops the event if either is null. Click, display, expiry and
 * display-failure callbacks share sendMessageInBackground. Dismissal adds a credit flag, load
 * failure sends only the hash, and the memory-threshold failure adds the message text. Loading
 * sends a structured message with the ad's loaded details. Send failures are caught and written to
 * the Android log, except on the load path.
 */
package com.meldelix.sdk.mobileads.unity;

import android.util.Log;

import com.meldelix.sdk.mobileads.RewardedAd;
import com.meldelix.sdk.mobileads.RewardedAdDelegate;
import com.meldelix.sdk.mobileads.RewardedController;

public class UnityRewardedAdDelegate implements RewardedAdDelegate, UnityNativeInterface {
    private static final String TAG = "UnityRewardedAdDelegate";
    private static final String EMPTY_STRING = "";

    /**
     * The ad's hashCode starts every message this class sends. This field and m_unityObjectName
     * are set only in the constructor.
     */
    private RewardedAd m_rewardedAd;
    private String m_unityObjectName;

    public UnityRewardedAdDelegate(final RewardedAd rewardedAd, final String gameObjectName) {
        m_rewardedAd = rewardedAd;
        m_unityObjectName = gameObjectName;
    }

    /**
     * A null surface name becomes an empty string so the colon-separated fields keep their
     * positions, e.g. hash 42, null surface and id "abc" give "42::abc".
     */
    private String formatSurfaceName(final String surfaceName) {
        return surfaceName == null ? EMPTY_STRING : surfaceName;
    }

    // RewardedAdDelegate methods
    public void onClickedAd(final RewardedController controller) {
        sendMessageInBackground(controller, "OnRewardedAdClicked");
    }

    public void onDismissedAd(final RewardedController controller) {
        if (m_rewardedAd != null && m_unityObjectName != null) {
            // Computed before the try so the catch block can include it in the log. A null
            // controller yields an empty id, and the getSurfaceName call below then throws inside
            // the try, where it is only logged.
            String impressionId = getImpressionId(controller);
            // Ad dismissed, send the hashcode of the rewarded ad, etc details
            try {
                String surfaceName = controller.getSurfaceName();
                // Credit is sent as 1 or 0, giving e.g. "42:1:main:abc" for hash 42, credit
                // granted, surface "main" and impression id "abc".
                int creditGranted = controller.getRewardCreditGranted() ? 1 : 0;
                int rewardedHashCode = m_rewardedAd.hashCode();

                // Append the impressionId to the end of string
                UnityHelper.sendMessageInBackground(m_unityObjectName, "OnRewardedAdDismissed",
                        rewardedHashCode + ":" + creditGranted + ":" + formatSurfaceName(surfaceName) + ":" + impressionId);
            } catch (Throwable e) {
                logError("OnRewardedAdDismissed", impressionId, e);
            }
        }
    }

    public void onDisplayedAd(final RewardedController controller) {
        sendMessageInBackground(controller, "OnRewardedAdDisplayed");
    }

    @Override
    public void onExpiredAd(RewardedController controller) {
        sendMessageInBackground(controller, "OnRewardedAdExpired");
    }

    public void onFailedToDisplayAd(final RewardedController controller) {
        sendMessageInBackground(controller, "OnRewardedAdFailedToDisplay");
    }

    /**
     * Only the ad's hash is sent, e.g. "42"; the surfaceName argument is not part of the message.
     * There is no impression id here, so logError receives null and leaves that part out.
     */
    public void onFailedToLoadAd(final String surfaceName) {
        if (m_rewardedAd == null || m_unityObjectName == null) {
            return;
        }
        try {
            int rewardedHashCode = m_rewardedAd.hashCode();
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnRewardedAdFailedToLoad", String.valueOf(rewardedHashCode));
        } catch (Throwable e) {
            logError("OnRewardedAdFailedToLoad", null, e);
        }
    }

    public void onLoadedAd(final RewardedController controller) {
        sendJsonMessageInBackground(controller, "OnRewardedAdLoaded");
    }

    public void onFailedMemoryThreshold(String message, String errorCode, String surfaceName) {
        if (m_rewardedAd == null || m_unityObjectName == null) {
            return;
        }
        try {
            int rewardedHashCode = m_rewardedAd.hashCode();
            // Sends hash:message:surface, e.g. "42:low memory:main"; errorCode is not included.
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnRewardedAdFailedMemoryThreshold", String.valueOf(rewardedHashCode) + ":"
                    + message + ":" + formatSurfaceName(surfaceName));
        } catch (Throwable e) {
            logError("OnRewardedAdFailedMemoryThreshold", null, e);
        }
    }

    /**
     * The payload is hash:surface:impressionId, e.g. "42:main:abc".
     */
    private void sendMessageInBackground(final RewardedController controller, final String messageName) {
        if (m_rewardedAd != null && m_unityObjectName != null) {
            String impressionId = getImpressionId(controller);
            try {
                String surfaceName = controller.getSurfaceName();
                int rewardedHashCode = m_rewardedAd.hashCode();

                // Append the impressionId to the end of the message
                UnityHelper.sendMessageInBackground(m_unityObjectName, messageName,
                        rewardedHashCode + ":" + formatSurfaceName(surfaceName) + ":" + impressionId);
            } catch (Throwable e) {
                logError(messageName, impressionId, e);
            }
        }
    }

    /**
     * Unlike the other paths, this uses UnityHelper.sendNativeAdMessageInBackground with separate
     * fields instead of a joined string and passes the ad's getLoadedAdDetails(). It has no
     * try/catch, so any exception reaches the caller of onLoadedAd.
     */
    private void sendJsonMessageInBackground(final RewardedController controller, final String messageName) {
        if (m_rewardedAd != null && m_unityObjectName != null) {
            String unityGameObjectName = m_unityObjectName;
            int rewardedHashCode = m_rewardedAd.hashCode();
            String surfaceName = formatSurfaceName(controller.getSurfaceName());
            String impressionId = getImpressionId(controller);

            UnityHelper.sendNativeAdMessageInBackground(unityGameObjectName, messageName, rewardedHashCode, surfaceName, impressionId, "",
                    m_rewardedAd.getLoadedAdDetails(), "");
        }
    }

    private String getImpressionId(RewardedController controller) {
        // Asks the controller for the id derived from its own ad result and request id; a null
        // controller maps to an empty string.
        return controller == null ? EMPTY_STRING : controller.getImpressionId(controller.getAdResult(), controller.getRequestId());
    }

    private void logError(String messageName, String impressionId, Throwable e) {
        StringBuffer errorMessageBuilder = new StringBuffer();
        errorMessageBuilder.append("Failed to send Unity message ").append(messageName).append(" due to ").append(e.getMessage());
        // A null impressionId leaves the suffix off, e.g. "Failed to send Unity message
        // OnRewardedAdFailedToLoad due to <exception message>".
        if (impressionId != null) {
            errorMessageBuilder.append(" with impressionId ").append(impressionId);
        }

        Log.e(TAG, errorMessageBuilder.toString());
    }

}
