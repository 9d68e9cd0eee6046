package com.meldelix.sdk.mobileads.unity;

/**
 * Marks the classes of the Unity bridge that the game's C# scripts call through JNI.
 */
public interface UnityNativeInterface {
}
