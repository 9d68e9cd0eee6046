package com.meldelix.sdk.mobileads.unity;

/**
 * Marks the classes of the UniZade bridge that the game's C# scripts call through JNI.
 */
public interface UniZadeUnityNativeInterface {
}
