package com.meldelix.messaging.notifications;

/**
 * What the plug-in tells the game: implemented by UnityCallbackImpl.
 */
public interface GameCallback {

    void PushTokenReceived(String PushProviderName, String Token);

    void PushRegistrationFailed(String Error);

    void PushNotificationReceived(NotificationData[] Notifications);

    void PushOpened(NotificationData Notification, int ctaId);

    void PushConsentStatus(boolean status, String source);
}
