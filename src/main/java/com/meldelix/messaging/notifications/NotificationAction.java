package com.meldelix.messaging.notifications;

/**
 * What tapping a notification or one of its CTA buttons does; stored as its ordinal.
 */
public enum NotificationAction {
    ACTION_LAUNCH,
    ACTION_OPEN_URL,
    ACTION_DISMISS,
    ACTION_DEEPLINK;

    public static NotificationAction fromInt(int action) {
        return values()[action];
    }
}
