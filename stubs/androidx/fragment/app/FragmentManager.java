// Stand-in for AndroidX fragment's FragmentManager, over the platform's FragmentManager: it finds
// the AndroidX fragments that platform fragments run.
package androidx.fragment.app;

public class FragmentManager {

    final android.app.FragmentManager platform;

    FragmentManager(android.app.FragmentManager platform) {
        this.platform = platform;
    }

    public Fragment findFragmentByTag(String tag) {
        android.app.Fragment found = platform.findFragmentByTag(tag);
        return found instanceof DialogFragment.Host ? ((DialogFragment.Host) found).fragment : null;
    }
}
