/*
 * Sends each JSON message from the billing code to Unity by calling InvokeCallback on the
 * GameObject named at construction.
 */
package inapppurchase.meldelix.com.androidbillingpluginlibrary.unity

import com.unity3d.player.UnityPlayer

import inapppurchase.meldelix.com.androidbillingpluginlibrary.NativeMessageHandler

class NativeMessageHandlerUnity(private val gameObjectName: String) : NativeMessageHandler() {

    override fun SendMessage(jsonString: String?) {
        UnityPlayer.UnitySendMessage(gameObjectName, "InvokeCallback", jsonString)
    }
}
