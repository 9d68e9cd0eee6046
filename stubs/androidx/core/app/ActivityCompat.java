// Stand-in for AndroidX core's ActivityCompat, over the platform's Activity.
package androidx.core.app;

import androidx.core.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
}
