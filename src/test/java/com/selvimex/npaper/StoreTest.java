/*
 * Tests the splash and the store screen it opens. The tests cover issue listing and ordering, the
 * store, library, favourites and videos tabs, the settings and menu panels, delete-all, the
 * offline notice and push-token reporting. The server is started in setUp and stopped in tearDown
 * for every test. The selected tab is read from the "1"/"0" tags on the tab buttons and from the
 * adapter that backs issues_table. row() pulls the Issue a row view carries as its tag. storeRules
 * calls IssueTableActivity.getAll and DownloadManager.getIssuesList directly to check ordering,
 * pruning and the download check.
 */
package com.selvimex.npaper;

import static com.selvimex.npaper.AppHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.selvimex.npaper.config.Config;
import com.selvimex.npaper.adapters.MyFavoritesAdapter;
import com.selvimex.npaper.adapters.VideosAdapter;
import com.selvimex.npaper.curl.CurlActivity;
import com.selvimex.npaper.data_manager.DataManager;
import com.selvimex.npaper.data_manager.FavoritePages;
import com.selvimex.npaper.data_manager.Issue;
import com.selvimex.npaper.download_manager.DownloadManager;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    @Before
    public void setUp() throws Exception {
        startServer();
    }

    @After
    public void tearDown() {
        stopServer();
    }

    private static Issue row(IssueTableActivity store, int position) {
        // Each call builds a fresh row, because convertView is null. The tag is null for cells
        // with no issue, such as the empty-list message.
        return (Issue) store.issues_table.getAdapter().getView(position, null, store.issues_table).getTag();
    }

    @Test
    public void splashSetsUpAndOpensStoreWithIssuesNewestFirst() throws Exception {
        // By the time setup() returns, show_links defaults to "1", the host is Config.host and the
        // favoritePages folder exists.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("1", DataManager.sharedManager().prefManager.getString("show_links", ""));
        assertEquals(Config.host, DataManager.sharedManager().host);
        assertTrue(new File(splash.getExternalFilesDir(""), "favoritePages").isDirectory());
        // The splash starts the store and finishes itself on its own timing, so the test polls
        // until both have happened.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null && splash.isFinishing());
        IssueTableActivity store = next(splash, IssueTableActivity.class);
        waitFor(() -> rows(store.issues_table) == 2);
        // Issue 102 comes first because the list runs newest pub-date first.
        assertEquals("102", row(store, 0).issue_id);
        assertEquals("The Harbour Herald", row(store, 1).name);
        waitFor(() -> store.issues_table.getChildCount() == 2);
        View shown = store.issues_table.getChildAt(0);
        ImageView cover = shown.findViewById(R.id.event_image);
        // The cover fills the row's height minus its top and bottom padding.
        assertEquals(shown.getHeight() - shown.getPaddingTop() - shown.getPaddingBottom(), cover.getHeight());
        waitFor(() -> cover.getDrawable() != null);
    }

    @Test
    public void tappingAnIssueOpensDetailsOrTheReaderWhenDownloaded() throws Exception {
        IssueTableActivity store = openStore();
        View cell = store.issues_table.getAdapter().getView(1, null, store.issues_table);
        // Before download, the Read label is hidden and a tap opens the details. After download
        // the label shows and a tap opens the reader.
        assertEquals(View.GONE, cell.findViewById(R.id.read_text_view).getVisibility());
        cell.performClick();
        next(store, IssueDetails.class);

        download(store, "101");
        cell = store.issues_table.getAdapter().getView(1, null, store.issues_table);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.read_text_view).getVisibility());
        cell.performClick();
        assertEquals(CurlActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPartialFolderIsWipedAndDetailsOpen() throws Exception {
        IssueTableActivity store = openStore();
        download(store, "101");
        File images = new File(store.getExternalFilesDir(""), "101/images");
        // Removing images/ leaves a partial folder. Tapping the row then deletes the whole 101
        // folder and opens the details, as for an issue never downloaded.
        DataManager.sharedManager().deleteFiles(images.getPath());
        store.issues_table.getAdapter().getView(1, null, store.issues_table).performClick();
        next(store, IssueDetails.class);
        assertFalse(new File(store.getExternalFilesDir(""), "101").exists());
    }

    @Test
    public void libraryTabListsOnlyDownloadedIssues() throws Exception {
        // The store is built from the intent splash() returns, as if it had been opened by the
        // splash.
        ActivityController<IssueTableActivity> c = Robolectric.buildActivity(IssueTableActivity.class, splash()).setup();
        IssueTableActivity store = c.get();
        waitFor(() -> rows(store.issues_table) == 2);
        download(store, "102");
        // The library tab lists only the downloaded issue, 102.
        store.findViewById(R.id.my_library_button).performClick();
        waitFor(() -> rows(store.issues_table) == 1 && row(store, 0) != null);
        assertEquals("102", row(store, 0).issue_id);
        // coming back to the screen keeps the tab, with no saved pages too
        c.pause().resume();
        // After pause and resume the library tab stays selected, its button still tagged "1", even
        // though no pages are saved.
        waitFor(() -> rows(store.issues_table) == 1 && row(store, 0) != null);
        assertEquals("1", store.findViewById(R.id.my_library_button).getTag());
        // Back on the store tab, both issues are listed again.
        store.findViewById(R.id.store_button).performClick();
        assertEquals(2, rows(store.issues_table));
    }

    @Test
    public void favouritesTabShowsIssuesWithSavedPagesAndOpensThem() throws Exception {
        IssueTableActivity store = openStore();
        // Two saved pages of the same issue make one favourites row holding two thumbnails.
        savePage(store, "101", 2);
        savePage(store, "101", 3);
        store.findViewById(R.id.my_favorites_button).performClick();
        assertTrue(store.issues_table.getAdapter() instanceof MyFavoritesAdapter);
        assertEquals(1, rows(store.issues_table));
        View cell = store.issues_table.getAdapter().getView(0, null, store.issues_table);
        assertEquals("The Harbour Herald", ((TextView) cell.findViewById(R.id.issue_title_text)).getText().toString());
        LinearLayout thumbs = cell.findViewById(R.id.horizontal_layout);
        assertEquals(2, thumbs.getChildCount());
        // Tapping a thumbnail sets the current issue to 101 before FavoritePageActivity opens.
        thumbs.getChildAt(1).performClick();
        assertEquals("101", DataManager.sharedManager().currentIssue.issue_id);
        next(store, FavoritePageActivity.class);
    }

    @Test
    public void favouritesTabWithNothingSavedFallsBackToStore() throws Exception {
        IssueTableActivity store = openStore();
        // With nothing saved, the favourites tab moves the tags back to the store tab and shows
        // the no-favourite-pages message as its only cell.
        store.findViewById(R.id.my_favorites_button).performClick();
        assertEquals("1", store.findViewById(R.id.store_button).getTag());
        assertEquals("0", store.findViewById(R.id.my_favorites_button).getTag());
        assertEquals(store.getString(R.string.sorry_there_are_no_favourite_pages_to_display),
                ((TextView) store.issues_table.getAdapter().getView(0, null, null).findViewById(R.id.issue_title_view)).getText().toString());
    }

    @Test
    public void videosTabShowsItsPlaceholder() throws Exception {
        IssueTableActivity store = openStore();
        store.findViewById(R.id.videos_button).performClick();
        // The videos tab swaps in VideosAdapter with a single placeholder cell.
        assertTrue(store.issues_table.getAdapter() instanceof VideosAdapter);
        assertEquals(1, rows(store.issues_table));
        assertTrue(store.issues_table.getAdapter().getView(0, null, store.issues_table).findViewById(R.id.issue_title_view) != null);
    }

    @Test
    public void deleteAllRemovesDownloadedIssuesAfterYesOnly() throws Exception {
        // the issues are stored and 101 downloaded; the store opens again, as from the reader
        download(openStore(), "101");
        IssueTableActivity store = launch(IssueTableActivity.class, new Intent());
        waitFor(() -> rows(store.issues_table) == 2);
        View deleteAll = store.findViewById(R.id.delete_all_button);
        assertEquals(View.VISIBLE, deleteAll.getVisibility());
        store.findViewById(R.id.settings_button_view_image).performClick();
        // On the store tab, the settings panel labels the delete button for issues.
        assertEquals(store.getString(R.string.delete_all_issues), ((TextView) store.findViewById(R.id.delete_all_button_text)).getText().toString());
        deleteAll.performClick();
        // The neutral button cancels, and the folder stays.
        clickDialog(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(new File(store.getExternalFilesDir(""), "101").exists());
        deleteAll.performClick();
        // Yes removes the downloaded folder but keeps the show_links setting. It also hides the
        // button and selects the store tab.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(store.getExternalFilesDir(""), "101").exists());
        assertEquals("1", DataManager.sharedManager().prefManager.getString("show_links", ""));
        assertEquals(View.GONE, deleteAll.getVisibility());
        assertEquals("1", store.findViewById(R.id.store_button).getTag());
    }

    @Test
    public void deleteAllOnFavouritesRemovesSavedPages() throws Exception {
        IssueTableActivity store = openStore();
        savePage(store, "102", 1);
        store.findViewById(R.id.my_favorites_button).performClick();
        store.findViewById(R.id.settings_button_view_image).performClick();
        // On the favourites tab the same button is labelled for saved pages. Yes empties
        // FavoritePages and deletes the copied file favoritePages/1021 (issue 102, page 1).
        assertEquals(store.getString(R.string.delete_all_saved_pages), ((TextView) store.findViewById(R.id.delete_all_button_text)).getText().toString());
        store.findViewById(R.id.delete_all_button).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(new Select().from(FavoritePages.class).execute().isEmpty());
        assertFalse(new File(store.getExternalFilesDir(""), "favoritePages/1021").exists());
        assertEquals("1", store.findViewById(R.id.store_button).getTag());
    }

    @Test
    public void panelsOpenAndCloseAndSwitchStoresShowLinks() throws Exception {
        ActivityController<IssueTableActivity> c = Robolectric.buildActivity(IssueTableActivity.class, splash()).setup();
        IssueTableActivity store = c.get();
        View settings = store.findViewById(R.id.settings_view_layout);
        View menu = store.findViewById(R.id.menu_settings_layout);
        store.findViewById(R.id.settings_button_view_image).performClick();
        assertEquals(View.VISIBLE, settings.getVisibility());
        store.findViewById(R.id.cancel_menu_button).performClick();
        // Each 1000 ms idle lets a panel's hide finish before its visibility is read.
        idle(1000);
        assertEquals(View.GONE, settings.getVisibility());
        store.findViewById(R.id.menu_image_view).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        store.findViewById(R.id.menu_settings_layout_background).performClick();
        idle(1000);
        assertEquals(View.GONE, menu.getVisibility());

        Switch links = store.findViewById(R.id.show_links_switch);
        assertTrue(links.isChecked());
        // The show_links button writes "0". After "1" is stored again and the screen is paused and
        // resumed, the switch reads checked.
        store.findViewById(R.id.show_links_button).performClick();
        assertEquals("0", DataManager.sharedManager().prefManager.getString("show_links", ""));
        DataManager.sharedManager().prefManager.edit().putString("show_links", "1").commit();
        c.pause().resume();
        assertTrue(links.isChecked());

        store.findViewById(R.id.about_button).performClick();
        // Neither about nor logout starts an activity. Support opens a mail chooser addressed to
        // the support address.
        store.findViewById(R.id.logout_button).performClick();
        assertEquals(null, shadowOf(store).getNextStartedActivity());
        store.findViewById(R.id.support_button_layout).performClick();
        Intent mail = chosen(store);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("appsupport@publisher.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void offlineNoticeFollowsTheNetwork() throws Exception {
        IssueTableActivity store = openStore();
        View notice = store.findViewById(R.id.connection_text);
        // Losing the network shows the notice and clears DataManager.hasInternet; regaining it
        // hides the notice.
        network(store, false);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertFalse(DataManager.sharedManager().hasInternet);
        network(store, true);
        assertEquals(View.GONE, notice.getVisibility());
    }

    @Test
    public void pushTokenIsSentOnOpenAndOnTheUpdateBroadcast() throws Exception {
        Intent open = splash();
        // The token is stored after splash() and before the store launches, so the store finds it
        // when it opens. The server records it along with appname "npaper".
        DataManager.sharedManager().prefManager.edit().putString("push_token", "tok-1").commit();
        IssueTableActivity store = launch(IssueTableActivity.class, open);
        waitFor(() -> server.tokens.size() == 1);
        assertEquals("tok-1", server.tokens.get(0).get("token"));
        assertEquals("npaper", server.tokens.get(0).get("appname"));
        // The UPDATE_DEVICE broadcast sends the token a second time.
        store.sendBroadcast(new Intent(IssueTableActivity.UPDATE_DEVICE));
        waitFor(() -> server.tokens.size() == 2);
    }

    @Test
    public void withNoServerTheStoreShowsTheEmptyCell() throws Exception {
        stopServer();
        IssueTableActivity store = launch(IssueTableActivity.class, splash());
        // The 500 ms sleep lets the failed list request end before the single empty cell and the
        // hidden delete button are checked.
        Thread.sleep(500);
        idle(100);
        assertEquals(1, rows(store.issues_table));
        assertEquals(store.getString(R.string.no_issues_to_display),
                ((TextView) store.issues_table.getAdapter().getView(0, null, store.issues_table).findViewById(R.id.issue_title_view)).getText().toString());
        assertEquals(View.GONE, store.findViewById(R.id.delete_all_button).getVisibility());
    }

    @Test
    public void storeRules() throws Exception {
        IssueTableActivity store = openStore();
        // newest pub-date first, whatever the stored order
        Issue old = new Issue();
        old.issue_id = "99";
        old.pub_date = "2025-01-31";
        old.publication_key = Config.key;
        // Saved with the same publication key and an older date, issue 99 sorts last of the three.
        old.save();
        List<Issue> all = IssueTableActivity.getAll();
        assertEquals("102", all.get(0).issue_id);
        assertEquals("99", all.get(2).issue_id);
        // an issue the server no longer lists is removed on the next list
        new DownloadManager().getIssuesList(Config.key);
        // Issue 99 was pruned by the fetch above, which leaves two issues.
        assertEquals(2, IssueTableActivity.getAll().size());
        // another publication's issues stay; one with no readable date comes last
        Issue other = new Issue();
        other.issue_id = "7";
        other.publication_key = "other";
        other.pub_date = "soon";
        other.save();
        // Issue 7 belongs to another publication and survives the fetch. Its unreadable date
        // "soon" puts it after both dated issues, at index 2.
        new DownloadManager().getIssuesList(Config.key);
        assertEquals("7", IssueTableActivity.getAll().get(2).issue_id);
        // downloaded needs all three JSON files and images/
        Issue issue = IssueTableActivity.getAll().get(0);
        download(store, issue.issue_id);
        assertTrue(issue.isDownloaded(issue));
        // Each part is renamed away in turn and then put back, so each missing part on its own
        // must make isDownloaded return false.
        for (String part : new String[]{"articles_list.json", "publication_list.json", "regions_list.json", "images"}) {
            File f = new File(store.getExternalFilesDir(""), issue.issue_id + "/" + part);
            File moved = new File(f.getPath() + ".x");
            f.renameTo(moved);
            assertFalse(part, issue.isDownloaded(issue));
            moved.renameTo(f);
        }
    }
}
