// Stand-in for an obfuscated class of Unity's player, as com.unity3d.player.a.J uses it:
// a dialog holder whose field f, when set, is told that the dialog was cancelled.
package com.unity3d.player;

public class D {

    public interface CancelCallback {
        void a();
    }

    public CancelCallback f;
}
