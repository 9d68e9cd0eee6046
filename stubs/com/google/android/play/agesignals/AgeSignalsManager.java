// Stand-in for Google Play Age Signals' AgeSignalsManager (the Play Store's age check). It knows no
// user's age: a check waits until a test's own call sets the answer (setAnswer) or an error (setError);
// from then on every check gets that answer, as the Play Store keeps the user's state.
package com.google.android.play.agesignals;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;

public class AgeSignalsManager {

    private static final List<TaskCompletionSource<AgeSignalsResult>> waiting = new ArrayList<>();
    private static AgeSignalsResult answer;
    private static AgeSignalsException error;

    public static synchronized void setAnswer(int userStatus, Integer ageLower, Integer ageUpper) {
        answer = new AgeSignalsResult(userStatus, ageLower, ageUpper);
        error = null;
        answerWaiting();
    }

    public static synchronized void setError(int errorCode, String message) {
        answer = null;
        error = new AgeSignalsException(errorCode, message);
        answerWaiting();
    }

    public Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request) {
        TaskCompletionSource<AgeSignalsResult> source = new TaskCompletionSource<>();
        synchronized (AgeSignalsManager.class) {
            waiting.add(source);
            answerWaiting();
        }
        return source.getTask();
    }

    private static void answerWaiting() {
        if (answer == null && error == null) {
            return;
        }
        for (TaskCompletionSource<AgeSignalsResult> source : waiting) {
            if (error != null) {
                source.setException(error);
            } else {
                source.setResult(answer);
            }
        }
        waiting.clear();
    }
}
