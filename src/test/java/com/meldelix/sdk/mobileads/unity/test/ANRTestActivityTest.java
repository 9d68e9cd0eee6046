/*
 * Sets up the ANR test hook on the game's activity and checks, on the main looper's clock, how
 * many messages it sends. It sends one right away, a batch of startSendUnityMessage spam every
 * half second, and continuous spam only from ten seconds on. The counts are read from the shared
 * message list after each advance of time.
 */
package com.meldelix.sdk.mobileads.unity.test;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import static com.meldelix.sdk.mobileads.unity.AdsSession.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

/** The ANR test hook as the game's ANRTest object drives it: messages sent at once and spammed on the UI thread. */
@RunWith(RobolectricTestRunner.class)
public class ANRTestActivityTest {
    @Test
    public void sendsAtOnceThenSpamsEveryHalfSecondAndFromTenSecondsOn() throws Exception {
        launchGame();
        messages.clear();
        fromGameThread(() -> ANRTestActivity.setUpActivity(activity));
        assertNotNull(ANRTestActivity.getSharedHelper());
        fromGameThread(() -> ANRTestActivity.startSendUnityMessage(3));
        // Only the immediate message arrives before the looper runs; the spam is posted to the UI
        // thread.
        assertEquals(Collections.singletonList("ANRTest/ReceiveMessageFromNative/No wait 3"), messages);

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // Each half second adds 80 messages: 80 after the first and 160 after the second.
        assertEquals(80, count("Spammer startSendUnityMessage3"));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(160, count("Spammer startSendUnityMessage3"));
        assertEquals(0, count("Spammer continuous"));

        // 9.5 more seconds bring the clock to 10.5 s, past ten seconds, and the first 80
        // continuous messages arrive.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(9500));
        assertEquals(80, count("Spammer continuous"));
    }

    private static int count(String message) {
        return Collections.frequency(messages, "ANRTest/ReceiveMessageFromNative/" + message);
    }
}
