/*
 * Parses one issue from its JSON object and exposes its fields, turning the server-relative cover
 * and PDF paths into full URLs. The issue's IssueGroup links it to its publication and, through
 * the group's subgroups, to editions of the same date.
 */
package model;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppData;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import access.Subscription;

/**
 * An issue of a publication as listed in the app data.
 */
public class Issue implements Subscription {

    private final int id;
    private final String key;
    private final Date date;
    private final int version;
    private final String header;
    private final String title;
    private final String subtitle;
    private final String description;
    private final String cover;
    private final String pdf;
    private final String preview;
    private final Product singleProduct;
    private final IssueGroup group;

    protected Issue(JSONObject json, IssueGroup group) {
        this.group = group;
        id = json.optInt("id");
        // A missing key defaults to the id as text and a missing version to 1; text fields are
        // null when absent.
        key = json.optString("key", String.valueOf(id));
        date = parseDate(json.optString("date"));
        version = json.optInt("version", 1);
        header = json.optString("header", null);
        title = json.optString("title", null);
        subtitle = json.optString("subtitle", null);
        description = json.optString("description", null);
        cover = json.optString("cover", null);
        pdf = json.optString("pdf", null);
        preview = json.optString("preview", null);
        JSONObject product = json.optJSONObject("product");
        // A single-issue product is only parsed when it is present as an object.
        singleProduct = product == null ? null : Product.fromJson(product);
    }

    private static Date parseDate(String text) {
        try {
            // A missing date arrives here as the empty string from optString; it fails to parse
            // like any text not in yyyy-MM-dd form, which gives the epoch date.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(text);
        } catch (ParseException e) {
            return new Date(0);
        }
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public Date getDate() {
        return date;
    }

    public int getVersion() {
        return version;
    }

    public String getHeader() {
        return header;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public IssueGroup getGroup() {
        return group;
    }

    public Publication getPublication() {
        return group == null ? null : group.getPublication();
    }

    public Product getSingleProduct() {
        return singleProduct;
    }

    public String getCoverUrl(boolean large) {
        // A null path gives null rather than the bare server URL.
        return cover == null ? null : App.get().getServerUrl() + cover;
    }

    public String getPdfUrl(boolean preview) {
        // preview true picks the preview path and false the full PDF path; either may be null when
        // absent from the JSON.
        String path = preview ? this.preview : pdf;
        return path == null ? null : App.get().getServerUrl() + path;
    }

    public boolean isDemo() {
        AppData data = App.get().getAppData();
        Issue demo = data == null ? null : data.getDemoIssue();
        // Ids are compared, so a separate object with the demo id also counts as the demo.
        return demo != null && demo.getId() == id;
    }

    @Override
    public String getTrackingPath() {
        // Year and month only, separated by a slash.
        return new SimpleDateFormat("yyyy/MM", Locale.US).format(date);
    }

    /**
     * For each subgroup of this issue's group, adds the issue that matches this issue's date and
     * skips subgroups with no match. Each call returns a new list, which is empty when there is no
     * group.
     */
    public List<Issue> getLinkedIssues() {
        List<Issue> linked = new ArrayList<Issue>();
        if (group == null) {
            return linked;
        }
        for (IssueGroup sub : group.getSubGroups()) {
            Issue issue = sub.getMatchingIssue(date);
            if (issue != null) {
                linked.add(issue);
            }
        }
        return linked;
    }
}
