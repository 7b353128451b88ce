/*
 * Downloads one issue or preview PDF on its own thread and reports to listeners on the main
 * thread. start moves a NEW request to QUEUED once, marks it pending with DownloadManager and
 * spawns the thread; download streams the body into the task's part file, renames it to the final
 * file and posts RUNNING, DONE or FAILED events. State, progress and the cancelled flag are
 * volatile because the download thread writes them while the main thread reads them; the listener
 * list has its own lock. Cancelling stops the copy loop and drops every event not yet delivered.
 */
package download;

import android.os.Handler;
import android.os.Looper;

import com.obnomex.p4p.App;
import com.obnomex.util.HttpUtil;

import downloadmanager.DownloadManager;

import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One run of a DownloadTask: loads the PDF on a background thread into a ".part" file, renames it
 * when complete and reports to its listeners on the main thread.
 */
public class DownloadRequest {

    /**
     * Lifecycle runs NEW, QUEUED, RUNNING, then DONE or FAILED; cancellation is a separate flag,
     * not a state.
     */
    static final int NEW = 0;
    private static final int QUEUED = 1;
    private static final int RUNNING = 2;
    static final int DONE = 3;
    private static final int FAILED = 4;
    /**
     * Progress scale: 1000 means complete, so 500 is half the bytes.
     */
    private static final int MAX = 1000;

    /**
     * Shared by all requests, so ids start at 1 and differ within the process; the id also names
     * the download thread.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private final int id = nextId.getAndIncrement();
    private final DownloadTask task;
    private final ArrayList<DownloadListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int state = NEW;
    private volatile int progress;
    private volatile boolean cancelled;

    DownloadRequest(DownloadTask task) {
        this.task = task;
    }

    public int getId() {
        return id;
    }

    public int getMax() {
        return MAX;
    }

    public int getProgress() {
        return progress;
    }

    int getStateValue() {
        return state;
    }

    boolean isActive() {
        return state == QUEUED || state == RUNNING;
    }

    /**
     * A cancelled request counts as ended whatever its state.
     */
    boolean hasEnded() {
        return state == DONE || state == FAILED || cancelled;
    }

    void cancel() {
        cancelled = true;
    }

    public void addListener(DownloadListener listener) {
        synchronized (listeners) {
            // Null and duplicate listeners are ignored, so each listener hears an event once.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(DownloadListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void start() {
        synchronized (this) {
            // The lock makes the NEW check and the switch to QUEUED one step, so of several start
            // calls only one spawns a thread; a request cancelled before starting never starts.
            if (state != NEW || cancelled) {
                return;
            }
            state = QUEUED;
        }
        DownloadManager.getInstance().addPending(task.issue.getId(), task.preview);
        final String url = task.issue.getPdfUrl(task.preview);
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(url);
            }
        }, "download-" + id).start();
    }

    private void download(String url) {
        File file = task.getFile();
        File part = task.getPartFile();
        try {
            // Any failure from here on ends in the catch, which deletes the part file.
            file.getParentFile().mkdirs();
            state = RUNNING;
            Request httpRequest = new Request.Builder().url(url).build();
            try (Response response = HttpUtil.createClient(null, null).newCall(httpRequest).execute()) {
                // A non-2xx answer becomes an IOException and so a FAILED event.
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " for " + url);
                }
                // -1 when no length is announced; then total > 0 fails and no progress is posted
                // before DONE.
                long total = response.body().contentLength();
                InputStream in = response.body().byteStream();
                try (OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    long loaded = 0;
                    int count;
                    // Cancelling stops the loop after the current chunk.
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        loaded += count;
                        if (total > 0) {
                            // Capped at 999 so 1000 comes only after the rename: 1,000,000 of
                            // 2,000,000 bytes gives 500. Only changed values are posted, at most
                            // one event per step.
                            int value = (int) Math.min(MAX - 1, loaded * MAX / total);
                            if (value != progress) {
                                progress = value;
                                post(RUNNING, value);
                            }
                        }
                    }
                }
            }
            // A cancelled download leaves no part file and posts nothing.
            if (cancelled) {
                part.delete();
                return;
            }
            // The final file only ever appears complete; a rename that returns false is handled
            // like any other failure.
            if (!part.renameTo(file)) {
                throw new IOException("cannot rename " + part);
            }
            progress = MAX;
            state = DONE;
            post(DONE, MAX);
        } catch (Exception e) {
            // Listeners get the last progress reached, e.g. 420 when the failure came mid-file.
            part.delete();
            state = FAILED;
            post(FAILED, progress);
        }
    }

    private void post(final int what, final int value) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Events still queued when the request is cancelled are dropped here, DONE and
                // FAILED included.
                if (cancelled) {
                    return;
                }
                // Only end events clear the pending mark.
                if (what != RUNNING) {
                    DownloadManager.getInstance().removePending(task.issue.getId(), task.preview);
                }
                // Only a full issue, not a preview, marks the issue updated and saves the document
                // store.
                if (what == DONE && !task.preview) {
                    task.issue.markUpdated();
                    App.get().getDocumentStore().persist();
                }
                ArrayList<DownloadListener> copy;
                synchronized (listeners) {
                    // The copy lets a callback add or remove listeners without disturbing the
                    // loop.
                    copy = new ArrayList<>(listeners);
                }
                for (DownloadListener listener : copy) {
                    // FAILED goes to onDownloadFailed, whose default forwards to
                    // onDownloadFinished; DONE sends progress 1000 and then onDownloadFinished.
                    if (what == FAILED) {
                        listener.onDownloadFailed(DownloadRequest.this);
                    } else {
                        listener.onDownloadProgress(DownloadRequest.this, value);
                        if (what == DONE) {
                            listener.onDownloadFinished(DownloadRequest.this);
                        }
                    }
                }
            }
        });
    }
}
