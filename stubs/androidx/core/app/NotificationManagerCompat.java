// Stand-in for androidx.core.app.NotificationManagerCompat (not served here): hands on to the framework NotificationManager.
package androidx.core.app;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Hands on to the framework NotificationManager.
 */
public class NotificationManagerCompat {

    private final NotificationManager manager;

    private NotificationManagerCompat(NotificationManager manager) {
        this.manager = manager;
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    public void cancel(int id) {
        manager.cancel(id);
    }
}
