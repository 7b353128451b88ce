/*
 * Turns an issue's text fields into display strings, giving an empty string for a null issue or a
 * missing field, so views can set them without null checks.
 */
package issuetexts;

import java.text.SimpleDateFormat;
import java.util.Locale;

import model.Issue;

/**
 * The texts shown about an issue: header, title, subtitle, cover description and date line.
 */
public class IssueTexts extends ListenerHost {

    public String getHeader(Issue issue) {
        return issue == null ? "" : text(issue.getHeader());
    }

    public String getTitle(Issue issue) {
        return issue == null ? "" : text(issue.getTitle());
    }

    public String getSubtitle(Issue issue) {
        return issue == null ? "" : text(issue.getSubtitle());
    }

    public String getDescription(Issue issue) {
        return issue == null ? "" : text(issue.getDescription());
    }

    /**
     * E.g. "Ausgabe vom 26.11.2026".
     */
    public String getDateInfo(Issue issue) {
        if (issue == null || issue.getDate() == null) {
            return "";
        }
        // Two-digit day and month and a four-digit year, separated by dots.
        return "Ausgabe vom " + new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(issue.getDate());
    }

    /**
     * Maps null to the empty string; other values pass through unchanged.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }
}
