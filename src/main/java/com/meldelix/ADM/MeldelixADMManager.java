/*
 * Connects ADM registration to Unity. _RegisterForADM obtains or requests a registration id, and
 * each outcome is reported as a JSON string sent by UnitySendMessage to the HandleCallbacks method
 * of the MeldelixUnityCallbacks object. The callback key stored by _RegisterForADM is read later
 * by sendRegistrationId and sendRegistrationError, which the intent service calls when ADM
 * answers, so registration must start here for those replies to carry the right key.
 */
package com.meldelix.ADM;

import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class MeldelixADMManager {
  private static final String TAG = "MeldelixADM";
  private static final String mUnityObject = "MeldelixUnityCallbacks";
  private static final String mUnityMethod = "HandleCallbacks";

  /**
   * Shared between the registration request and the later asynchronous replies; it stays null
   * until the UI-thread task in _RegisterForADM has run.
   */
  private static String registerCallbackKey;


  public static void _RegisterForADM(final MeldelixUnityActivity activity, final String callbackKey) {

    // ADM work is posted to the activity's UI thread, so this method returns before registration
    // starts.
    activity.runOnUiThread(
        new Runnable() {

          @Override
          public void run() {
            Log.d(TAG, "******Calling _RegisterForADM");
            try {
              // If the ADM library is absent this throws, and the catch blocks fall through to the
              // not-supported reply; catching Error also covers linkage failures such as
              // NoClassDefFoundError.
              Class.forName("com.amazon.device.messaging.ADM");
              registerCallbackKey = callbackKey;
              ADM adm = new ADM(activity);
              if (adm.isSupported()) {
                final String registrationId = adm.getRegistrationId();
                // No stored id means a fresh registration whose result arrives later through the
                // intent service's onRegistered; an existing id is reported to Unity at once.
                if (registrationId == null) {
                  // register only if registrationId not available
                  Log.d(TAG, "Start ADM Register");
                  adm.startRegister();
                } else {
                  Log.d(TAG, "ADM already have Registration Id :" + registrationId);
                  sendRegistrationId(registrationId);
                }
                // Returning here means the not-supported reply below is sent only when ADM is
                // unsupported or an exception occurred.
                return;
              }
            } catch (Exception e) {
              Log.e(TAG, "ADM register failed");
              e.printStackTrace();
            } catch (Error e) {
              Log.e(TAG, "ADM register failed");
              e.printStackTrace();
            }
            Log.d(TAG, "You cannot register for ADM since the device is not supported");
            Map<String, Object> sendBackRegistrationData = new HashMap<>();

            sendBackRegistrationData.put("callbackKey", callbackKey);
            sendBackRegistrationData.put("responseError", "You cannot register for ADM since the device is not supported");
            Type gsonType = new TypeToken<HashMap<String, Object>>(){}.getType();
            String gsonString = new Gson().toJson(sendBackRegistrationData, gsonType);
            Log.d(TAG, "******sending back the registrationId after registering with ADM: " + gsonString);

            UnityPlayer.UnitySendMessage(MeldelixADMManager.mUnityObject, MeldelixADMManager.mUnityMethod, gsonString);
            return;
          }
        });
  }


  /**
   * Builds JSON of the form {"callbackKey":key,"response":{"deviceToken":id,"transport":"ADM"}}
   * and sends it to Unity.
   */
  public static void sendRegistrationId(final String registrationId) {
    Map<String, Object> sendBackRegistrationData = new HashMap<>();

    sendBackRegistrationData.put("callbackKey", registerCallbackKey);
    Map<String, Object> response = new HashMap<>();
    response.put("deviceToken" , registrationId);
    response.put("transport" , "ADM");
    sendBackRegistrationData.put("response", response);
    Type gsonType = new TypeToken<HashMap<String, Object>>(){}.getType();
    String gsonString = new Gson().toJson(sendBackRegistrationData, gsonType);
    Log.d(TAG, "******sending back the registrationId after registering with ADM: " + gsonString);

    UnityPlayer.UnitySendMessage(MeldelixADMManager.mUnityObject, MeldelixADMManager.mUnityMethod, gsonString);
  }

  /**
   * Sends {"callbackKey":key,"responseError":text}, the same shape used for the unsupported-device
   * reply.
   */
  public static void sendRegistrationError(String errorText) {
    Map<String, Object> sendBackRegistrationData = new HashMap<>();

    sendBackRegistrationData.put("callbackKey", registerCallbackKey);
    sendBackRegistrationData.put("responseError", errorText);
    Type gsonType = new TypeToken<HashMap<String, Object>>(){}.getType();
    String gsonString = new Gson().toJson(sendBackRegistrationData, gsonType);
    Log.d(TAG, "******sending back the registration error after registering with ADM: " + gsonString);

    UnityPlayer.UnitySendMessage(MeldelixADMManager.mUnityObject, MeldelixADMManager.mUnityMethod, gsonString);

  }

}
