package grid;

/**
 * What a click on an archive issue does.
 */
public enum IssueState {
    TO_BUY,
    TO_DOWNLOAD,
    DOWNLOADING,
    DOWNLOADED,
    FULLY_DOWNLOADED,
    TO_UPDATE,
    TO_DELETE
}
