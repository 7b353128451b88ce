/*
 * Runs the provider's check off the main thread and hands the outcome to the listener on the main
 * thread. The listener's onRequestStarted comes before the check begins.
 */
package com.obnomex.p4p;

import android.os.AsyncTask;

import abo.AboManager;
import access.AccessProvider;

/**
 * Checks a print subscription's login and keeps the provider when it is valid.
 */
public class PrintAboTask extends AsyncTask<Void, Void, AboManager.PrintAboResult> {

    public interface Listener {
        void onRequestStarted();

        void onPrintAboResult(AboManager.PrintAboResult result);
    }

    private final AccessProvider provider;
    private final Listener listener;

    public PrintAboTask(AccessProvider provider, Listener listener) {
        this.provider = provider;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        // Called on the main thread before doInBackground starts.
        listener.onRequestStarted();
    }

    @Override
    protected AboManager.PrintAboResult doInBackground(Void... params) {
        // VALID stores the provider in the access manager and gives SUCCESS. INVALID gives
        // INVALID. Any other check result gives FAILED and stores nothing.
        switch (provider.check()) {
            case VALID:
                App.get().getAccessManager().addProvider(provider);
                return AboManager.PrintAboResult.SUCCESS;
            case INVALID:
                return AboManager.PrintAboResult.INVALID;
            default:
                return AboManager.PrintAboResult.FAILED;
        }
    }

    @Override
    protected void onPostExecute(AboManager.PrintAboResult result) {
        listener.onPrintAboResult(result);
    }
}
