/*
 * Persists push-notification state in one private SharedPreferences file: the last received
 * payload, the last clicked notification as JSON, and a rolling notification id counter. Writes
 * use apply(), so they are committed to disk asynchronously while the in-memory preferences see
 * them at once. getClickedPN always clears its entry after reading, and getReceivedPN clears only
 * when asked, so a consumed notification is not returned twice.
 */
package com.meldelix.messaging.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsStore
{
    private static final String LOG_TAG = "ZdkNotif_Store";

    private static final String PREF_NAME = "_zdk_messaging_notifications_pref_";

    private static final String PN_ID_KEY = "_zdk_last_pn_id_";
    private static final String PN_RECEIVED_KEY = "_zdk_pn_received_";
    private static final String PN_CLICKED_KEY = "_zdk_pn_clicked_";

    public void setReceivedPN(Context context, String pnPayload)
    {
        Log.i(LOG_TAG, "Setting received PN " + pnPayload);
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(PN_RECEIVED_KEY, pnPayload );
        edit.apply();
    }

    public String getReceivedPN(Context context, boolean clear)
    {
        Log.i(LOG_TAG, "getReceivedPN " + clear);
        SharedPreferences      pref   = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // An absent entry yields the empty string, never null.
        String                 pnPayload = pref.getString(PN_RECEIVED_KEY, "");

        if(clear) pref.edit().remove(PN_RECEIVED_KEY).apply();

        return pnPayload;
    }

    public void setClickedPN(Context context, NotificationData data, int ctaId)
    {
        try
        {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();

            JSONObject object = data.toJsonObject();
            // A ctaId of -1 leaves the "ctaId" key out of the stored JSON.
            if(ctaId != -1)
            {
                object.put("ctaId", ctaId);
            }
            String                 pnPayload = object.toString();

            Log.d(LOG_TAG, "Setting clicked PN " + pnPayload);
            edit.putString(PN_CLICKED_KEY, pnPayload ).apply();
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "setClickedPN failed " + e.toString());
        }
    }

    public String getClickedPN(Context context)
    {
        Log.i(LOG_TAG, "getClickedPN");

        SharedPreferences pref   = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String            pnData = pref.getString(PN_CLICKED_KEY, "");

        // The entry is overwritten with an empty string rather than removed, so a second call
        // returns "" exactly as if nothing had been stored.
        pref.edit().putString(PN_CLICKED_KEY, "").apply();
        return pnData;
    }

    public int getAndIncrementPNId(Context context)
    {
        Log.i(LOG_TAG, "getAndIncrementPNId");

        int id = 0;

        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int lastId = pref.getInt(PN_ID_KEY, id);

        // 0x7FFFFFFF is the maximum value of an int in java.
        int nextId = lastId + 1;
        // Ids run from 1 up to Integer.MAX_VALUE - 1 and then wrap. With a stored 2147483646,
        // nextId equals MAX_VALUE, so 0 is stored and returned, and the next call yields 1. The
        // very first call reads the default 0 and returns 1.
        if(nextId != Integer.MAX_VALUE)
        {
            id = nextId;
        }

        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(PN_ID_KEY, id);
        edit.apply();

        return id;
    }
}
