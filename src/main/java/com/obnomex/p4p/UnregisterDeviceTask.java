/*
 * Unregisters only this device from the given app id in the background and reports success to the
 * listener; a missing or unreadable answer reports false.
 */
package com.obnomex.p4p;

import android.os.AsyncTask;

public class UnregisterDeviceTask extends AsyncTask<Void, Void, Boolean> {

    public interface Listener {
        void onDeviceUnregistered(boolean success);
    }

    private final String appId;
    private final Listener listener;

    public UnregisterDeviceTask(String appId, Listener listener) {
        this.appId = appId;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return AppIdRegistration.unregister(appId, false);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onDeviceUnregistered(success);
    }
}
