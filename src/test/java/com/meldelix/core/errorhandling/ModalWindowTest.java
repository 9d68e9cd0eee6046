/*
 * Checks ModalWindow.UnityModalView, which blocks its calling thread until a button is chosen on a
 * dialog shown on the UI thread. The call runs on a separate thread, while the test thread plays
 * the UI side by idling the main looper until the dialog exists and then clicking it. The result
 * starts at -2, so a value that was never written can be told apart from the -1 returned when the
 * wait is interrupted.
 */
package com.meldelix.core.errorhandling;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ModalWindowTest {

    /** The game's thread blocks in UnityModalView while the UI thread shows the dialog. */
    private static Thread fromGameThread(AtomicInteger result) {
        // Clicking the positive button is expected to make this call return 2.
        Thread game = new Thread(() ->
                result.set(new ModalWindow().UnityModalView("Error", "Retry?", "Quit", "Later", "Retry")));
        game.start();
        return game;
    }

    @Test
    public void returnsThePressedButton() throws Exception {
        Robolectric.buildActivity(MeldelixUnityActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        AtomicInteger result = new AtomicInteger(-2);
        Thread game = fromGameThread(result);
        AlertDialog dialog = null;
        // Allows up to 500 rounds of 10 ms, about five seconds, for the game thread to post the
        // dialog; each round idles the looper so the post runs.
        for (int i = 0; i < 500 && dialog == null; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
            dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        }
        assertNotNull(dialog);
        assertEquals("Retry?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // join has a time limit, so a stuck wait fails the assertion instead of hanging the run.
        game.join(5000);
        assertEquals(2, result.get());
    }

    @Test
    public void returnsMinusOneWhenItCannotWait() throws Exception {
        Robolectric.buildActivity(MeldelixUnityActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        AtomicInteger result = new AtomicInteger(-2);
        Thread game = fromGameThread(result);
        // Interrupting before any button is pressed ends the wait with -1.
        game.interrupt();
        game.join(5000);
        assertEquals(-1, result.get());
    }
}
