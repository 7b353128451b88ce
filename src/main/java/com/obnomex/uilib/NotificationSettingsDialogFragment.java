/*
 * Asks the user about notification settings in an alert dialog with three buttons, and keeps the
 * answer in a private SharedPreferences store. The positive button opens the system notification
 * settings for this app on Android 8.0 and later. The negative button stores a flag that the
 * dialog was shown. The neutral button stores the current time as a remind timestamp.
 */
package com.obnomex.uilib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;

import com.obnomex.p4p.App;

import de.torremex.wissen.epaper.R;

import java.util.Date;
import java.util.Objects;

public class NotificationSettingsDialogFragment extends DialogFragment {
    public static final int REQUEST_CODE = 0;
    /**
     * Opened in the constructor through the application object, so App.get() must already return
     * the application context when the fragment is instantiated, including when the system
     * recreates it.
     */
    private final SharedPreferences prefs;

    public NotificationSettingsDialogFragment() {
        NotificationManagerCompat.from(App.get());
        prefs = App.get().getSharedPreferences("sp_store_push_permission_dialog_store", Context.MODE_PRIVATE);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(R.string.notificationPolicyDialogTitle);
        builder.setMessage(R.string.notificationPolicyDialogMessage);
        builder.setPositiveButton(R.string.notificationPolicyDialogBtnPositive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                    // ACTION_APP_NOTIFICATION_SETTINGS and EXTRA_APP_PACKAGE need API 26, so on
                    // older versions this button only closes the dialog.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            // If the fragment has no activity, requireNonNull throws inside the
                            // try and the failure is only printed.
                            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, Objects.requireNonNull(getActivity()).getPackageName());

                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
            }
        });
        builder.setNegativeButton(R.string.notificationPolicyDialogBtnNegative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stored asynchronously by apply(); nothing here reads the flag back.
                prefs.edit().putBoolean("sp_param_was_shown", true).apply();
            }
        });
        builder.setNeutralButton(R.string.notificationPolicyDialogBtnNeutral, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Milliseconds since the epoch, from the current system clock.
                NotificationSettingsDialogFragment.this.setRemindTimestamp(new Date().getTime());
            }
        });
        return builder.create();
    }

    private void setRemindTimestamp(long timestamp) {
        prefs.edit().putLong("sp_param_remind_ts", timestamp).apply();
    }
}
