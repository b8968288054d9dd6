/*
 * Shows the page image of the search snippet held in DataManager's currentSnippet, loading its
 * edit address with Glide, and lets the user share that address as text, open IssueDetails, or
 * close the screen. On each resume it makes a DownloadManager request for search details on the
 * selected history word. finishDownload loads the image from currentSnippet again, so the view can
 * show updated data once a request completes.
 */
package com.selvimex.npaper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.selvimex.npaper.data_manager.DataManager;
import com.selvimex.npaper.download_manager.DownloadManager;

public class SearchPageActivity extends AppCompatActivity {

    ImageView pageImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_page);

        // Static field, set on every create so that DownloadManager holds this activity before
        // onResume starts a request.
        DownloadManager.context = this;

        pageImageView = (ImageView) findViewById(R.id.page_image_view);
        ImageView shareIcon = (ImageView) findViewById(R.id.share_icon);
        ImageView backIcon = (ImageView) findViewById(R.id.back_icon);
        ImageView downloadIcon = (ImageView) findViewById(R.id.download_details);

        downloadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchPageActivity.this, IssueDetails.class);
                startActivity(intent);
            }
        });

        // This first load uses whatever currentSnippet holds now, before the request made in
        // onResume has returned.
        Glide.with(this).load(DataManager.sharedManager().currentSnippet.edit).into(pageImageView);

        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page image is on the server, so its address is shared as text.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, DataManager.sharedManager().currentSnippet.edit);
                startActivity(Intent.createChooser(shareIntent, "Share Via"));
            }
        });

        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new DownloadManager is built on every resume, so coming back to this screen repeats
        // the request for the same word.
        DownloadManager downloadManager = new DownloadManager();
        downloadManager.searchDetails(DataManager.sharedManager().selectedHistory.word);
    }

    public void finishDownload() {
        // Skipped once the activity is finishing, so no image load is started for a screen that is
        // closing.
        if (!isFinishing()) {
            Glide.with(this).load(DataManager.sharedManager().currentSnippet.edit).into(pageImageView);
        }
    }

    public void downloadFailed() {

    }
}
