/*
 * Creates the Amazon billing service with Unity's current activity as context, sending its
 * messages to the named Unity GameObject.
 */
package inapppurchase.meldelix.com.androidbillingpluginlibrary.unity

import android.content.Context

import com.unity3d.player.UnityPlayer

import inapppurchase.meldelix.com.androidbillingpluginlibrary.AmazonBillingService

class AmazonBillingServiceUnity internal constructor(gameObjectName: String) : AmazonBillingService(UnityPlayer.currentActivity as Context, NativeMessageHandlerUnity(gameObjectName))
