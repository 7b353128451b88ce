/*
 * Asks the server in the background to unregister every device from the given app id and passes
 * the outcome to the listener. On success this device goes back to its own id.
 */
package com.obnomex.p4p;

import android.os.AsyncTask;

public class UnregisterAllDevicesTask extends AsyncTask<Void, Void, Boolean> {

    public interface Listener {
        void onAllDevicesUnregistered(boolean success);
    }

    private final String appId;
    private final Listener listener;

    public UnregisterAllDevicesTask(String appId, Listener listener) {
        this.appId = appId;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return AppIdRegistration.unregister(appId, true);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onAllDevicesUnregistered(success);
    }
}
