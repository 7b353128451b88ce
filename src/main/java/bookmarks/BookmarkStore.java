/*
 * Keeps the bookmarks in memory and in a JSON file of the files folder, through one lazily created
 * instance. reload replaces the list from the file, and add reloads before adding so it works on
 * the file's latest content. Every change is written back by save, through a temporary file
 * renamed over the old one.
 */
package bookmarks;

import com.obnomex.p4p.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The bookmarks, kept in files/bookmarks.json as
 * [{"issueId":1,"page":3,"label":"..."}, ...].
 */
public class BookmarkStore {

    private static BookmarkStore instance;

    private ArrayList<Bookmark> bookmarks = new ArrayList<>();

    public static synchronized BookmarkStore getInstance() {
        if (instance == null) {
            instance = new BookmarkStore();
            instance.reload();
        }
        return instance;
    }

    private static File getFile() {
        return new File(App.getContext().getFilesDir(), "bookmarks.json");
    }

    /**
     * An unreadable or malformed file gives an empty or partial list rather than an error; objects
     * parsed before a bad entry are kept.
     */
    public synchronized void reload() {
        ArrayList<Bookmark> loaded = new ArrayList<>();
        File file = getFile();
        if (file.exists()) {
            try {
                JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // A missing label becomes null, and save then leaves the key out.
                    loaded.add(new Bookmark(o.getInt("issueId"), o.getInt("page"), o.optString("label", null)));
                }
            } catch (IOException | JSONException ignored) {
            }
        }
        bookmarks = loaded;
    }

    public synchronized ArrayList<Bookmark> getBookmarks() {
        return new ArrayList<>(bookmarks);
    }

    /**
     * Marks a page (the reader calls this) in the file as it is now; a page marked already stays as it is.
     */
    public synchronized void add(Bookmark bookmark) throws IOException, JSONException {
        reload();
        if (!bookmarks.contains(bookmark)) {
            bookmarks.add(bookmark);
            save();
        }
    }

    /**
     * Unlike add, this does not reload first; removal matches by issue id and page.
     */
    synchronized void remove(Collection<Bookmark> removed) throws IOException, JSONException {
        bookmarks.removeAll(removed);
        save();
    }

    private void save() throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Bookmark bookmark : bookmarks) {
            JSONObject o = new JSONObject();
            o.put("issueId", bookmark.getIssueId());
            o.put("page", bookmark.getPage());
            if (bookmark.getLabel() != null) {
                o.put("label", bookmark.getLabel());
            }
            array.put(o);
        }
        File file = getFile();
        File part = new File(file.getPath() + ".part");
        // Writing to the ".part" file first means a failed write leaves the previous bookmarks
        // file in place; a failed rename raises IOException while the in-memory list already holds
        // the change.
        try (OutputStream out = new FileOutputStream(part)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!part.renameTo(file)) {
            throw new IOException("cannot write " + file);
        }
    }
}
