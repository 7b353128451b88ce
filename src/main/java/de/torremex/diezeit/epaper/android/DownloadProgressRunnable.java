/*
 * Copies one progress value into a cover's text and bar, sizing the bar to the request's maximum,
 * and swaps the update label for the progress overlay.
 */
package de.torremex.diezeit.epaper.android;

import android.view.View;

import com.obnomex.util.Formatter;

import download.DownloadRequest;

/**
 * Shows a download's progress on a home screen cover; run on the UI thread.
 */
public class DownloadProgressRunnable implements Runnable {

    private final MainActivity.IssueCoverView cover;
    private final DownloadRequest request;
    private final int progress;

    public DownloadProgressRunnable(MainActivity.IssueCoverView cover, DownloadRequest request, int progress) {
        this.cover = cover;
        this.request = request;
        this.progress = progress;
    }

    @Override
    public void run() {
        // The text is built from progress and maximum, e.g. 500 of 1000.
        cover.progressText.setText(Formatter.formatProgress(progress, request.getMax()));
        cover.progressBar.setMax(request.getMax());
        cover.progressBar.setProgress(progress);
        cover.progressOverlay.setVisibility(View.VISIBLE);
        cover.updateLabel.setVisibility(View.INVISIBLE);
    }
}
