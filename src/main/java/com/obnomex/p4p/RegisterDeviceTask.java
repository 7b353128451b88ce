package com.obnomex.p4p;

import android.os.AsyncTask;

/**
 * Registers this device to an entered app id; the listener gets null when the server was not reached.
 */
public class RegisterDeviceTask extends AsyncTask<Void, Void, AppIdRegistration.Result> {

    public interface Listener {
        void onDeviceRegistered(AppIdRegistration.Result result);
    }

    private final String appId;
    private final Listener listener;

    public RegisterDeviceTask(String appId, Listener listener) {
        this.appId = appId;
        this.listener = listener;
    }

    @Override
    protected AppIdRegistration.Result doInBackground(Void... params) {
        return AppIdRegistration.register(appId);
    }

    @Override
    protected void onPostExecute(AppIdRegistration.Result result) {
        listener.onDeviceRegistered(result);
    }
}
