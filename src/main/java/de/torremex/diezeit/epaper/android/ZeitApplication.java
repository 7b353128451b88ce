/*
 * Application subclass that keeps the print subscription URL in a static field, owns the shared
 * IssueTexts and answers questions about the loaded app data: the magazine linked to an issue, the
 * promotion URL, reader settings and whether the current or demo issue is downloaded. Most answers
 * fall back to null, false or a server-derived URL while app data or its config is missing.
 */
package de.torremex.diezeit.epaper.android;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppData;

import issuetexts.IssueTexts;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import model.Issue;
import model.IssueGroup;
import reader.ReaderSettings;

/**
 * The application of the e-paper app: issue texts, the magazine beside an issue, and what is readable.
 */
public class ZeitApplication extends App {

    public static class Config {
        /** The print-subscription check URL (server URL + "printabo"). */
        public static String printAboUrl;
    }

    private final IssueTexts issueTexts = new IssueTexts();

    public static ZeitApplication getInstance() {
        return (ZeitApplication) App.get();
    }

    /**
     * Null gives an empty list; otherwise a new list in the vector's order.
     */
    public static List<String> toSkuList(Vector<String> skus) {
        return skus == null ? new ArrayList<String>() : new ArrayList<String>(skus);
    }

    public static boolean isStoryGroup(IssueGroup group) {
        return group != null && group.isStory();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Config.printAboUrl = getServerUrl() + "printabo";
    }

    @Override
    protected void onAppDataLoaded(AppData data) {
        // Set again when app data loads, so it follows the server URL of that moment.
        Config.printAboUrl = getServerUrl() + "printabo";
        // Tells the issue text listeners about the current issue of the loaded data.
        issueTexts.notifyListeners(data.getCurrentIssue());
    }

    @Override
    public Class<?> getMainActivityClass() {
        return MainActivity.class;
    }

    public IssueTexts getIssueTexts() {
        return issueTexts;
    }

    public Issue getMagazine(Issue issue) {
        if (issue == null) {
            return null;
        }
        List<Issue> linked = issue.getLinkedIssues();
        // The first linked issue counts as the magazine; no links or an empty list give null.
        return linked == null || linked.isEmpty() ? null : linked.get(0);
    }

    public String getPromoAboUrl() {
        AppData data = getAppData();
        String url = data == null || data.getConfig() == null ? null : data.getConfig().getValue("promoAboUrl");
        // A missing or empty promoAboUrl config value falls back to the server URL plus abo.
        return url == null || url.isEmpty() ? getServerUrl() + "abo" : url;
    }

    public ReaderSettings getReaderSettings() {
        AppData data = getAppData();
        return data == null || data.getCurrentIssue() == null ? null : ReaderSettings.forIssue(data.getCurrentIssue());
    }

    public boolean isDemoReadable() {
        return isDownloaded(getAppData() == null ? null : getAppData().getDemoIssue());
    }

    /**
     * Readable here means downloaded; access rights are not checked.
     */
    public boolean isReadable() {
        return isDownloaded(getAppData() == null ? null : getAppData().getCurrentIssue());
    }

    public boolean isKioskIncluded() {
        AppData data = getAppData();
        // Only the exact string true counts; missing data, missing config or any other value gives
        // false.
        return data != null && data.getConfig() != null && "true".equals(data.getConfig().getValue("kioskIncluded"));
    }

    private boolean isDownloaded(Issue issue) {
        return issue != null && getDocumentStore().getStoredIssue(issue).isDownloaded();
    }
}
