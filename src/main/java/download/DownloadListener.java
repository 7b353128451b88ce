package download;

/**
 * Receives the progress of a running download on the main thread. Progress runs from 0 to 1000;
 * a finished download reports 1000 before onDownloadFinished.
 */
public interface DownloadListener {

    void onDownloadProgress(DownloadRequest request, int progress);

    default void onDownloadFinished(DownloadRequest request) {
    }

    default void onDownloadFailed(DownloadRequest request) {
    }
}
