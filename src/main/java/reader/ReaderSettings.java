package reader;

import model.Issue;

/**
 * What the reader screen shows about the issue it opens.
 */
public class ReaderSettings {

    private final String title;

    private ReaderSettings(String title) {
        this.title = title;
    }

    public static ReaderSettings forIssue(Issue issue) {
        return new ReaderSettings(issue.getPublication() == null ? issue.getTitle()
                : issue.getPublication().getName().toUpperCase());
    }

    public String getTitle() {
        return title;
    }
}
