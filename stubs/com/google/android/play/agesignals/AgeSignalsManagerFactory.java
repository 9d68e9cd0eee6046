// Stand-in for Google Play Age Signals' AgeSignalsManagerFactory: hands out the manager.
package com.google.android.play.agesignals;

import android.content.Context;

public class AgeSignalsManagerFactory {

    public static AgeSignalsManager create(Context context) {
        return new AgeSignalsManager();
    }
}
