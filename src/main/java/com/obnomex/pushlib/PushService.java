/*
 * Turns each start command that carries a message extra into one system notification, unless the
 * app is in the foreground or push is turned off. Subclasses supply the foreground check, launch
 * activity, default text and title, plus a setup and teardown pair. onCreate runs configure before
 * any command is delivered, and onDestroy runs cleanup before the service goes away. Each command
 * handles its one message and then asks to stop for that startId.
 */
package com.obnomex.pushlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obnomex.p4p.App;

import push.PushManager;

/**
 * Receives push messages and shows them as a notification while the app is in the background.
 */
public abstract class PushService extends Service {

    /**
     * Every message is posted under this one id, so a new message replaces the previous
     * notification instead of adding another.
     */
    public static final int NOTIFICATION_ID = 124;
    public static final String EXTRA_MESSAGE = "message";

    private static final String CHANNEL_ID = "push";

    public abstract boolean isAppInForeground();

    public abstract Class<?> getLaunchActivityClass();

    protected abstract String getDefaultMessage();

    public abstract void configure();

    public abstract void cleanup();

    public abstract String getNotificationTitle(App app);

    @Override
    public void onCreate() {
        super.onCreate();
        configure();
    }

    @Override
    public void onDestroy() {
        cleanup();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand may receive a null intent, and then no message is handled but the stop
        // request still follows.
        if (intent != null) {
            onMessage(intent.getStringExtra(EXTRA_MESSAGE));
        }
        // stopSelf with the startId stops the service only when no later start has arrived, so a
        // message delivered meanwhile is still handled.
        stopSelf(startId);
        // If the process is killed, the system does not recreate the service to redeliver a
        // message.
        return START_NOT_STICKY;
    }

    /**
     * Shows the message (or the default message when it is empty); true when a notification was shown.
     */
    public boolean onMessage(String text) {
        // Returns false without touching the notification manager, so the caller can tell that
        // nothing was shown.
        if (isAppInForeground() || !PushManager.getInstance().isPushEnabled(null)) {
            return false;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created on every message; creating an existing channel id again does not
        // add a second channel, and a channel must exist before notify works on newer platform
        // versions.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getNotificationTitle(App.get()),
                NotificationManager.IMPORTANCE_DEFAULT));
        Intent launch = new Intent(this, getLaunchActivityClass());
        // NEW_TASK is needed because the start comes from a service, not an activity; CLEAR_TOP
        // brings an existing launch activity forward and drops activities above it.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(this, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // An icon id of 0 means the app declares no icon, so a system drawable is used instead.
        int icon = getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.stat_notify_more;
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(getNotificationTitle(App.get()))
                .setContentText(text == null || text.isEmpty() ? getDefaultMessage() : text)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build();
        manager.notify(NOTIFICATION_ID, notification);
        return true;
    }
}
