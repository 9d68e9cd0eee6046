/*
 * Builds the Google Play billing bridge for Unity, passing key and callbacks through, supplying
 * Unity's current activity, and sending messages to the named GameObject.
 */
package inapppurchase.meldelix.com.androidbillingpluginlibrary.unity

import com.unity3d.player.UnityPlayer

import inapppurchase.meldelix.com.androidbillingpluginlibrary.GooglePlayBillingBridge

class GooglePlayBillingBridgeUnity internal constructor(gameObjectName: String, publicKey: String?, callbacks: String) : GooglePlayBillingBridge(publicKey, callbacks, UnityPlayer.currentActivity, NativeMessageHandlerUnity(gameObjectName))
