/*
 * Application object, reached statically through get and getContext, that holds the app data
 * loaded from the server and the lazily created managers. reload fetches appdata.json on a worker
 * thread and posts the result to the main thread. There the subclass hook runs, and deliverAppData
 * then hands the data to the current screen if it is a P4PActivity. Screens are tracked through a
 * weak reference, so a closed activity is not kept alive. Purchases go out through BillingManager,
 * and successful ones are recorded in the access manager.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obnomex.util.HttpUtil;

import de.torremex.wissen.epaper.R;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

import access.AccessManager;
import billing.BillingManager;
import billing.StoreProduct;
import download.DownloadFolder;
import download.DownloadTask;
import model.DocumentStore;
import model.Issue;
import model.Product;
import model.PurchaseRequest;
import model.StoredIssue;

/**
 * The application object: app data from the server, the stores behind it and the current screen.
 */
public class App extends Application {

    private static final String TAG = "App";

    private static App instance;

    private AppData appData;
    private boolean loading;
    private WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);
    private AccessManager accessManager;
    private DocumentStore documentStore;
    private CustomAssets customAssets;

    /**
     * The instance is set already in the constructor, so the static accessors work before onCreate
     * runs.
     */
    public App() {
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static App get() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static SharedPreferences getPreferences() {
        return instance.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    public String getServerUrl() {
        // The "serverUrl" preference overrides the bundled resource value, and a missing trailing
        // slash is added so that names like "appdata.json" can be appended directly.
        String url = getPreferences().getString("serverUrl", getString(R.string.server_url));
        return url.endsWith("/") ? url : url + "/";
    }

    public void initialize() {
        if (appData == null) {
            reload();
        }
    }

    /**
     * True when forced, when nothing is loaded yet, or when the loaded data holds no issues.
     */
    public boolean shouldReload(boolean force) {
        return force || appData == null || !appData.isLoaded();
    }

    /**
     * Loads the app data in the background unless a load is running already.
     */
    void reload() {
        if (loading) {
            return;
        }
        // loading is set here and cleared only in the runnable posted to the main thread, so calls
        // in between return early instead of starting a second request.
        loading = true;
        final String url = getServerUrl() + "appdata.json";
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppData data = null;
                try {
                    // A null body or any exception leaves data null; this is reported as a failure
                    // instead of replacing the data already held.
                    byte[] body = HttpUtil.get(url);
                    if (body != null) {
                        data = AppData.parse(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                    }
                } catch (Exception e) {
                    Log.w(TAG, "app data not loaded from " + url, e);
                }
                final AppData loaded = data;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // The app data is replaced and the hook runs before the screen receives
                        // it; a failure is told only to a current screen of type P4PActivity.
                        loading = false;
                        if (loaded != null) {
                            appData = loaded;
                            onAppDataLoaded(loaded);
                            deliverAppData(getCurrentActivity());
                        } else if (getCurrentActivity() instanceof P4PActivity) {
                            ((P4PActivity) getCurrentActivity()).onAppDataFailed();
                        }
                    }
                });
            }
        }, "appdata").start();
    }

    /**
     * Hook for subclasses, on the main thread, before the current activity hears of the new data.
     */
    protected void onAppDataLoaded(AppData data) {
    }

    /**
     * Hands loaded app data to a P4PActivity once per load; while a load runs, the screen shows that it waits.
     */
    void deliverAppData(Activity activity) {
        // Finishing activities and screens of other types are skipped.
        if (!(activity instanceof P4PActivity) || activity.isFinishing()) {
            return;
        }
        P4PActivity screen = (P4PActivity) activity;
        if (loading) {
            screen.showLoadingIndicator();
        }
        // The identity check against the screen's deliveredData means repeated calls deliver the
        // same data once; a new load yields a new object, which is delivered again.
        if (appData == null || screen.deliveredData == appData) {
            return;
        }
        screen.deliveredData = appData;
        screen.onAppDataLoaded(appData);
        screen.layoutShowNewHelloMessages(null);
    }

    public AppData getAppData() {
        return appData;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<Activity>(activity);
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public AccessManager getAccessManager() {
        if (accessManager == null) {
            accessManager = new AccessManager();
        }
        return accessManager;
    }

    public DocumentStore getDocumentStore() {
        if (documentStore == null) {
            documentStore = new DocumentStore();
        }
        return documentStore;
    }

    public DownloadFolder getDownloadFolder(StoredIssue issue) {
        return new DownloadFolder(issue);
    }

    public DownloadTask getDownloadTask(Issue issue) {
        return DownloadTask.forIssue(getDocumentStore().getStoredIssue(issue), false);
    }

    public static DownloadTask getPreviewTask(Issue issue) {
        return DownloadTask.forIssue(get().getDocumentStore().getStoredIssue(issue), true);
    }

    /**
     * Starts the full download unless the issue is downloaded; true when it runs.
     */
    public boolean startDownload(Issue issue) {
        DownloadTask task = getDownloadTask(issue);
        // A task state of 3 starts nothing; any other state starts the full request, not the
        // preview one that getPreviewTask builds.
        if (task.getState() == 3) {
            return false;
        }
        task.getRequest(true).start();
        return true;
    }

    public CustomAssets getCustomAssets() {
        if (customAssets == null) {
            customAssets = new CustomAssets(new File(getFilesDir(), "custom"));
        }
        return customAssets;
    }

    public String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public Class<?> getMainActivityClass() {
        // Without a launch intent or a loadable class, the exception is caught and the method
        // returns null.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        try {
            return Class.forName(launch.getComponent().getClassName());
        } catch (Exception e) {
            return null;
        }
    }

    public void startPurchase(Activity activity, BillingManager.PurchaseListener listener, Product product,
                              StoreProduct storeProduct, PurchaseRequest request) {
        // The purchase request travels as the listener's data object, so it comes back in
        // onPurchaseFinished.
        BillingManager.getInstance().purchase(activity, listener, storeProduct, request);
    }

    public void onPurchaseCompleted(PurchaseRequest request, Object purchaseData, boolean success) {
        if (!success || request == null) {
            return;
        }
        // The app product's SKU takes precedence over the store product's; a failed purchase or a
        // missing request records nothing.
        if (request.product != null) {
            getAccessManager().recordPurchase(request.product.getSku());
        } else if (request.storeProduct != null) {
            getAccessManager().recordPurchase(request.storeProduct.getSku());
        }
    }

    /**
     * Files the app may be given beside its bundled assets (folder "custom" in the files folder).
     */
    public static class CustomAssets {

        private final File dir;

        CustomAssets(File dir) {
            this.dir = dir;
        }

        public String readFile(String name) {
            File file = new File(dir, name);
            if (!file.isFile()) {
                return null;
            }
            try (InputStream in = new FileInputStream(file)) {
                // The buffer is sized from the file length; a read that ends early stops at end of
                // stream, and only the bytes read are decoded as UTF-8. A missing file or a read
                // error returns null.
                byte[] bytes = new byte[(int) file.length()];
                int read = 0;
                while (read < bytes.length) {
                    int n = in.read(bytes, read, bytes.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                return new String(bytes, 0, read, StandardCharsets.UTF_8);
            } catch (IOException e) {
                return null;
            }
        }
    }
}
