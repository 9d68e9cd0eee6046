// Stand-in for AndroidX appcompat's AppCompatActivity: a ComponentActivity whose support action bar is
// the platform's action bar.
package androidx.appcompat.app;

import android.app.ActionBar;

import androidx.activity.ComponentActivity;

public class AppCompatActivity extends ComponentActivity {

    public androidx.appcompat.app.ActionBar getSupportActionBar() {
        ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new androidx.appcompat.app.ActionBar(actionBar);
    }
}
