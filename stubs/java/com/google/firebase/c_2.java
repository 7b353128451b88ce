// Stands in for com.google.firebase.c_2 (Firebase callbacks merged into one class, picked by id), under the name the code calls.
package com.google.firebase;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class c_2 implements OnCompleteListener<String> {
    private static volatile String token;
    private final int id;

    public c_2(int id) {
        this.id = id;
    }

    /** Id 1: the push token has arrived; it is kept and logged. */
    @Override
    public void onComplete(Task<String> task) {
        if (id == 1 && task.isSuccessful()) {
            token = task.getResult();
            Log.d("FirebaseMessaging", "push token " + token);
        }
    }

    public static String getToken() {
        return token;
    }
}
