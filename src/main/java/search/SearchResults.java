package search;

/**
 * Hits of a text search in an issue.
 */
public class SearchResults {

    public static class Entry {

        private final int page;

        public Entry(int page) {
            this.page = page;
        }

        public int getPage() {
            return page;
        }
    }
}
