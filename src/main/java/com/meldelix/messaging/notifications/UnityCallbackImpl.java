/*
 * Implements GameCallback by forwarding each push event to Unity. Every callback builds a JSON
 * message carrying the matching callback id plus the event data, then sends it with
 * UnityPlayer.UnitySendMessage to InvokeCallback on the PluginCallbackBridge game object. The ids
 * start as empty strings and are set together by setCallbackIds, so messages sent before that call
 * carry an empty callbackId. A JSONException while building a message is logged, and that event is
 * not sent.
 */
package com.meldelix.messaging.notifications;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityCallbackImpl implements GameCallback
{
    private static final  String LOG_TAG = "ZdkNotif_UnityCallback";
    /**
     * Every message targets this Unity GameObject name and the method name below.
     */
    private static final  String CallbackGameObject = "PluginCallbackBridge";
    private static final  String CallbackFunction = "InvokeCallback";

    private String CallbackID_Push_Token_Received    = "";
    private String CallbackID_Push_Reg_Failed        = "";
    private String CallbackID_Notifications_Received = "";
    private String CallbackID_Notification_Clicked   = "";
    private String CallbackID_Push_Consent_status    = "";

    /**
     * Stores the strings echoed back as "callbackId", one per event kind, in parameter order:
     * token, registration failure, received, clicked, consent.
     */
    public void setCallbackIds(String pushTokenId, String pushFailedId, String receivedId, String clickedId, String consentStatus)
    {
        Log.i(LOG_TAG, "setCallbackIds invoked");
        CallbackID_Push_Token_Received    = pushTokenId;
        CallbackID_Push_Reg_Failed        = pushFailedId;
        CallbackID_Notifications_Received = receivedId;
        CallbackID_Notification_Clicked   = clickedId;
        CallbackID_Push_Consent_status    = consentStatus;
    }

    @Override
    public void PushTokenReceived(String PushProviderName, String Token)
    {
        try
        {
            JSONObject msg = new JSONObject();
            msg.put("callbackId",  CallbackID_Push_Token_Received);

            JSONObject token = new JSONObject();
            token.put("provider",  PushProviderName);
            token.put("token", Token);

            // Resulting message shape is {"callbackId": id, "data": {"provider": name, "token":
            // token}}.
            msg.put("data", token);

            UnityPlayer.UnitySendMessage(CallbackGameObject, CallbackFunction, msg.toString());
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "PushTokenReceived failed " + e.toString());
        }
    }

    @Override
    public void PushRegistrationFailed(String Error)
    {
        try
        {
            JSONObject msg = new JSONObject();
            msg.put("callbackId",  CallbackID_Push_Reg_Failed);
            // Unlike the other callbacks, the error sits at the top level under "error" rather
            // than inside "data".
            msg.put("error",       Error);

            Log.d(LOG_TAG, "Sending PushRegistrationFailed " + Error);
            UnityPlayer.UnitySendMessage(CallbackGameObject, CallbackFunction, msg.toString());
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "PushRegistrationFailed " + e.toString());
        }
    }

    @Override
    public void PushNotificationReceived(NotificationData[] Notifications)
    {
        // A null array sends nothing, while an empty array still sends a message with an empty
        // "data" array.
        if(Notifications == null)
        {
            Log.e(LOG_TAG, "PushNotificationReceived callback with empty data");
            return;
        }

        try
        {
            Log.d(LOG_TAG, "Sending PN's received to game " + Notifications.length);
            JSONObject msg = new JSONObject();
            msg.put("callbackId",  CallbackID_Notifications_Received);

            // Construct the PNs in a JSON array
            JSONArray pnArray = new JSONArray();
            for(NotificationData n : Notifications)
            {
                pnArray.put( n.toJsonObject() );
            }
            msg.put("data", pnArray);

            UnityPlayer.UnitySendMessage(CallbackGameObject, CallbackFunction, msg.toString());
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "PushNotificationReceived failed " + e.toString());
        }
    }

    @Override
    public void PushOpened(NotificationData Notification, int ctaId)
    {
        try
        {
            JSONObject msg = new JSONObject();
            msg.put("callbackId",  CallbackID_Notification_Clicked);

            JSONObject data = Notification.toJsonObject();
            // A ctaId of -1 is omitted, so this "data" object matches the JSON that
            // NotificationsStore.setClickedPN persists for the same inputs.
            if(ctaId != -1)
            {
                data.put("ctaId",  ctaId);
            }
            msg.put("data", data);

            // Serialized once, so the logged string is exactly the one sent.
            String dataStr = msg.toString();
            Log.d(LOG_TAG, "Push clicked serialized data " + dataStr );
            
            UnityPlayer.UnitySendMessage(CallbackGameObject, CallbackFunction, dataStr);
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "PushOpened failed " + e.toString());
        }
    }

    @Override
    public void PushConsentStatus(boolean status, String source)
    {
        try
        {
            Log.d(LOG_TAG, "Sending PN consent status to game " + status + " " + source);

            JSONObject msg = new JSONObject();
            msg.put("callbackId",  CallbackID_Push_Consent_status);

            JSONObject data = new JSONObject();
            // The status goes out as the string "true" or "false", not a JSON boolean, and source
            // is sent under the key "mode".
            data.put("status",  status ? "true" : "false");
            data.put("mode",    source);

            msg.put("data", data);

            UnityPlayer.UnitySendMessage(CallbackGameObject, CallbackFunction, msg.toString());
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "PushConsentStatus failed " + e.toString());
        }
    }
}
