/*
 * Checks a print subscription by sending the saved username and password to a configured URL, and
 * acts as an access provider that serves one product id. readState and writeState store the two
 * credentials as UTF strings, username first. checkAccess makes a blocking HTTP request and turns
 * the status code into VALID, INVALID or FAILED_TO_CHECK. After a successful check, and after
 * logout, it dispatches a ValidationEvent and posts an UpdateTrackingTask to the main looper.
 * grantsAccess returns the inherited isActive() state and contacts no server.
 */
package de.torremex.diezeit.epaper.android;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.obnomex.p4p.App;

import de.torremex.diezeit.epaper.android.tracking.AnalyticsTracker;
import de.torremex.wissen.epaper.R;

import access.Subscription;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class SubscriptionValidator extends access.AccessProvider {
    private String printAboUrl;
    private final okhttp3.Interceptor progressListener = new ProgressListener();

    private String productName;

    private String username;
    private String password;

    /**
     * Passes false to the superclass. Username and password stay null until readState fills them,
     * so writeState returns false before that.
     */
    public SubscriptionValidator() {
        super(false);
        printAboUrl = ZeitApplication.Config.printAboUrl;
        productName =  "DieZeitAbo";
    }

    /**
     * Passes true to the superclass and takes the credentials directly, so writeState can save
     * them right away.
     */
    public SubscriptionValidator(String username, String password) {
        super(true);
        productName =  "DieZeitAbo";
        printAboUrl = ZeitApplication.Config.printAboUrl;
        this.username = username;
        this.password = password;
    }

    @Override
    public final boolean grantsAccess(Subscription subs) {
        // The subscription argument is ignored; every subscription gets the same answer from
        // isActive().
        return isActive();
    }

    @Override
    public final String[] getProductIds(Subscription subs) {
        // Returns a new one-element array with the same product name for every subscription.
        return new String[] { productName };
    }

    @Override
    protected final boolean readState(DataInputStream input) throws IOException {
        username = input.readUTF();
        password = input.readUTF();
        return (username != null && username.length() != 0 && password != null && password.length() != 0);
    }

    @Override
    public final String getDescription() {
        return App.getContext().getString(R.string.printAboActiveDesc2);
    }

    @Override
    protected final void prepare() {
    }

    @Override
    protected final void cleanup() {
    }

    /**
     * Status 200 gives VALID and 401 or 403 gives INVALID. Any other code, and any Throwable
     * thrown while building or executing the call, falls through to FAILED_TO_CHECK.
     */
    @Override
    protected final access.AccessProvider.CheckResult checkAccess() {
        try {
            OkHttpClient.Builder cb = com.obnomex.util.HttpUtil.createClient(username, password).newBuilder();
            // The interceptor goes on a copy made by newBuilder(), so the client returned by
            // createClient is not changed.
            cb.addNetworkInterceptor(progressListener);
            OkHttpClient client = cb.build();
            Request.Builder rb = new Request.Builder();
            rb.url(printAboUrl);
            int responseCode = client.newCall(rb.build()).execute().code();
            if (responseCode == 200) {
                try {
                    // Failures while notifying are caught here, so they cannot turn a confirmed
                    // 200 into FAILED_TO_CHECK.
                    com.obnomex.events.EventBus.dispatch(new ValidationEvent(ValidationEvent.DEFAULT_TYPE), "p$d");
                    // checkAccess may run off the main thread, and an AsyncTask has to be executed
                    // on the UI thread. That is why the start is posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            new UpdateTrackingTask().execute(true);
                        }
                    });
                } catch (Exception e) {
                    // Ignoriere
                }
                return access.AccessProvider.CheckResult.VALID;
            } else if (responseCode == 403 || responseCode == 401) {
                return access.AccessProvider.CheckResult.INVALID;
            }
        } catch (Throwable x) { /* ignored */ }
        return access.AccessProvider.CheckResult.FAILED_TO_CHECK;
    }

    @Override
    public final void logout() {
        // The superclass logout runs first. Then the same event is dispatched and the task is run
        // with false. Any error in that step is swallowed, so the customer id is still cleared.
        super.logout();
        try {
            com.obnomex.events.EventBus.dispatch(new ValidationEvent(ValidationEvent.DEFAULT_TYPE), "p$d");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    new UpdateTrackingTask().execute(false);
                }
            });
        } catch (Exception e) {
            // Ignoriere
        }
        // An empty string clears AnalyticsTracker's cached customer id. It also clears the
        // persisted id once the tracker has been initialised.
        AnalyticsTracker.setCustomerId("");
    }

    @Override
    protected final boolean writeState(DataOutputStream out) throws IOException {
        if (username == null || password == null)
            return false;
        out.writeUTF(username);
        out.writeUTF(password);
        return true;
    }

    /**
     * Carries no data, because the type argument is discarded; listeners can only tell it apart by
     * its class.
     */
    public static final class ValidationEvent {
        public static final int DEFAULT_TYPE = 0;

        public ValidationEvent(int type) {
        }
    }

    /**
     * Runs updateGroups in the background with a fixed one-element array and the flag passed to
     * execute: true after validation, false after logout. Errors are ignored, the result is always
     * false and onPostExecute does nothing.
     */
    final class UpdateTrackingTask extends AsyncTask<Boolean, Void, Boolean> {
        protected Boolean doInBackground(Boolean... kauftIn) {
            try {
                access.AccessProvider.updateGroups(new int[] { 613 }, kauftIn[0]);
            } catch (Throwable x) {
                /* ignored */
            }
            return false;
        }

        protected void onPostExecute(Boolean result) {
        }
    }

}
