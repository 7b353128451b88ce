// Stands in for androidx.core.app.NotificationManagerCompat (AndroidX Core library), only the members the code calls.
package androidx.core.app;

import android.content.Context;

public final class NotificationManagerCompat {
    private final Context context;

    private NotificationManagerCompat(Context context) {
        this.context = context;
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }
}
