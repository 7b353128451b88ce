/*
 * Holds one marked page of an issue. Two bookmarks are equal when issue id and page match,
 * whatever their labels, which lets the store skip duplicates and remove by value.
 */
package bookmarks;

/**
 * A page of an issue the reader marked, with an optional label. Pages count from 0.
 */
public class Bookmark {

    private final int issueId;
    private final int page;
    private final String label;

    public Bookmark(int issueId, int page, String label) {
        this.issueId = issueId;
        this.page = page;
        this.label = label;
    }

    public int getIssueId() {
        return issueId;
    }

    public int getPage() {
        return page;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Bookmark)) {
            return false;
        }
        Bookmark other = (Bookmark) o;
        return issueId == other.issueId && page == other.page;
    }

    @Override
    public int hashCode() {
        // For issue 2, page 5 the hash is 2*31+5 = 67; like equals, it ignores the label.
        return issueId * 31 + page;
    }
}
