// Stand-in for Amazon Device Messaging's ADM client. ADM runs on Amazon (Fire) devices only. Registration
// hands out an id, kept until unregistering; each outcome reaches the app's ADM receiver as a REGISTRATION
// broadcast, as from the ADM service. Messages arrive only when a test or the host sends a RECEIVE broadcast.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public class ADM {

    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFS = "com.amazon.device.messaging";

    private final Context context;

    public ADM(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isSupported() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public String getRegistrationId() {
        return prefs().getString(EXTRA_REGISTRATION_ID, null);
    }

    public void startRegister() {
        Intent result = registrationIntent();
        if (!isSupported()) {
            result.putExtra(EXTRA_ERROR, "SERVICE_NOT_AVAILABLE");
        } else {
            String id = getRegistrationId();
            if (id == null) {
                id = "amzn1.adm-registration." + UUID.randomUUID();
                prefs().edit().putString(EXTRA_REGISTRATION_ID, id).apply();
            }
            result.putExtra(EXTRA_REGISTRATION_ID, id);
        }
        context.sendBroadcast(result);
    }

    public void startUnregister() {
        String id = getRegistrationId();
        if (id == null) {
            return;
        }
        prefs().edit().remove(EXTRA_REGISTRATION_ID).apply();
        context.sendBroadcast(registrationIntent().putExtra(EXTRA_UNREGISTERED, id));
    }

    private Intent registrationIntent() {
        return new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName()).addCategory(context.getPackageName());
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
