/*
 * Wraps an AlertDialog with a message and two buttons. Tapping a button sends
 * OnConfirmationDialogResult through UniZadeUnityHelper.sendMessageInBackground, carrying this
 * wrapper's hash code and a flag: true for the positive button, false for the negative.
 */
package com.meldelix.sdk.mobileads.unity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A confirmation dialog for the UniZade creatives; the button the player taps is sent to the game.
 */
public class UniZadeConfirmationDialog implements UniZadeUnityNativeInterface {
    private static final String TAG = UniZadeConfirmationDialog.class.getSimpleName();
    private final AlertDialog mDialog;

    public UniZadeConfirmationDialog(Context context, String message, String positiveText, String negativeText) {
        // Not cancelable, so back presses and outside taps leave it open and a result comes only
        // from a button; AlertDialog closes itself after either button.
        mDialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendResult(true);
                    }
                })
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendResult(false);
                    }
                })
                .create();
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        // Closing the dialog from code sends no result.
        mDialog.dismiss();
    }

    private void sendResult(boolean confirmed) {
        JSONObject eventData = new JSONObject();
        try {
            // The wrapper's hash code, not the AlertDialog's, so every message from this object
            // carries the same id.
            eventData.put("hashCode", hashCode());
            eventData.put("confirmed", confirmed);
        } catch (JSONException ex) {
            Log.w(TAG, "Failure creating JSON for confirmation dialog", ex);
        }
        UniZadeUnityHelper.sendMessageInBackground("OnConfirmationDialogResult", eventData);
    }
}
