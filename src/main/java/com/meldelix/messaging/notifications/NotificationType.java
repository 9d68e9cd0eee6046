package com.meldelix.messaging.notifications;

/**
 * The layout of a notification (payload key mer-pn-type).
 */
public enum NotificationType {
    STANDARD,
    CUSTOM_IMAGE,
    CUSTOM_IMAGE_TEXT
}
