// Stand-in for AndroidX fragment's DialogFragment, over the platform's DialogFragment: show() adds
// a platform DialogFragment (Host) that shows the dialog and hands its lifecycle calls to this one.
package androidx.fragment.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DialogFragment extends Fragment {

    public static final int STYLE_NO_TITLE = android.app.DialogFragment.STYLE_NO_TITLE;

    private final Host dialogHost = new Host();

    public DialogFragment() {
        dialogHost.fragment = this;
        host = dialogHost;
    }

    public void setStyle(int style, int theme) {
        dialogHost.setStyle(style, theme);
    }

    public void setCancelable(boolean cancelable) {
        dialogHost.setCancelable(cancelable);
    }

    public Dialog getDialog() {
        return dialogHost.getDialog();
    }

    /**
     * Adds the platform Host under the tag instead of this object, so the platform FragmentManager
     * holds the Host. AndroidX's show adds the DialogFragment itself to its FragmentManager.
     */
    public void show(FragmentManager manager, String tag) {
        dialogHost.show(manager.platform, tag);
    }

    public void dismiss() {
        dialogHost.dismiss();
    }

    public void onCancel(DialogInterface dialog) {
    }

    /** The platform fragment that runs an AndroidX DialogFragment. */
    public static class Host extends android.app.DialogFragment {
        DialogFragment fragment;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            fragment.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return fragment.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            fragment.onViewCreated(view, savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();
            fragment.onStart();
        }

        @Override
        public void onDestroyView() {
            fragment.onDestroyView();
            super.onDestroyView();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            fragment.onCancel(dialog);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
