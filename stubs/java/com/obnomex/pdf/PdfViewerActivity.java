// Stands in for the PDF reader/renderer screen: shows which issue and page it was opened at, records the last page, bookmarks the page it shows, and in preview mode can answer "buyAfterPreview".
package com.obnomex.pdf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bookmarks.Bookmark;
import bookmarks.BookmarkStore;

import java.io.File;

public class PdfViewerActivity extends Activity {

    private int issueId;
    private int page;
    private TextView pageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        issueId = intent.getIntExtra("extPdfId", -1);
        page = intent.getIntExtra("page", 0);
        boolean preview = intent.getBooleanExtra("preview", false);
        String path = intent.getStringExtra("pdfPath");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        String name = intent.getStringExtra("title");
        title.setText((name == null ? "" : name + " ") + "Ausgabe " + issueId + (preview ? " (Leseprobe)" : ""));
        layout.addView(title);
        TextView file = new TextView(this);
        file.setText(path == null ? "keine Datei" : path + (new File(path).isFile() ? "" : " (fehlt)"));
        layout.addView(file);
        pageText = new TextView(this);
        layout.addView(pageText);

        Button next = new Button(this);
        next.setText("Nächste Seite");
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(page + 1);
            }
        });
        layout.addView(next);

        Button bookmark = new Button(this);
        bookmark.setText("Lesezeichen setzen");
        bookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    BookmarkStore.getInstance().add(new Bookmark(issueId, page, null));
                } catch (Exception e) {
                    Toast.makeText(PdfViewerActivity.this, "Lesezeichen nicht gespeichert", Toast.LENGTH_SHORT).show();
                }
            }
        });
        layout.addView(bookmark);

        if (preview) {
            Button buy = new Button(this);
            buy.setText("Kaufen");
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_OK, new Intent("buyAfterPreview"));
                    finish();
                }
            });
            layout.addView(buy);
        }
        setContentView(layout);
        showPage(page);
    }

    private void showPage(int newPage) {
        page = newPage;
        pageText.setText("Seite " + page);
        PdfReader.getInstance().setLastPage(issueId, page);
    }
}
