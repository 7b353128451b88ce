/*
 * Builds tracking URL strings for reader pages and sends Firebase Analytics events. It keeps an
 * ever id and a customer id cached in memory and saved in a SharedPreferences file. init has to
 * receive a non-null context and a FirebaseAnalytics instance first. Until then the log methods
 * return early and the id getters return only their caches. The URL builders fill premiumUrlFormat
 * with a type, or start from epaperUrl. They then append the paper date, the section when
 * includeSegments is false, and a page suffix, shortening "christ&welt" to "cuw". Callers can
 * change these public static fields at runtime.
 */
package de.torremex.diezeit.epaper.android.tracking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceInfo;

import access.Subscription;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Hier sind die Firebase Tracking-Methode zusammengefasst.
 *
 */
public final class AnalyticsTracker {

    public static boolean includeSegments = false;

    public static String premiumUrlFormat = "verlag.premium.paper..%1$s.zede|epaper.publisher.example/abo/paper/";
    public static String textReaderUrl = "epaper.publisher.example/abo/paper/";
    public static String epaperUrl = "epaper.publisher.example/abo/paper/";

    public static String deviceDetectionId = "mobile.epaper_app.android";
    /**
     * The flag is committed to app preferences synchronously before Firebase is updated.
     * firebaseAnalytics is only set by init, so this needs init to have run.
     */
    public static void setCollectionEnabled(boolean value) {
        App.getPreferences().edit().putBoolean("traEnabledPrefKey", value).commit();
        firebaseAnalytics.setAnalyticsCollectionEnabled(value);
    }

    /**
     * type replaces %1$s in the format. When abo is non-null, its tracking path is appended
     * directly after the formatted string.
     */
    public static String getPremiumUrl(Subscription abo, String type) {
        String formatted = String.format(premiumUrlFormat, type);
        return abo != null ? new StringBuilder(formatted).append(abo.getTrackingPath()).toString() : formatted;
    }

    /**
     * An empty cache means not loaded yet. So a value stored as empty is read from preferences
     * again on every call.
     */
    private static AtomicReference<String> everIdCache = new AtomicReference<>("");
    private static AtomicReference<String> customerIdCache = new AtomicReference<>("");

    /**
     * Returns the cached value if it is non-empty or no context exists yet. Otherwise it reads the
     * stored value once and caches it.
     */
    public static String getEverId() {
        String everId = everIdCache.get();
        if (!everId.isEmpty() || appContext == null)
            return everId;
        everId = appContext.getSharedPreferences("firebaseAnalyticsUtilsSpName", Context.MODE_MULTI_PROCESS).getString("spParamEverID", "");
        everIdCache.set(everId);
        return everId;
    }

    /**
     * Works like getEverId, but for the customer id key.
     */
    public static String getCustomerId() {
        String customerId = customerIdCache.get();
        if (!customerId.isEmpty() || appContext == null)
            return customerId;

        customerId = appContext.getSharedPreferences("firebaseAnalyticsUtilsSpName", Context.MODE_MULTI_PROCESS).getString("spParamCustomerID", "");
        customerIdCache.set(customerId);
        return customerId;
    }

    /**
     * Example: section "Christ&Welt", date d, includeSegments false and a result on page 5 give
     * the textreader prefix + d + "/cuw/seite5". A null result ends the string in "/uebersicht"
     * instead. With includeSegments true the section is left out and the suffix follows the date
     * directly.
     */
    public static String getTextReaderUrl(String sectionName, String paperDate, search.SearchResults.Entry searchResult) {
        if ("christ&welt".equalsIgnoreCase(sectionName))
            sectionName = "cuw";
        StringBuilder sb = new StringBuilder(String.format(premiumUrlFormat, "textreader"));
        sb.append(paperDate);
        if (!includeSegments) {
            sb.append("/");
            sb.append(sectionName);
        }
        sb.append(searchResult == null ? "/uebersicht" : "/seite" + searchResult.getPage());
        return sb.toString();
    }

    /**
     * Same shape as getTextReaderUrl with type "reader", but it always ends in "/seite" plus the
     * page number.
     */
    public static String getReaderPageUrl(int page, String sectionName, String paperDate) {
        if ("christ&welt".equalsIgnoreCase(sectionName))
            sectionName = "cuw";
        StringBuilder sb = new StringBuilder(String.format(premiumUrlFormat, "reader"));
        sb.append(paperDate);
        if (!includeSegments) {
            sb.append("/");
            sb.append(sectionName);
        }
        sb.append("/seite");
        sb.append(page);
        return sb.toString();
    }

