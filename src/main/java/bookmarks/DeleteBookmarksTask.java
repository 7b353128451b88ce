/*
 * Runs a bookmark removal off the main thread as an AsyncTask. onPreExecute tells the listener the
 * deletion started, doInBackground asks the shared BookmarkStore to remove the list, and
 * onPostExecute reports the outcome; the listener may be null.
 */
package bookmarks;

import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Removes bookmarks from the store in the background and tells its listener on the main thread.
 */
public class DeleteBookmarksTask extends AsyncTask<Void, Void, Boolean> {

    public interface Listener {
        void onDeleteStarted();

        void onBookmarksDeleted(boolean success);
    }

    private final ArrayList<Bookmark> bookmarks;
    private final Listener listener;

    public DeleteBookmarksTask(ArrayList<Bookmark> bookmarks, Listener listener) {
        this.bookmarks = bookmarks;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onDeleteStarted();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Any exception from the store, including a failed write, reaches the listener as false.
        try {
            BookmarkStore.getInstance().remove(bookmarks);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onBookmarksDeleted(success);
        }
    }
}
