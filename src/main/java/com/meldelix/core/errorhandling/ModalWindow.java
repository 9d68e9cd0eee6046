/*
 * Shows a non-cancelable alert dialog with three buttons on the current activity and blocks the
 * calling thread until a button is pressed, returning 0, 1 or 2 for the neutral, negative or
 * positive button. The caller stores the texts in fields, posts the builder runnable to the UI
 * thread, then waits on a semaphore that each button listener releases after setting the result.
 * If the wait is interrupted, the dialog is dismissed and -1 is returned.
 */
package com.meldelix.core.errorhandling;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Semaphore;

// an on-device error dialog
public class ModalWindow {

    /**
     * Starts with zero permits, so acquire blocks until one of the button listeners releases a
     * permit.
     */
    private final Semaphore dialogSemaphore = new Semaphore(0, true);
    /**
     * Written by a listener on the UI thread and read by the caller after acquire returns.
     */
    private int result;

    private String title;
    private String message;
    private String button0;
    private String button1;
    private String button2;
    private AlertDialog errorDialog;

    private final Runnable myDialog = new Runnable() {
        public void run() {
            errorDialog = new AlertDialog.Builder(UnityPlayer.currentActivity).create();
            errorDialog.setTitle(title);
            errorDialog.setMessage(message);
            errorDialog.setButton(DialogInterface.BUTTON_NEUTRAL, button0, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which) {
                    result = 0;
                    dialogSemaphore.release();
                }
            });
            errorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, button1, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which) {
                    result = 1;
                    dialogSemaphore.release();
                }
            });
            errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, button2, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which) {
                    result = 2;
                    dialogSemaphore.release();
                }
            });
            // Back presses and outside touches cannot close the dialog, since no path other than a
            // button releases the semaphore.
            errorDialog.setCancelable(false);
            errorDialog.show();
        }
    };

    // Shows the dialog on the UI thread and blocks until a button is pressed
    public int UnityModalView(String title_, String message_, String button0_, String button1_, String button2_) {
        // Reset so an interrupted wait returns -1 instead of the previous call's choice.
        result = -1;
        title = title_;
        message = message_;
        button0 = button0_;
        button1 = button1_;
        button2 = button2_;
        // The runnable reads the fields, so they must be set before it is posted.
        UnityPlayer.currentActivity.runOnUiThread(myDialog);
        try
        {
            dialogSemaphore.acquire();
        }
        catch (InterruptedException e)
        {
            if (errorDialog != null)
            {
                errorDialog.dismiss();
            }
        }

        errorDialog = null;
        return result;
    }
}
