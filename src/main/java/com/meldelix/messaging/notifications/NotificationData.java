/*
 * Parses a push payload into display and click-handling fields in one of three layouts: remote
 * with an "android" wrapper object, remote with flat top-level keys, or the local layout that
 * toJsonObject writes. Both constructors funnel into loadInstance. It fills temporaries with
 * defaults and copies them into fields only after checking that a title or text exists. The
 * serialized local form lets a notification travel as an intent string extra and be rebuilt with
 * isRemotePayload false, as the receiver and activities do.
 */
package com.meldelix.messaging.notifications;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationData {
    /**
     * Package-private so that other classes read them directly, for example clickURL and
     * ctaButtons in the trampoline activity.
     */
    String title, text, mediaURL, mediaIconURL, clickURL, subTitle;
    /**
     * Set only for a remote payload whose type is CUSTOM_IMAGE_TEXT. toJsonObject does not write
     * it, so a rebuilt local instance leaves it null.
     */
    CustomNotificationData customNotificationData;
    /**
     * Holds every top-level payload key except "android" and keys starting with "mer-".
     */
    HashMap<String, String> userData;
    private Integer zdkRichPnFlag;
    NotificationAction clickAction;
    private  final String LOG_TAG = "ZdkNotificationData";
    /**
     * The empty initial list is replaced by loadInstance.
     */
    List<NotificationCTAButton> ctaButtons = new ArrayList<>();
    NotificationType notificationType;
    /**
     * These keys all start with "mer-", so getUserDataHashMap never copies them into userData;
     * they are read from the payload itself.
     */
    private final String RICH_PN_MEDIA_KEY = "mer-rn-url";
    private final String RICH_PN_ICON_KEY = "mer-rn-ic-url";
    private final String RICH_PN_FLAG_KEY = "mer-rn";
    private final String RICH_PN_TITLE_KEY = "mer-subject";
    private final String RICH_PN_TEXT_KEY = "mer-alert";
    private final String PN_SUB_TITLE_KEY = "mer-subtitle";
    private final String PN_TITLE_KEY = "subject";
    private final String PN_TEXT_KEY = "alert";
    private final String PN_ACTION_KEY = "mer-click";
    private final String PN_URL_KEY = "mer-click-url";
    /**
     * Three fixed button slots, each with a name, a click action and a URL key.
     */
    private final String PN_BTN1_CTA_NAME_KEY = "mer-cta-1";
    private final String PN_BTN1_CTA_ACTION_KEY = "mer-cta-1-click";
    private final String PN_BTN1_CTA_URL_KEY = "mer-cta-1-url";
    private final String PN_BTN2_CTA_NAME_KEY = "mer-cta-2";
    private final String PN_BTN2_CTA_ACTION_KEY = "mer-cta-2-click";
    private final String PN_BTN2_CTA_URL_KEY = "mer-cta-2-url";
    private final String PN_BTN3_CTA_NAME_KEY = "mer-cta-3";
    private final String PN_BTN3_CTA_ACTION_KEY = "mer-cta-3-click";
    private final String PN_BTN3_CTA_URL_KEY = "mer-cta-3-url";
    private final String PN_TYPE = "mer-pn-type";

    /**
     *
     * @param payload String payload of the remote/local PN
     * @param isRemotePayload for remote PN's, payload would be in different format as compared to local PN's, so flag needs to be passed here
     * @throws JSONException
     */
    NotificationData(String payload, boolean isRemotePayload) throws JSONException {
        loadInstance(new JSONObject(payload),isRemotePayload);
    }

    /**
     * Every map value is a String, so optJSONObject("android") yields null and a map payload
     * always takes the flat-key branch.
     */
    NotificationData(Map<String, String> payload) throws JSONException {
        loadInstance(new JSONObject(payload), true);
    }

    private void loadInstance(JSONObject notificationPayload, boolean isRemote) throws JSONException {
        // These defaults stand when a key is absent: empty strings, flag 0, launch action and
        // standard type.
        String tempTitle = "", tempMsg = "", tempMediaURL = "", tempIconURL = "", tempSubTitle = "";
        HashMap<String, String> tempUserData;
        int tempZdkRichPnFlag = 0;
        NotificationAction tempClickAction = NotificationAction.ACTION_LAUNCH;
        String tempClickURL = "";
        List<NotificationCTAButton> tempCtaButtons = new ArrayList<>();
        NotificationType tempNotificationType = NotificationType.STANDARD;
        if(isRemote) {
            // An "android" object selects the wrapped layout. Only title and text come from inside
            // it; every other field still comes from the top level.
            JSONObject androidPnWrapperPayload = notificationPayload.optJSONObject("android");
            if (androidPnWrapperPayload != null) {
                tempTitle = androidPnWrapperPayload.optString(PN_TITLE_KEY, "");
                tempMsg = androidPnWrapperPayload.optString(PN_TEXT_KEY, "");
                tempUserData = getUserDataHashMap(notificationPayload);
                tempMediaURL = notificationPayload.optString(RICH_PN_MEDIA_KEY, "");
                tempIconURL = notificationPayload.optString(RICH_PN_ICON_KEY, "");
                // optInt accepts a number or a numeric string and falls back to 0 otherwise.
                tempZdkRichPnFlag = notificationPayload.optInt(RICH_PN_FLAG_KEY, 0);
                tempSubTitle = notificationPayload.optString(PN_SUB_TITLE_KEY, "");
                tempClickAction = getActionFromPayload(notificationPayload.optString(PN_ACTION_KEY, ""));
                tempClickURL = notificationPayload.optString(PN_URL_KEY, "");
                tempCtaButtons = parseCTAButtonsFromPayload(notificationPayload);
                tempNotificationType = getPNTypeFromPayload(notificationPayload.optString(PN_TYPE,""));
                if (tempNotificationType == NotificationType.CUSTOM_IMAGE_TEXT){
                    customNotificationData = parseCustomPNFromPayload(notificationPayload);
                }
            }
            else {
                // The flat layout takes title and text from mer-subject and mer-alert instead of
                // subject and alert.
                Log.i(LOG_TAG, "Attempting to fetch fcm v1 payload");
                tempTitle = notificationPayload.optString(RICH_PN_TITLE_KEY, "");
                tempMsg = notificationPayload.optString(RICH_PN_TEXT_KEY, "");
                tempMediaURL = notificationPayload.optString(RICH_PN_MEDIA_KEY, "");
                tempIconURL = notificationPayload.optString(RICH_PN_ICON_KEY, "");
                // The flag is read as a string and parsed. A non-numeric value throws
                // NumberFormatException, not JSONException, so callers that catch only
                // JSONException do not catch it.
                tempZdkRichPnFlag = Integer.parseInt(notificationPayload.optString(RICH_PN_FLAG_KEY, "0"));
                tempSubTitle = notificationPayload.optString(PN_SUB_TITLE_KEY, "");
                tempUserData = getUserDataHashMap(notificationPayload);
                tempClickAction = getActionFromPayload(notificationPayload.optString(PN_ACTION_KEY, ""));
                tempClickURL = notificationPayload.optString(PN_URL_KEY, "");
                tempCtaButtons = parseCTAButtonsFromPayload(notificationPayload);
                tempNotificationType = getPNTypeFromPayload(notificationPayload.optString(PN_TYPE,""));
                if (tempNotificationType == NotificationType.CUSTOM_IMAGE_TEXT){
                    customNotificationData = parseCustomPNFromPayload(notificationPayload);
                }
            }
        }
        else
        {
            // These keys match the ones toJsonObject writes, so this branch reads back a
            // serialized instance.
            tempTitle = notificationPayload.optString("title", "");
            tempMsg = notificationPayload.optString("text", "");
            tempMediaURL = notificationPayload.optString("media", "");
            tempIconURL = notificationPayload.optString("icon", "");
            tempZdkRichPnFlag = notificationPayload.optInt("richpn", 0);
            tempSubTitle = notificationPayload.optString("subtitle", "");
            // getJSONObject throws if "userdata" is missing. toJsonObject always writes it, so
            // serialized instances satisfy this.
            tempUserData = getUserDataHashMap(notificationPayload.getJSONObject("userdata"));
            if(tempMediaURL.isEmpty() && tempUserData.containsKey(RICH_PN_MEDIA_KEY))
                tempMediaURL = tempUserData.get(RICH_PN_MEDIA_KEY);
            if(tempIconURL.isEmpty() && tempUserData.containsKey(RICH_PN_ICON_KEY))
                tempIconURL = tempUserData.get(RICH_PN_ICON_KEY);
            if(tempZdkRichPnFlag == 0 && tempUserData.containsKey(RICH_PN_FLAG_KEY))
                tempZdkRichPnFlag = Integer.parseInt(Objects.requireNonNull(tempUserData.get(RICH_PN_FLAG_KEY)));
            // toJsonObject stores the action as the enum ordinal; it is mapped back here, and a
            // missing key gives 0.
            tempClickAction = NotificationAction.fromInt(notificationPayload.optInt("action", 0));
            tempClickURL = notificationPayload.optString("action-url", "");
            // "cta-btns" is written only when there is at least one button, so its absence leaves
            // an empty list. Type is never read in this layout and stays STANDARD.
            if (notificationPayload.has("cta-btns")) {
                tempCtaButtons = parseCTAButtonsFromSharedPreferences(notificationPayload.getJSONArray("cta-btns"));
            }
        }
        // For example, a wrapped payload whose "android" object has neither subject nor alert
        // fails here, and no field has been assigned yet.
        if(tempTitle.isEmpty() && tempMsg.isEmpty()){
            throw new JSONException("PN has neither title nor text");
        }
        title= tempTitle;
        text = tempMsg;
        userData = tempUserData;
        mediaURL = tempMediaURL;
        mediaIconURL = tempIconURL;
        zdkRichPnFlag = tempZdkRichPnFlag;
        clickAction = tempClickAction;
        clickURL = tempClickURL;
        ctaButtons = tempCtaButtons;
        subTitle = tempSubTitle;
        notificationType = tempNotificationType;
    }

    /**
     * Values are read with getString. A key with a "mer-" prefix is skipped, so a payload
     * {"a":"1","mer-rn":"1"} yields {a=1}.
     */
    private HashMap<String, String> getUserDataHashMap(JSONObject remoteNotificationPayload) throws JSONException {
        HashMap<String, String> userData = new HashMap<>();
        Iterator<String> keys = remoteNotificationPayload.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.equals("android") && !key.startsWith("mer-")){
               userData.put(key, remoteNotificationPayload.getString(key));
            }
        }
        return userData;
    }

    private JSONObject userDataToJson() throws JSONException {
        JSONObject jsonData = new JSONObject();
        for(Map.Entry<String, String> entry:userData.entrySet()){
            if(!entry.getKey().startsWith("mer-")) {
                jsonData.put(entry.getKey(), entry.getValue());
            }
        }
        return jsonData;
    }

    /**
     * Returns an empty string when serialization failed and toJsonObject returned null.
     */
    public String toJsonString() {
        JSONObject jsonObject = toJsonObject();
        if(jsonObject != null)
            return jsonObject.toString();
        else
            return "";
    }

    /**
     * Writes the local layout that the non-remote branch of loadInstance reads. Media, icon and
     * subtitle are omitted when empty; notification type and custom data are not written.
     */
    public JSONObject toJsonObject() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("title",title);
            jsonObject.put("text",text);
            if(!mediaURL.isEmpty()){
                jsonObject.put("media",mediaURL);
            }
            if(!mediaIconURL.isEmpty()){
                jsonObject.put("icon",mediaIconURL);
            }
            jsonObject.put("richpn",zdkRichPnFlag);
            jsonObject.put("userdata",userDataToJson());
            // Stored as the ordinal and read back with NotificationAction.fromInt.
            jsonObject.put("action",clickAction.ordinal());
            jsonObject.put("action-url",clickURL);
            if(!subTitle.isEmpty()) jsonObject.put("subtitle",subTitle);
            if(ctaButtons.size() > 0) {
                JSONArray ctaButtonsJsonArray = new JSONArray();
                for (int i = 0; i < ctaButtons.size(); i++) {
                    ctaButtonsJsonArray.put(ctaButtons.get(i).toJsonObject());
                }
                jsonObject.put("cta-btns", ctaButtonsJsonArray);
            }

            return jsonObject;
        }
        catch (JSONException e){
            Log.e(LOG_TAG,"JsonException in toJsonObject" + e.toString());
            //we should never reach here
            return null;
        }
    }

    /**
     * Reads the stored button array in order. If one element is malformed, the error is logged and
     * the buttons parsed before it are returned; with a bad second entry, the list has one button.
     */
    private List<NotificationCTAButton> parseCTAButtonsFromSharedPreferences(JSONArray ctaButtonsJsonArray){
        List<NotificationCTAButton> tempList = new ArrayList<>();
        try {
            for(int i=0;i<ctaButtonsJsonArray.length();i++){
                JSONObject ctaButtonJson = ctaButtonsJsonArray.getJSONObject(i);
                tempList.add(new NotificationCTAButton(ctaButtonJson));
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG,"JsonException in getCTAButtons" + e.toString());
        }
        return tempList;
    }

    /**
     * Matching is exact and case-sensitive: "redirect" gives ACTION_OPEN_URL, while an empty
     * string, "Redirect" or any unknown value gives ACTION_LAUNCH.
     */
    private NotificationAction getActionFromPayload(String clickAction)
    {
        if(clickAction.length() == 0)
        {
            return NotificationAction.ACTION_LAUNCH;
        }
        switch (clickAction)
        {
            case "redirect": return NotificationAction.ACTION_OPEN_URL;
            case "dismiss": return NotificationAction.ACTION_DISMISS;
            case "default": return NotificationAction.ACTION_LAUNCH;
            case "deeplink": return NotificationAction.ACTION_DEEPLINK;
        }
        return NotificationAction.ACTION_LAUNCH;
    }

    /**
     * Any unrecognized value, including the empty default, gives STANDARD.
     */
    private NotificationType getPNTypeFromPayload(String pnType)
    {
        switch (pnType)
        {
            case "custom_image" : return  NotificationType.CUSTOM_IMAGE;
            case "custom_image_text" : return NotificationType.CUSTOM_IMAGE_TEXT;
            default: return NotificationType.STANDARD;
        }
    }

    public Integer getZdkRichPnFlag() {
        return zdkRichPnFlag;
    }

    /**
     * Adds a button only for a slot whose click-action key is present; name and URL default to
     * empty. List positions are compacted: a payload with only slots 2 and 3 yields indices 0 and
     * 1, and these indices are the ones the trampoline uses to look up a button.
     */
    private List<NotificationCTAButton> parseCTAButtonsFromPayload(JSONObject remoteNotificationPayload) {
        List<NotificationCTAButton> ctaButtons = new ArrayList<>();
        if(remoteNotificationPayload.has(PN_BTN1_CTA_ACTION_KEY)) {
            NotificationAction tempClickAction = getActionFromPayload(remoteNotificationPayload.optString(PN_BTN1_CTA_ACTION_KEY, ""));
            ctaButtons.add(new NotificationCTAButton(remoteNotificationPayload.optString(PN_BTN1_CTA_NAME_KEY, ""), tempClickAction, remoteNotificationPayload.optString(PN_BTN1_CTA_URL_KEY, "")));
        }
        if(remoteNotificationPayload.has(PN_BTN2_CTA_ACTION_KEY)) {
            NotificationAction tempClickAction;
            tempClickAction = getActionFromPayload(remoteNotificationPayload.optString(PN_BTN2_CTA_ACTION_KEY, ""));
            ctaButtons.add(new NotificationCTAButton(remoteNotificationPayload.optString(PN_BTN2_CTA_NAME_KEY, ""), tempClickAction, remoteNotificationPayload.optString(PN_BTN2_CTA_URL_KEY, "")));
        }
        if(remoteNotificationPayload.has(PN_BTN3_CTA_ACTION_KEY)) {
            NotificationAction tempClickAction;
            tempClickAction = getActionFromPayload(remoteNotificationPayload.optString(PN_BTN3_CTA_ACTION_KEY, ""));
            ctaButtons.add(new NotificationCTAButton(remoteNotificationPayload.optString(PN_BTN3_CTA_NAME_KEY, ""), tempClickAction, remoteNotificationPayload.optString(PN_BTN3_CTA_URL_KEY, "")));
        }
        return ctaButtons;
    }

    private CustomNotificationData parseCustomPNFromPayload(JSONObject jsonPayload) {
       return new CustomNotificationData(jsonPayload);
    }
}
