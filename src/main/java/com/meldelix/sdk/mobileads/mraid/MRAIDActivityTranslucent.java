/*
 * Declares a subclass of MRAIDActivity that adds no members, so it inherits all of MRAIDActivity's
 * behavior unchanged.
 */
package com.meldelix.sdk.mobileads.mraid;

public class MRAIDActivityTranslucent extends MRAIDActivity {
}
