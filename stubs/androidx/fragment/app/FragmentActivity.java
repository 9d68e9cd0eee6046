// Stand-in for AndroidX fragment's FragmentActivity: a platform Activity whose fragments the
// platform's FragmentManager holds.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
