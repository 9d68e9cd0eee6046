// Stand-in for Unity's UnityPlayerActivity: the activity that hosts the game. Here it is a plain
// Activity that makes itself UnityPlayer.currentActivity; subclasses override the usual lifecycle.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only sets currentActivity; Unity's version also creates and shows a UnityPlayer view.
        UnityPlayer.currentActivity = this;
    }
}
