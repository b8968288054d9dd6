/*
 * Shows one issue's cover, title, date and page count, and on a download tap fetches the issue's
 * zip into an app-specific external folder named after the issue id, unzips it there and opens the
 * page-curl reader. goToIssue is the entry point: it checks the storage permission, wipes any
 * half-finished folder, and then either opens the reader at once or calls downloadIssue.
 * downloadIssue runs the network, disk and unzip work on a background thread and posts every UI
 * change back through runOnUiThread. The streams is and fos are fields so that the back key and
 * the cancel view can close them from another thread before deleting the folder. The flag
 * onBackPressedClicked is set while a cancel or connection-lost dialog is up, and it keeps the
 * error dialogs from stacking on top of that dialog.
 */
package com.selvimex.npaper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selvimex.npaper.curl.CurlActivity;
import com.selvimex.npaper.data_manager.DataManager;
import com.selvimex.npaper.data_manager.Issue;
import com.selvimex.npaper.file_manager.Unzip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class IssueDetails extends Activity implements View.OnClickListener {

    /**
     * The issue this screen shows. onCreate takes it from DataManager.currentIssue and goToIssue
     * replaces it before a download; cleanFiles reads it to choose which folders to delete.
     */
    Issue selectedIssue;
    /**
     * Output stream for the zip being written. It is a field rather than a local so the cancel
     * paths can close it from their own thread while the download loop is still writing.
     */
    FileOutputStream fos;
    /**
     * Network stream of the zip, kept as a field for the same reason as fos. It is null until the
     * download loop opens it, and the empty catch blocks around its close absorb that case.
     */
    InputStream is;
    ImageView cancelView, downloadView;
    RelativeLayout imageviewLayout;
    ImageView issueImage;
    TextView issueTitleView, publishedDate, pagesNumber;
    LinearLayout timing_layout, downloadViewLayout;
    /**
     * Issue passed to the last goToIssue call. The download thread reads its publication_key to
     * build the request URL, so goToIssue must set it before downloadIssue runs.
     */
    Issue issue_onBack;
    /**
     * True while a cancel-confirm or connection-lost dialog is showing. The unzip-failure and
     * general-error handlers then skip their own dialog but still clean up. It goes back to false
     * when the user dismisses that dialog with No or Ok.
     */
    boolean onBackPressedClicked = false;

    /**
     * Binds the views and fills them from DataManager.currentIssue, which must be non-null before
     * this activity starts or the first field access fails. Only the cancel view and the download
     * layout get click handlers, and both are routed to onClick.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.issues_details);

        // init issue with the current issue
        selectedIssue = DataManager.sharedManager().currentIssue;

        imageviewLayout = (RelativeLayout) findViewById(R.id.image_view_layout);

        // download image view with glide
        issueImage = (ImageView) findViewById(R.id.issue_image_view);
        // Glide loads the bigthumb address asynchronously and ties the request to this activity's
        // lifecycle.
        Glide.with(this).load(selectedIssue.bigthumb).into(issueImage);

        issueTitleView = (TextView) findViewById(R.id.issue_title_view);
        publishedDate = (TextView) findViewById(R.id.published_date);
        pagesNumber = (TextView) findViewById(R.id.number_pages);
        cancelView = (ImageView) findViewById(R.id.cancel_issue_details);
        downloadView = (ImageView) findViewById(R.id.download_issue_details);
        timing_layout = (LinearLayout) findViewById(R.id.timing_layout);

        downloadViewLayout = (LinearLayout) findViewById(R.id.download_view_layout);

        timing_layout.setVisibility(View.INVISIBLE); /* initially set timing layout invisible */

        // The prefix string and the issue name go through Html.fromHtml together, so any markup in
        // the name is rendered as well.
        issueTitleView.setText(Html.fromHtml(getResources().getString(R.string.title_text) + selectedIssue.name));
        publishedDate.setText(getResources().getString(R.string.published_text) + selectedIssue.pub_date);
        pagesNumber.setText(getResources().getString(R.string.pages_text) + selectedIssue.number_pages);

        cancelView.setOnClickListener(this);
        downloadViewLayout.setOnClickListener(this);

    }

    /**
     * Shows the progress area, makes the folder getExternalFilesDir/issue_id and starts the
     * download thread, then returns at once. It relies on issue_onBack already being set, which
     * goToIssue does. The orientation is pinned to its current value, which keeps a rotation from
     * recreating the activity while the thread still writes to this instance's views. Every ending
     * path hands orientation back to the device with SCREEN_ORIENTATION_SENSOR.
     */
    public void downloadIssue(final Issue issue) {
        // timing track event download issue
        DataManager.sharedManager().trackEvent("Issue", "download", issue.pub_date, -1L);

        timing_layout.setVisibility(View.VISIBLE);

        // open issues path folder
        final File issueDir = new File(getExternalFilesDir(""), "" + issue.issue_id);

        // set new path for Zip file
        final File zipFile = new File(getExternalFilesDir(""), issue.issue_id + "/" + issue.issue_id + ".zip");

        // set texts above progressbar and set progress to 0
        final TextView downloading_text_view = (TextView) findViewById(R.id.downloading_text);
        downloading_text_view.setText(getResources().getString(R.string.downloading_text));
        final TextView measure_text = (TextView) findViewById(R.id.measure_text);
        // Clears the size text left over from an earlier attempt on this screen.
        measure_text.setText("");
        final ProgressBar progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
        progress_bar.setProgress(0);

        // mkdir creates only the last level, the issue id. Its parent is the app's external files
        // folder returned by getExternalFilesDir.
        if (!issueDir.exists()) {
            issueDir.mkdir();
        }

        // download in landscape mode
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Requesting the orientation already in effect freezes it without turning the screen.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // or download in portrait mode
        else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        /**
         * Download the issue zip on a new Thread. This prevents ANR error
         */
        new Thread() {
            @Override
            public void run() {

                // Any exception inside this block, from building the URL to unzipping, lands in
                // the catch at the end. That catch shows an error dialog, deletes the folders and
                // brings the download icon back.
                try {
                    // get stringUrl address with parameters
                    final String url_string = DataManager.sharedManager().host +
                            issue_onBack.publication_key +
                            "&method=get.zip&pid=" + issue.issue_id;

                    // Built by plain concatenation with no encoding, so publication_key and
                    // issue_id go into the query exactly as they are.
                    final URL url = new URL(url_string);

                    // create url connection
                    URLConnection conexion = url.openConnection();
                    // This connection serves only to read the length. The body is read later
                    // through url.openStream, which opens a fresh connection and so sends a second
                    // request.
                    conexion.connect();

                    // getting file length
                    final long lenghtOfFile = conexion.getContentLength();

                    // show total size of .zip
                    // Decimal megabytes for the progress text, so 25,000,000 bytes shows as 25.00.
                    // The no-space dialog divides by 1024*1024 instead and shows 23.84.
                    final float totalMegabytes = (float) lenghtOfFile / 1000000;

                    // getFreeSpace gives the free bytes on the volume holding issueDir, or 0 when
                    // that is unknown, and 0 skips the check. The check needs the zip size plus
                    // 10,000,000 bytes, so a 25,000,000-byte zip needs 35,000,000 free. When the
                    // server sends no length, getContentLength gives -1 and the threshold becomes
                    // 9,999,999.
                    long internal = issueDir.getFreeSpace();

                    // when there is no enough space to save zip give message, else download it
                    if (internal < lenghtOfFile + 1000000*10 && internal != 0) {
                        // On too little space the thread ends here without writing anything. The
                        // folder made above is deleted only when the user taps Ok, while the UI
                        // below is restored at once.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(IssueDetails.this);

                                // set title
                                alertDialogBuilder.setTitle(getResources().getString(R.string.oops_text));

                                // set dialog message
                                alertDialogBuilder
                                        .setMessage(getResources().getString(R.string.need_text)
                                                + String.format(Locale.getDefault(), "%.2f", (float) lenghtOfFile / (1024 * 1024))
                                                + getResources().getString(R.string.please_free_some_memory))
                                        .setCancelable(false)
                                        .setPositiveButton(getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                final File issueDir = new File(getExternalFilesDir(""), "" + issue.issue_id);
                                                DataManager.sharedManager().deleteFiles(issueDir.getPath());
                                                dialog.cancel();
                                            }
                                        });

                                // create alert dialog
                                AlertDialog alertDialog = alertDialogBuilder.create();

                                // show it
                                alertDialog.show();

                                // Restores the button that goToIssue hid, and releases the
                                // orientation lock.
                                downloadView.setVisibility(View.VISIBLE);
                                timing_layout.setVisibility(View.INVISIBLE);
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                            }
                        });
                    }
                    // else download it and continue
                    else {

                        // download the file
                        is = url.openStream();

                        // A 1 KB buffer, and each read posts one UI update. A 25,000,000-byte zip
                        // therefore posts at least about 24,400 runnables.
                        byte data[] = new byte[1024];

                        // this is the total bytes read
                        long total = 0;

                        // create FileOutputStream
                        fos = new FileOutputStream(zipFile.getPath());

                        // bytes are read to variable count until reach last one bit
                        int count;
                        // read returns -1 at the end of the stream. A cancel closes is and fos
                        // from another thread, and if that makes a read or write fail, control
                        // goes to the catch below.
                        while ((count = is.read(data)) != -1) {

                            // sum total bytes
                            total += count;

                            // calculate total megabytes progress
                            final float downloadedMegabytes = (float) total / 1000000;

                            // calculate progress percent; it stays 0 when the server gives no length
                            final int progress = lenghtOfFile > 0 ? (int) ((total * 100) / lenghtOfFile) : 0;

                            // we have to change title and progress from UI thread
                            runOnUiThread(new Runnable() {
                                              @Override
                                              public void run() {

                                                  // Worked example: 12,500,000 of 25,000,000 bytes
                                                  // gives 1,250,000,000 / 25,000,000 = 50. total*100
                                                  // is computed in long, so it does not overflow int
                                                  // on large files.
                                                  progress_bar.setProgress(progress);
                                                  // String.format without a locale follows the device
                                                  // default, so the decimal separator can be a comma.
                                                  // A typical result is "12.50 / 25.00 MB".
                                                  measure_text.setText(String.format("%.2f", downloadedMegabytes) + " / " + String.format("%.2f", totalMegabytes) + " MB");
                                                  // The "downloading" label gives way to the size text
                                                  // as soon as the first bytes arrive.
                                                  downloading_text_view.setVisibility(View.INVISIBLE);

                                                  // tint progress bar red
                                                  progress_bar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
                                              }
                                          }

                            );

                            // write to file
                            fos.write(data, 0, count);

                        }

                        /**
                         * Downloaded file is on path: /getExternalFilesDir("") and has the same name with issue id
                         */

                        // close all streams
                        is.close();
                        fos.close();

                        // make progress bar invisible after download and change downloading text to unzipping
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Swaps the progress bar and size text for an unzipping message.
                                // The timing layout is shown again in case a dialog hid it in the
                                // meantime.
                                progress_bar.setVisibility(View.INVISIBLE);
                                measure_text.setVisibility(View.INVISIBLE);
                                downloading_text_view.setText(getResources().getString(R.string.unzipping_please_wait));
                                downloading_text_view.setVisibility(View.VISIBLE);
                                timing_layout.setVisibility(View.VISIBLE);

                            }
                        });


                        // if file path exists, begin decompression
                        if (zipFile.exists()) {

                            // begin unzipping
                            final Unzip unzip = new Unzip(zipFile.getPath(), issueDir.getPath() + "/");

                            // if unzip is done, hide unzip message
                            if (unzip.unzip() == 1) {

                                // unzip runs on this background thread. Only a return of 1 counts
                                // as success and reaches this post; any other value takes the
                                // error branch below.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A download cancelled while it was unzipping opens no
                                        // reader and leaves no folder behind.
                                        if (isFinishing()) {
                                            cleanFiles();
                                            return;
                                        }
                                        downloadView.setVisibility(View.VISIBLE);
                                        timing_layout.setVisibility(View.INVISIBLE);

                                        // Deleting the archive is what marks the issue as
                                        // complete. goToIssue treats a zip that is still present
                                        // as an unfinished download and wipes the whole folder.
                                        zipFile.delete();

                                        // release the orientation lock
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // This already runs on the UI thread, so
                                                // runOnUiThread executes it at once instead of
                                                // queueing it.
                                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                                            }
                                        });

                                        // timing track event read issue
                                        DataManager.sharedManager().trackEvent("Issue", "read", issue.pub_date, -1L);

                                        // open CurlActivity
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The Intent carries no extras, so the issue reaches
                                                // the reader only through DataManager.currentIssue,
                                                // which has to be set before startActivity.
                                                DataManager.sharedManager().currentIssue = issue;
                                                Intent pushIntent = new Intent(IssueDetails.this, CurlActivity.class);
                                                startActivity(pushIntent);
                                                // finish removes this screen, so pressing back in
                                                // the reader does not return here.
                                                finish();
                                            }
                                        });
                                    }
                                });
                            }

                            //otherwise give message and delete files/folders
                            else {

                                // cleanFiles deletes by selectedIssue, which goToIssue set to this
                                // same issue before the download began, so the right folder goes.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(IssueDetails.this);

                                        // set title
                                        alertDialogBuilder.setTitle(getResources().getString(R.string.oops_text));

                                        // set dialog message
                                        alertDialogBuilder
                                                .setMessage(getResources().getString(R.string.error_while_unzipping))
                                                .setCancelable(false)
                                                .setPositiveButton(getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, final int id) {
                                                        dialog.cancel();
                                                    }
                                                });

                                        // Skips this dialog while a cancel or connection-lost
                                        // dialog is up, so two modal dialogs do not stack. The
                                        // cleanup below runs either way.
                                        if (!onBackPressedClicked) {
                                            AlertDialog alertDialog = alertDialogBuilder.create();
                                            alertDialog.show();
                                        }
                                        cleanFiles();
                                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                                        // the download can be tried again
                                        downloadView.setVisibility(View.VISIBLE);
                                        timing_layout.setVisibility(View.INVISIBLE);
                                    }
                                });
                            }
                        }
                    }

                } catch (Exception e) {
                    // The stack trace is only printed; the user sees the generic message below.
                    e.printStackTrace();

                    // show error message and delete files/folders
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(IssueDetails.this);
                            // set title
                            alertDialogBuilder.setTitle(getResources().getString(R.string.oops_text));
                            // set dialog message
                            alertDialogBuilder
                                    .setMessage(getResources().getString(R.string.somenthing_went_wrong))
                                    .setCancelable(false)
                                    .setPositiveButton(getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, final int id) {
                                            dialog.cancel();
                                        }
                                    });

                            // Same rule as in the unzip branch: no second dialog while the cancel
                            // or connection-lost dialog is open.
                            if (!onBackPressedClicked) {
                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                            }

                            cleanFiles();
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            // the download can be tried again
                            downloadView.setVisibility(View.VISIBLE);
                            timing_layout.setVisibility(View.INVISIBLE);

                        }
                    });

                }
            }

        }.

                start();

    }

    /**
     * Registers the shared network receiver for connectivity changes and gives it this activity as
     * its context. onPause undoes both, so the receiver refers to this activity only while it is
     * in the foreground. The calls must stay paired, because unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        DataManager.sharedManager().networkReceiver.context = this;
        registerReceiver(DataManager.sharedManager().networkReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        DataManager.sharedManager().networkReceiver.context = null;
        unregisterReceiver(DataManager.sharedManager().networkReceiver);
    }

    /**
     * Delete files on separated thread
     */
    private void cleanFiles() {
        // Deletes three places for selectedIssue.issue_id: the app folder getExternalFilesDir/id,
        // an id.zip at the root of shared external storage, and the folder npaper/id there. The
        // deletion runs on a new thread so the UI thread returns at once, and no caller waits for
        // it to finish.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // open issues path folder
                final File issueDir = new File(IssueDetails.this.getExternalFilesDir(""), "" + selectedIssue.issue_id);

                // first delete path with downloaded .zip
                DataManager.sharedManager().deleteFiles(issueDir.getPath());

                // delete also zip on main storage
                String filePath = Environment.getExternalStorageDirectory() + "/" + selectedIssue.issue_id + ".zip";
                DataManager.sharedManager().deleteFiles(filePath);

                // delete also files/folders on main storage/npaper/
                filePath = Environment.getExternalStorageDirectory() + "/npaper/" + selectedIssue.issue_id + "/";
                DataManager.sharedManager().deleteFiles(filePath);

            }
        }).

                start();

    }

    /* This is called when user selects to open an issue */
    public void goToIssue(Issue issue) {
        // check storage permission on Marshmallow and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and above without WRITE_EXTERNAL_STORAGE, this asks for the permission and
            // returns. The download starts only on a later tap that finds the permission granted.
            if (ContextCompat.checkSelfPermission(IssueDetails.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                return;
            }
        }

        // Hides the download icon while work runs. The success path and every failure path make it
        // visible again.
        downloadView.setVisibility(View.INVISIBLE);

        // Must be set before downloadIssue, whose thread reads it to build the URL.
        issue_onBack = issue;
        final File issueDir = new File(getExternalFilesDir(""), "" + issue.issue_id);
        final File zipFile = new File(getExternalFilesDir(""), issue.issue_id + "/" + issue.issue_id + ".zip");
        final File article_list_json = new File(getExternalFilesDir(""), issue.issue_id + "/articles_list.json");
        final File publication_list_json = new File(getExternalFilesDir(""), issue.issue_id + "/publication_list.json");
        final File regions_list_json = new File(getExternalFilesDir(""), issue.issue_id + "/regions_list.json");
        final File images_dir = new File(getExternalFilesDir(""), issue.issue_id + "/images");

        // the issue is incomplete if the zip is still there or any extracted json or the images dir is missing
        if (zipFile.exists() || !article_list_json.exists() || !publication_list_json.exists() || !regions_list_json.exists() || !images_dir.exists()) {

            // delete files
            DataManager.sharedManager().deleteFiles(issueDir.getPath());

        }

        // Worked cases: a folder with the three json files and the images folder, and no zip,
        // survives the check above and opens at once. A folder that still holds the zip, because a
        // download or unzip was cut short, has just been deleted, so this test fails and a fresh
        // download starts.
        if (issueDir.exists()) {
            // timing track event read issue
            DataManager.sharedManager().trackEvent("Issue", "read", issue.pub_date, -1L);

            // open CurlActivity
            DataManager.sharedManager().currentIssue = issue;
            Intent pushIntent = new Intent(IssueDetails.this, CurlActivity.class);
            startActivity(pushIntent);
            finish();

        } else {
            // Keeps selectedIssue matched to the issue being fetched, so cleanFiles targets its
            // folder if the download fails.
            selectedIssue = issue;
            downloadIssue(selectedIssue);

        }
    }

    /**
     * Decides by whether the folder for DataManager.currentIssue exists, not by whether a download
     * thread is running. Yes closes both streams, deletes that folder on a new thread and
     * finishes. No shows the progress area again and clears the flag.
     */
    @Override
    public void onBackPressed() {

        // pull current issue id data
        final File issueDir = new File(IssueDetails.this.getExternalFilesDir(""), "" + DataManager.sharedManager().currentIssue.issue_id);

        // check if files exist and ask user to delete them if not yet downloaded and back pressed
        // to avoid downloading and saving possible corrupted issue
        if (issueDir.exists()) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(IssueDetails.this);

            // set dialog message
            alertDialogBuilder
                    .setMessage(getResources().getString(R.string.sure_want_cancel_download))
                    .setCancelable(false)
                    .setNeutralButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int id) {

                            timing_layout.setVisibility(View.VISIBLE);
                            dialog.cancel();
                            onBackPressedClicked = false;

                        }
                    })
                    .setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {


                            // delete files on separate thread
                            new Thread(new Runnable() {
                                public void run() {

                                    try {
                                        // is or fos can still be null if no download has opened
                                        // them. The NullPointerException is then swallowed by the
                                        // empty catch, like any other failure to close.
                                        is.close();
                                    } catch (Exception e) {
                                    }
                                    try {
                                        fos.close();
                                    } catch (Exception e) {
                                    }

                                    DataManager.sharedManager().deleteFiles(issueDir.getPath());

                                }
                            }).

                                    start();


                            // Runs right away, without waiting for the delete thread.
                            finish();


                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();

            // Hidden while the dialog is up; No shows it again.
            timing_layout.setVisibility(View.INVISIBLE);

            // Set after the dialog is shown and left true if the user picks Yes. Errors that
            // closing the streams causes in the download thread therefore show no second dialog.
            onBackPressedClicked = true;


        }
        else {
            finish();

        }

    }

    /**
     * Handles clicks on the cancel and download views
     */
    @Override
    public void onClick(View v) {
        // The cancel view runs the same confirm-and-delete flow as onBackPressed, keyed on the
        // folder of DataManager.currentIssue.
        if (v == cancelView) {
            // pull current issue id data
            final File issueDir = new File(IssueDetails.this.getExternalFilesDir(""), "" + DataManager.sharedManager().currentIssue.issue_id);

            // check if files exist and ask user to delete them if not yet downloaded and back pressed
            // to avoid downloading and saving possible corrupted issue
            if (issueDir.exists()) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(IssueDetails.this);

                // set dialog message
                alertDialogBuilder
                        .setMessage(getResources().getString(R.string.sure_want_cancel_download))
                        .setCancelable(false)
                        .setNeutralButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, final int id) {

                                timing_layout.setVisibility(View.VISIBLE);

                                onBackPressedClicked = false;

                                dialog.cancel();
                            }
                        })
                        .setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {


                                // delete files on separate thread
                                new Thread(new Runnable() {
                                    public void run() {

                                        try {
                                            is.close();
                                        } catch (Exception e) {
                                        }
                                        try {
                                            fos.close();
                                        } catch (Exception e) {
                                        }

                                        // delete path with the possible corrupted
                                        DataManager.sharedManager().deleteFiles(issueDir.getPath());

                                    }
                                }).

                                        start();

                                finish();
                            }
                        });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();

                onBackPressedClicked = true;

                timing_layout.setVisibility(View.INVISIBLE);
            } else {
                finish();
            }
        } else if (v == downloadViewLayout) {
            // A tap is ignored without any message when DataManager.hasInternet is false.
            if (DataManager.sharedManager().hasInternet) {
                goToIssue(selectedIssue);
            }

        }
    }


    /**
     * Replaces the download layout's listener with one that calls goToIssue without checking
     * hasInternet. From then on, taps on that layout no longer reach onClick. It also makes the
     * timing layout visible.
     */
    public void hasInternetConnection() {

        downloadViewLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goToIssue(selectedIssue);
            }
        });
        timing_layout.setVisibility(View.VISIBLE);

    }

    /**
     * Shows a non-cancelable notice and swaps in a listener that does nothing, so download taps
     * are ignored until hasInternetConnection installs a working one. It also sets
     * onBackPressedClicked, so an error from the download thread shows no second dialog over this
     * one.
     */
    public void internetConnectionLost() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(IssueDetails.this);

        // set dialog message
        alertDialogBuilder
                .setMessage(getResources().getString(R.string.connection_lost))
                .setCancelable(false)
                .setNeutralButton(getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int id) {

                        // Ok shows the progress area again and clears the flag set below.
                        timing_layout.setVisibility(View.VISIBLE);

                        onBackPressedClicked = false;

                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();

        // ignore download clicks while offline
        downloadViewLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });

        onBackPressedClicked = true;

        timing_layout.setVisibility(View.INVISIBLE);

    }

}