    /**
     * Starts from epaperUrl with no formatting. Section "politik", page 3 and date d give
     * epaperUrl + d + "/politik/seite3".
     */
    public static String getPageUrl(String sectionName, int page, String paperDate) {
        if ("christ&welt".equalsIgnoreCase(sectionName))
            sectionName = "cuw";
        StringBuilder sb = new StringBuilder(epaperUrl);
        sb.append(paperDate);
        if (!includeSegments) {
            sb.append("/");
            sb.append(sectionName);
        }
        sb.append("/seite");
        sb.append(page);
        return sb.toString();
    }

    /**
     * Returns epaperUrl unchanged when abo is null; otherwise appends its tracking path.
     */
    public static String getEpaperUrl(Subscription abo) {
        final String baseUrl = epaperUrl;
        return abo != null ? new StringBuilder(baseUrl).append(abo.getTrackingPath()).toString() : baseUrl;
    }

    /**
     * Unlike setCustomerId, this method does not check appContext, so it must only be called after
     * init.
     */
    public static void setEverId(String everId) {
        getEverId();
        everIdCache.set(everId);
        SharedPreferences.Editor editor = appContext.getSharedPreferences("firebaseAnalyticsUtilsSpName", Context.MODE_MULTI_PROCESS).edit();
        editor.putString("spParamEverID", everId);
        editor.commit();
    }

    /**
     * The cache is updated even before init, so getCustomerId sees the new value in this process.
     * The value is saved to preferences only once a context exists, using a synchronous commit.
     */
    public static void setCustomerId(String customerId) {
        customerIdCache.set(customerId);

        if (appContext == null)
            return;

        SharedPreferences.Editor editor = appContext.getSharedPreferences("firebaseAnalyticsUtilsSpName", Context.MODE_MULTI_PROCESS).edit();
        editor.putString("spParamCustomerID", customerId);
        editor.commit();
    }

    /**
     * Set only by init. A non-null value enables loading the ids from preferences and saving them.
     */
    private static Context appContext = null;

    private static FirebaseAnalytics firebaseAnalytics = null;

    /**
     * If either argument is null the call does nothing and the previous state stays. Otherwise
     * both id caches are loaded right away.
     */
    public static void init(Context context, FirebaseAnalytics firebaseAnalytics) {
        if (context == null || firebaseAnalytics == null)
            return;
        appContext = context;
        AnalyticsTracker.firebaseAnalytics = firebaseAnalytics;
        getCustomerId();
        getEverId();
    }

    /**
     * Uses the ids passed in, not the caches, and leaves out any that are null or empty. The
     * timestamp is milliseconds since the epoch, sent as a string.
     */
    public static void logPageCall(String url, String customerId, String everId) {
        if (firebaseAnalytics == null)
            return;
        Bundle bundle = new Bundle();
        if (url != null)
            bundle.putString("contentID", url);
        bundle.putString("cg1_area", "verlag");
        bundle.putString("cg3_ressort", "premium");
        bundle.putString("cg4_sourcetype", "zede");
        if (customerId != null && !customerId.isEmpty())
            bundle.putString("customerID", customerId);
        if (everId != null && !everId.isEmpty())
            bundle.putString("everID", everId);
        bundle.putString("devicedetection", deviceDetectionId);
        bundle.putString("device", DeviceInfo.getDeviceName());
        bundle.putString("os", Build.VERSION.RELEASE);
        // Reads the screen size through App.getContext(), not the context given to init. The size
        // is formatted as width x height, for example "1080x1920".
        Display display = ((WindowManager) App.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        bundle.putString("screen_size", String.format("%dx%d", width, height));
        bundle.putString("timestamp", String.valueOf((new Date()).getTime()));
        firebaseAnalytics.logEvent("Pagecall", bundle);
    }

    /**
     * location is always put, even when null. The other optional values are skipped when null, and
     * both ids come from the caches.
     */
    @SuppressLint("InvalidAnalyticsName")
    public static void logClick(String element, String location, String row, String line, String subline, String identifier) {
        if (firebaseAnalytics == null)
            return;
        Bundle bundle = new Bundle();
        if (element != null)
            bundle.putString("element", element);
        bundle.putString("ck4_breakpoint", "mobile");
        bundle.putString("ck5_location", location);

        if(row != null)
            bundle.putString("ck6_row", row);
        if(line != null)
            bundle.putString("ck7_line", line);
        if(subline != null)
            bundle.putString("ck8_subline", subline);
        if(identifier != null)
            bundle.putString("ck9_identifier", identifier);

        String everId = getEverId();
        if (everId != null && !everId.isEmpty())
            bundle.putString("everID", everId);
        String customerId = getCustomerId();
        if (customerId != null && !customerId.isEmpty())
            bundle.putString("customerID", customerId);

        firebaseAnalytics.logEvent("Klick", bundle);
    }

}
