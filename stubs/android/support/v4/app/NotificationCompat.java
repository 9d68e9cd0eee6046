// Stand-in for the support library's (v4) NotificationCompat: the same builder and styles as AndroidX core's.
package android.support.v4.app;

public class NotificationCompat extends androidx.core.app.NotificationCompat {
}
