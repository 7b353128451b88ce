// Stands in for androidx.core.app.NotificationManagerCompat (AndroidX Core library), under the name the code calls.
package androidx.core.app;

import android.content.Context;

public final class h0_2 {
    private final Context context;

    private h0_2(Context context) {
        this.context = context;
    }

    /** from(Context). */
    public static h0_2 c(Context context) {
        return new h0_2(context);
    }
}
