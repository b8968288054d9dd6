/*
 * Robolectric tests of IssueDetails, the screen that downloads, unzips and opens one issue. Each
 * test runs against a fresh news server, with the store open and storage permission granted. The
 * details helper taps the store's second row, moves to IssueDetails with next and then delivers a
 * connected broadcast. The tests cover the shown fields, the permission request, a full download
 * that ends in CurlActivity, reuse of a complete folder, the cancel and back dialogs, cancelling
 * during the unzip, a lost connection, and server or unzip errors that leave no folder behind.
 */
package com.selvimex.npaper;

import static com.selvimex.npaper.AppHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.widget.TextView;

import com.selvimex.npaper.curl.CurlActivity;
import com.selvimex.npaper.data_manager.DataManager;
import com.selvimex.npaper.data_manager.Issue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IssueDetailsTest {
    IssueTableActivity store;
    File dir;

    @Before
    public void setUp() throws Exception {
        startServer();
        store = openStore();
        // This is the folder that downloading issue 101 creates. Tests check whether it exists to
        // tell whether a download began.
        dir = new File(store.getExternalFilesDir(""), "101");
        // The permission is granted by default; the permission test denies it first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        stopServer();
    }

    /** Opens the details of the store's second row (issue 101), online. */
    private IssueDetails details() {
        store.issues_table.getAdapter().getView(1, null, store.issues_table).performClick();
        IssueDetails details = next(store, IssueDetails.class);
        // The broadcast is sent after launch, while the screen is resumed, because network asserts
        // that the shared receiver is registered.
        network(details, true);
        return details;
    }

    private static String text(IssueDetails d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void showsTheIssue() {
        IssueDetails d = details();
        assertEquals("Title: The Harbour Herald", text(d, R.id.issue_title_view));
        assertEquals("Published: 2026-12-15", text(d, R.id.published_date));
        assertEquals("Pages: 4", text(d, R.id.number_pages));
    }

    @Test
    public void downloadAsksForStorageThenDownloadsUnzipsAndOpensTheReader() throws Exception {
        // While the permission is denied, the first tap only requests it and makes no folder.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IssueDetails d = details();
        d.findViewById(R.id.download_view_layout).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(d).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(dir.exists());
        // Pops what the first tap started, so the later wait reacts only to what the second tap
        // starts.
        shadowOf(d).getNextStartedActivity();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        d.findViewById(R.id.download_view_layout).performClick();
        waitFor(() -> shadowOf(d).peekNextStartedActivity() != null);
        // At the end, the label shows both sizes with two decimals, as in 0.42 / 0.42 MB, and the
        // progress bar stands at 100.
        assertTrue(text(d, R.id.measure_text), text(d, R.id.measure_text).matches("\\d+\\.\\d\\d / \\d+\\.\\d\\d MB"));
        assertEquals(100, ((android.widget.ProgressBar) d.findViewById(R.id.progress_bar)).getProgress());
        assertEquals(CurlActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        assertTrue(d.isFinishing());
        // Once the reader opens, the zip is gone, the last page image 4.jpg exists, and the
        // current issue counts as downloaded.
        assertFalse(new File(dir, "101.zip").exists());
        assertTrue(new File(dir, "images/4.jpg").exists());
        Issue issue = DataManager.sharedManager().currentIssue;
        assertTrue(issue.isDownloaded(issue));
    }

    @Test
    public void aCompleteFolderOpensAtOnceAndAPartialOneIsDownloadedAgain() throws Exception {
        IssueDetails d = details();
        // download lays out a complete folder before the tap, so the reader starts at once with no
        // fetch.
        download(store, "101");
        d.findViewById(R.id.download_view_layout).performClick();
        assertEquals(CurlActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());

        // The folder is removed so that a second screen can be tried on a partial folder.
        DataManager.sharedManager().deleteFiles(dir.getPath());
        IssueDetails again = details();
        File zip = new File(dir, "101.zip");
        download(store, "101");
        // An empty 101.zip beside the unzipped files marks the folder as incomplete. The tap must
        // therefore fetch again instead of opening the reader, and that fetch ends with the zip
        // removed.
        zip.createNewFile();
        again.findViewById(R.id.download_view_layout).performClick();
        // Nothing starts at once; the reader comes only after the new download.
        assertNull(shadowOf(again).getNextStartedActivity());
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertFalse(zip.exists());
        assertTrue(new File(dir, "publication_list.json").exists());
    }

    @Test
    public void cancelAndBackAskWhileAFolderExists() throws Exception {
        IssueDetails d = details();
        // With no 101 folder, cancel finishes immediately and shows no dialog.
        d.findViewById(R.id.cancel_issue_details).performClick();
        assertTrue(d.isFinishing());

        IssueDetails d2 = details();
        // The folder existing is enough to make back ask for confirmation. Neutral keeps the
        // screen open.
        dir.mkdirs();
        d2.onBackPressed();
        assertEquals(d2.getString(R.string.sure_want_cancel_download), dialogMessage());
        clickDialog(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(d2.isFinishing());
        d2.findViewById(R.id.cancel_issue_details).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(d2.isFinishing());
        // The folder disappears only after Yes, and not at once, so its removal is waited for.
        waitFor(() -> !dir.exists());
    }

    @Test
    public void cancelWhileUnzippingOpensNoReaderAndLeavesNoFolder() throws Exception {
        IssueDetails d = details();
        d.findViewById(R.id.download_view_layout).performClick();
        // the main looper stands still, so the unzipped issue waits there to open the reader
        File last = new File(dir, "images/4.jpg");
        // Polls for up to 500 × 20 ms, which is 10 s, for the last page image. The extra 500 ms
        // lets the unzip finish while the main looper is not idled.
        for (int wait = 0; wait < 500 && !last.exists(); wait++) Thread.sleep(20);
        Thread.sleep(500);
        d.findViewById(R.id.cancel_issue_details).performClick();
        // Yes, answered before that
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The positive listener is taken from the dialog's internal fields and called directly.
        // That way it runs ahead of the work already queued on the main looper.
        Message yes = ReflectionHelpers.getField(ReflectionHelpers.getField(dialog, "mAlert"), "mButtonPositiveMessage");
        ((DialogInterface.OnClickListener) yes.obj).onClick(dialog, AlertDialog.BUTTON_POSITIVE);
        idle(100);
        assertTrue(d.isFinishing());
        // No reader was started, and the folder is removed afterwards, so the queued open gave way
        // to the cancel.
        assertNull(shadowOf(d).getNextStartedActivity());
        waitFor(() -> !dir.exists());
    }

    @Test
    public void connectionLostIgnoresTapsUntilItIsBack() throws Exception {
        IssueDetails d = details();
        // A disconnected broadcast shows the connection_lost dialog. Taps then create nothing
        // until the connected broadcast arrives.
        network(d, false);
        assertEquals(d.getString(R.string.connection_lost), dialogMessage());
        d.findViewById(R.id.download_view_layout).performClick();
        assertFalse(dir.exists());
        network(d, true);
        d.findViewById(R.id.download_view_layout).performClick();
        waitFor(() -> shadowOf(d).peekNextStartedActivity() != null);
    }

    @Test
    public void noConnectionReportedTapDoesNothing() {
        store.issues_table.getAdapter().getView(1, null, store.issues_table).performClick();
        IssueDetails d = next(store, IssueDetails.class);
        // The shared flag is set directly, with no broadcast, which is why the details helper is
        // not used here. The tap must then neither create the folder nor start anything.
        DataManager.sharedManager().hasInternet = false;
        d.findViewById(R.id.download_view_layout).performClick();
        assertFalse(dir.exists());
        assertNull(shadowOf(d).getNextStartedActivity());
    }

    @Test
    public void anIssueTheServerLacksShowsAnErrorAndLeavesNoFolder() throws Exception {
        // An issue id the server lacks is saved locally and made current, and the screen is built
        // directly rather than from the store.
        Issue gone = new Issue();
        gone.issue_id = "999";
        gone.publication_key = com.selvimex.npaper.config.Config.key;
        gone.save();
        DataManager.sharedManager().currentIssue = gone;
        IssueDetails d = org.robolectric.Robolectric.buildActivity(IssueDetails.class, new Intent()).setup().get();
        network(d, true);
        d.findViewById(R.id.download_view_layout).performClick();
        // Both waits poll, because the error dialog and the cleanup come only after the request
        // fails.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && dialogMessage().equals(d.getString(R.string.somenthing_went_wrong)));
        waitFor(() -> !new File(store.getExternalFilesDir(""), "999").exists());
    }

    @Test
    public void aFileThatIsNotAZipShowsTheUnzipError() throws Exception {
        IssueDetails d = details();
        // Pointing the shared host at a cover image makes the download fetch a JPEG. Unzip finds
        // no entries in it and returns 0, which brings up the unzip error and removes the folder.
        DataManager.sharedManager().host = DataManager.sharedManager().host.replace("/api/", "/files/101/cover.jpg");
        d.findViewById(R.id.download_view_layout).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && dialogMessage().equals(d.getString(R.string.error_while_unzipping)));
        waitFor(() -> !dir.exists());
    }
}
