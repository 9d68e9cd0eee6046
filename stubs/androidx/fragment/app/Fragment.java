// Stand-in for AndroidX fragment's Fragment. AndroidX's getActivity() gives a FragmentActivity, which
// the platform's (final) Fragment.getActivity() can't, so this class is run by a platform fragment
// (its host) that hands it the platform's lifecycle calls.
package androidx.fragment.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {

    android.app.Fragment host;
    private Bundle arguments;
    private boolean retainInstance;

    public void setArguments(Bundle args) {
        arguments = args;
    }

    public final Bundle getArguments() {
        return arguments;
    }

    public final FragmentActivity getActivity() {
        return host == null ? null : (FragmentActivity) host.getActivity();
    }

    public void setRetainInstance(boolean retain) {
        retainInstance = retain;
        if (host != null) {
            host.setRetainInstance(retain);
        }
    }

    public final boolean getRetainInstance() {
        return retainInstance;
    }

    public final void requestPermissions(String[] permissions, int requestCode) {
        host.requestPermissions(permissions, requestCode);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onDestroyView() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
