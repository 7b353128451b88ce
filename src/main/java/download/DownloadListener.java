package download;

/**
 * Receives the progress of a running download on the main thread. Progress runs from 0 to 1000;
 * a finished download reports 1000 before onDownloadFinished. A failed one reports no progress;
 * unless a listener handles the failure itself, it hears onDownloadFinished too (the task is done).
 */
public interface DownloadListener {

    void onDownloadProgress(DownloadRequest request, int progress);

    default void onDownloadFinished(DownloadRequest request) {
    }

    default void onDownloadFailed(DownloadRequest request) {
        onDownloadFinished(request);
    }
}
