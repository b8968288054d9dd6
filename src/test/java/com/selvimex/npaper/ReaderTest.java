/*
 * Drives the issue reader end to end under Robolectric. setUp starts the server, opens the store
 * and downloads issue 101, and each test then opens the reader from the store's second row through
 * open(). Results are read from the details text, from the shared-preference key "101" (the
 * zero-based list position of the current page), from the thumbnail strip and from the region
 * layouts. Touches go through the window's decor view so the reader's own gesture handling runs.
 * The idle calls after each action let posted work and animations finish before anything is
 * asserted.
 */
package com.selvimex.npaper;

import static com.selvimex.npaper.AppHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.webkit.WebView;

import com.activeandroid.query.Select;
import com.selvimex.npaper.adapters.HorizontalImageAdapter;
import com.selvimex.npaper.curl.CurlActivity;
import com.selvimex.npaper.data_manager.DataManager;
import com.selvimex.npaper.data_manager.FavoritePages;
import com.selvimex.npaper.smallviews.MyArticleView;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * The store screen opened in setUp; open() and the end of the delete test click its rows.
     */
    IssueTableActivity store;

    @Before
    public void setUp() throws Exception {
        startServer();
        store = openStore();
        // Issue 101 is downloaded before every test, so a tap on its store row opens the reader
        // rather than the details screen.
        download(store, "101");
    }

    @After
    public void tearDown() {
        stopServer();
    }

    /** Opens the downloaded issue 101 from the store list, at the saved position if any. */
    private CurlActivity open(int savedPosition) throws Exception {
        // A negative position writes nothing, which leaves the reader to pick its own start.
        // commit is synchronous, so the value is readable before the click below starts the
        // reader.
        if (savedPosition >= 0) PreferenceManager.getDefaultSharedPreferences(store).edit().putInt("101", savedPosition).commit();
        // Row index 1 is issue 101, because the store lists the newest pub-date first and issue
        // 102 is row 0.
        store.issues_table.getAdapter().getView(1, null, store.issues_table).performClick();
        CurlActivity reader = next(store, CurlActivity.class);
        idle(100);
        return reader;
    }

    private static String details(CurlActivity r) {
        return ((TextView) r.findViewById(R.id.details_text)).getText().toString();
    }

    /**
     * Returns -1 when the key is absent, as after the issue has been deleted.
     */
    private static int saved(CurlActivity r) {
        return PreferenceManager.getDefaultSharedPreferences(r).getInt("101", -1);
    }

    /** A finger on the screen from x1 to x2 at height y, through the window as Android sends it. */
    private static void touch(Activity a, float x1, float x2, float y) {
        View root = a.getWindow().getDecorView();
        // All three events share the down time t, and the move and up are stamped 50 and 100 ms
        // later, so they form one gesture. When x1 equals x2 the move is skipped and the pair
        // reads as a tap.
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
        if (x1 != x2) root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x2, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y, 0));
        idle(100);
    }

    /** Taps the middle of the region view with the given index on the layout. */
    private static void tapRegion(CurlActivity r, RelativeLayout layout, int index) {
        int[] at = new int[2];
        View region = layout.getChildAt(index);
        // touch sends its events to the decor view, so the point is taken in screen coordinates,
        // not relative to the layout. The tap lands at the region's on-screen left and top plus
        // half its width and height.
        region.getLocationOnScreen(at);
        touch(r, at[0] + region.getWidth() / 2f, at[0] + region.getWidth() / 2f, at[1] + region.getHeight() / 2f);
    }

    private static void hideBars(CurlActivity r) {
        // The 1000 ms idle lets the bars' change finish, so that later touches reach the page and
        // not the bars.
        r.findViewById(R.id.show_hide_button).performClick();
        idle(1000);
    }

    @Test
    public void opensOnTheSavedPageWithItsImageAndThumbnails() throws Exception {
        // Position 2 is the third page, so the details show page 3. The four thumbnails are the
        // issue's four pages.
        CurlActivity r = open(2);
        assertEquals("The Harbour Herald , page: 3", details(r));
        assertEquals(4, ((RecyclerView) r.findViewById(R.id.small_pager)).getAdapter().getItemCount());
        assertEquals(3, r.mCurlView.mPageProvider.getPageCount());
        assertNotNull(((ImageView) r.findViewById(R.id.portrait_view)).getDrawable());
    }

    @Test
    public void aSavedPositionPastTheLastPageStillOpens() throws Exception {
        // Position 10 lies beyond the four pages (positions 0 to 3), yet the reader opens on the
        // last one, page 4.
        CurlActivity r = open(10);
        assertEquals("The Harbour Herald , page: 4", details(r));
    }

    @Test
    public void dragsTurnPagesAndThumbnailsAndSeekBarMove() throws Exception {
        CurlActivity r = open(-1);
        hideBars(r);
        // A leftward drag from x 250 to 50 turns forward to page 2. The saved position and the
        // selected thumbnail both become 1, the zero-based index of that page.
        touch(r, 250, 50, 200);
        assertEquals("The Harbour Herald , page: 2", details(r));
        assertEquals(1, saved(r));
        assertEquals(1, ((HorizontalImageAdapter) ((RecyclerView) r.findViewById(R.id.small_pager)).getAdapter()).selectedPosition);
        // The rightward drag turns back to page 1.
        touch(r, 50, 250, 200);
        assertEquals("The Harbour Herald , page: 1", details(r));

        // The same button is pressed a second time before the thumbnail strip and seek bar are
        // used.
        hideBars(r);
        RecyclerView strip = r.findViewById(R.id.small_pager);
        // Clicking the thumbnail at adapter position 1 jumps to page 2 without a drag.
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(100);
        assertEquals("The Harbour Herald , page: 2", details(r));
        SeekBar seek = r.findViewById(R.id.seek_bar_horizontal_view);
        // After the seek bar is set to 60, the strip has scrolled, which shows as a positive
        // horizontal offset.
        seek.setProgress(60);
        idle(100);
        assertTrue(strip.computeHorizontalScrollOffset() > 0);
    }

    @Test
    public void barsShowAndHide() throws Exception {
        CurlActivity r = open(-1);
        View bars = r.findViewById(R.id.bars_view_over), top = r.findViewById(R.id.top_bar_layout);
        hideBars(r);
        assertEquals(View.GONE, bars.getVisibility());
        assertEquals(View.GONE, top.getVisibility());
        // The menu key is passed straight to onKeyDown and brings the bars back.
        r.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(View.VISIBLE, bars.getVisibility());
        // Tapping the middle bar hides them again, and the 1000 ms idle covers the change.
        r.findViewById(R.id.mid_bar_layout).performClick();
        idle(1000);
        assertEquals(View.GONE, bars.getVisibility());
    }

    @Test
    public void regionsAreOutlinedWhereThePagePutsThemAndActOnTaps() throws Exception {
        CurlActivity r = open(-1);
        hideBars(r);
        // Calling onPageTurn directly, with the bars hidden, lays out the current page's regions
        // in relativee. Three regions give three child views.
        r.onPageTurn();
        idle(100);
        // a 700x1000 page fitted to the 320x470 screen is 320x457, 6 px from the top
        RelativeLayout layout = r.findViewById(R.id.relativee);
        assertEquals(3, layout.getChildCount());
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) layout.getChildAt(0).getLayoutParams();
        // The scale is 320/700: the region is 256 px wide and 137 px high on screen, and it sits
        // 32 px in from the left.
        assertEquals(256, p.width);
        assertEquals(137, p.height);
        assertEquals(32, p.leftMargin);
        // The top margin of 51 is the 6 px gap above the fitted page plus 45 px inside it.
        assertEquals(51, p.topMargin);
        // with show_links on, each region has run its green highlight
        assertEquals(0x118E30, ((ColorDrawable) layout.getChildAt(0).getBackground()).getColor() & 0xFFFFFF);

        // Region 2 is a link and starts an ACTION_VIEW intent with its URL.
        tapRegion(r, layout, 2);
        Intent link = shadowOf(r).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://npaper.example/101/offers", link.getDataString());
        // Region 0 is an article and opens MyArticleView.
        tapRegion(r, layout, 0);
        assertEquals(MyArticleView.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
        // y 465 lies below the fitted page, which ends at 6 + 457 = 463, so the tap hits no region
        // and starts nothing.
        touch(r, 5, 5, 465);
        assertNull(shadowOf(r).getNextStartedActivity());
        // Region 1 jumps within the issue, to page 3.
        tapRegion(r, layout, 1);
        assertEquals("The Harbour Herald , page: 3", details(r));
    }

    @Test
    public void addSavesThePageAndPressingAgainRemovesIt() throws Exception {
        // Position 1 is page 2, so the saved row's page_id is the issue id followed by the page
        // number: "101" + "2" = "1012", with page_num 2.
        CurlActivity r = open(1);
        ImageView add = r.findViewById(R.id.add_button);
        add.performClick();
        FavoritePages saved = new Select().from(FavoritePages.class).executeSingle();
        assertEquals("1012", saved.page_id);
        assertEquals(Integer.valueOf(2), saved.page_num);
        // A copy of the page image is written under favoritePages in the external files folder,
        // named by that page_id.
        File copy = new File(r.getExternalFilesDir(""), "favoritePages/1012");
        assertTrue(copy.length() > 0);
        // The add icon switches to the filled drawable, and after the idle the thumbnail at
        // position 1 shows its favourite mark.
        assertEquals(R.drawable.save_button_fill, shadowOf(add.getDrawable()).getCreatedFromResId());
        RecyclerView strip = r.findViewById(R.id.small_pager);
        idle(100);
        assertEquals(View.VISIBLE, strip.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.favorite_image).getVisibility());
        // A second press undoes it all: the row, the copied file and the filled icon.
        add.performClick();
        assertNull(new Select().from(FavoritePages.class).executeSingle());
        assertFalse(copy.exists());
        assertEquals(R.drawable.save_button, shadowOf(add.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void cropOpensTheCropScreenAndSharesItsResult() throws Exception {
        CurlActivity r = open(-1);
        // With no saved position the reader is on the first page, so the crop screen gets
        // images/1.jpg as input and a cropped.jpg output URI.
        r.findViewById(R.id.crop_button).performClick();
        Intent crop = shadowOf(r).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertTrue(crop.getData().getPath().endsWith("101/images/1.jpg"));
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(out.getPath().endsWith("cropped.jpg"));
        // Returning RESULT_OK with that output URI makes the reader offer the cropped image
        // through a share chooser. The image is passed as a content URI under the FileProvider
        // authority asserted below.
        shadowOf(r).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));
        Intent share = chosen(r);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.your.package.fileProvider", stream.getAuthority());
    }

    @Test
    public void shareButtonsShareThePdfAndTheIssue() throws Exception {
        CurlActivity r = open(1);
        // At position 1 the share button sends the PDF link for page 2. The second icon sends the
        // current issue's URL held by DataManager.
        r.findViewById(R.id.share_button).performClick();
        assertEquals("https://npaper.example/101/page-2.pdf", chosen(r).getStringExtra(Intent.EXTRA_TEXT));
        r.findViewById(R.id.share_icon_view_curl).performClick();
        assertEquals(DataManager.sharedManager().currentIssue.url, chosen(r).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsPanelSwitchAndMailRows() throws Exception {
        CurlActivity r = open(-1);
        View panel = r.findViewById(R.id.settings_view_layout_curl);
        r.findViewById(R.id.settings_button_image_view).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The switch writes show_links as the string "0". This is the same preference the store
        // screen reads and writes.
        r.findViewById(R.id.show_links_switch).performClick();
        assertEquals("0", DataManager.sharedManager().prefManager.getString("show_links", ""));
        // Support and about both hand a mail intent to the chooser.
        r.findViewById(R.id.support_button).performClick();
        assertEquals("info@publisher.example", chosen(r).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        r.findViewById(R.id.about_button).performClick();
        assertEquals("message/rfc822", chosen(r).getType());
        r.findViewById(R.id.cancel_button_view).performClick();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void deleteThisIssueAfterYesAndBackToTheStore() throws Exception {
        CurlActivity r = open(-1);
        File dir = new File(r.getExternalFilesDir(""), "101");
        r.findViewById(R.id.delete_saved_issue_button).performClick();
        // No keeps the folder. The position read here is 0 although open(-1) wrote none, so the
        // reader has stored one by this point.
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(dir.exists());
        assertEquals(0, saved(r));
        r.findViewById(R.id.delete_saved_issue_button).performClick();
        // Yes removes the 101 folder and only the "101" position key.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertFalse(dir.exists());
        // only this issue's position goes; the settings stay
        assertEquals(-1, saved(r));
        assertEquals("1", DataManager.sharedManager().prefManager.getString("show_links", ""));
        // A dialog is still showing after the delete, and the reader finishes by itself; waitFor
        // polls until it does.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> r.isFinishing());

        // With the issue's files gone, its store row leads to the details screen instead of the
        // reader.
        store.issues_table.getAdapter().getView(1, null, store.issues_table).performClick();
        next(store, IssueDetails.class);
    }

    @Test
    public void backArrowOpensTheStore() throws Exception {
        CurlActivity r = open(-1);
        // The back arrow starts the store activity explicitly and finishes the reader.
        r.findViewById(R.id.back_button_curl).performClick();
        assertEquals(IssueTableActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
        assertTrue(r.isFinishing());
    }

    /**
     * The land qualifier runs this test in landscape, where pages are paired into spreads.
     */
    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsSpreads() throws Exception {
        CurlActivity r = open(1);
        // saved list position 1 is the left page of spread 1 (positions 1 and 2); 4 pages are 2 spreads
        assertEquals(1, r.mCurlView.getCurrentIndex());
        assertEquals(2, r.mCurlView.mPageProvider.getPageCount());
        // The details name page 3, the right-hand page of spread 1, and cropping uses that page's
        // image, 3.jpg.
        assertEquals("The Harbour Herald , page: 3", details(r));
        r.findViewById(R.id.crop_button).performClick();
        assertTrue(shadowOf(r).getNextStartedActivity().getData().getPath().endsWith("101/images/3.jpg"));
        // Thumbnail 3 (page 4) falls in spread 2. Thumbnail 0 (page 1) brings the reader back to
        // spread 0.
        r.onSmallGalleryItemClick(3);
        idle(100);
        assertEquals(2, r.mCurlView.getCurrentIndex());
        assertEquals("The Harbour Herald , page: 4", details(r));
        r.onSmallGalleryItemClick(0);
        idle(100);
        assertEquals("The Harbour Herald , page: 1", details(r));
        // page 1 is the right page of spread 0; its jump region goes to list position 2: spread 1
        hideBars(r);
        // Regions for the right-hand page are laid out in relativee2, while the left layout
        // relativee1 holds none here.
        r.onPageTurn();
        idle(100);
        RelativeLayout right = r.findViewById(R.id.relativee2);
        assertEquals(3, right.getChildCount());
        assertEquals(0, ((RelativeLayout) r.findViewById(R.id.relativee1)).getChildCount());
        // Region 1 jumps to list position 2, which sits in spread 1, so the curl index becomes 1.
        tapRegion(r, right, 1);
        assertEquals(1, r.mCurlView.getCurrentIndex());
    }

    @Test
    public void articleIsFetchedShownCachedAndResized() throws Exception {
        CurlActivity r = open(-1);
        // processRegion(0, 0) acts on region 0 of the current page as a tap would, and opens the
        // article screen.
        r.processRegion(0, 0);
        MyArticleView a = next(r, MyArticleView.class);
        // Reporting a connection starts the fetch, and waitFor holds until the title text is
        // filled.
        network(a, true);
        waitFor(() -> ((TextView) a.findViewById(R.id.article_title)).getText().length() > 0);
        assertEquals("Harbour opens new pier", ((TextView) a.findViewById(R.id.article_title)).getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The fetched article is cached in internal files as 5011_article.fis, and its HTML is
        // loaded into the first child of article_big_view.
        assertTrue(new File(a.getFilesDir(), "5011_article.fis").exists());
        WebView web = (WebView) ((android.widget.LinearLayout) a.findViewById(R.id.article_big_view)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("new pier"));

        // Each font button reloads the HTML with a new text-size-adjust percentage: one increase
        // gives 15%, and two decreases after it leave 10%.
        a.findViewById(R.id.font_increase).performClick();
        idle(100);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("text-size-adjust:15%"));
        a.findViewById(R.id.font_decrease).performClick();
        a.findViewById(R.id.font_decrease).performClick();
        idle(100);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("text-size-adjust:10%"));
        a.findViewById(R.id.back_button_webview).performClick();
        assertTrue(a.isFinishing());

        // With the server stopped, a fresh MyArticleView built from an empty intent still shows
        // the title, whether the network is reported up or down.
        stopServer();
        MyArticleView cached = launch(MyArticleView.class, new Intent());
        network(cached, true);
        idle(100);
        assertEquals("Harbour opens new pier", ((TextView) cached.findViewById(R.id.article_title)).getText().toString());
        // offline, the cached copy is shown and the loading dialog closes
        MyArticleView offline = launch(MyArticleView.class, new Intent());
        network(offline, false);
        assertEquals("Harbour opens new pier", ((TextView) offline.findViewById(R.id.article_title)).getText().toString());
        // No ProgressDialog may still be showing after the offline load.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof android.app.ProgressDialog && d.isShowing());
    }

    @Test
    public void fontButtonsWaitForTheArticleAndAnUnknownOneKeepsWaiting() throws Exception {
        CurlActivity r = open(-1);
        r.processRegion(0, 0);
        // content_id is changed to "404" after processRegion and before next() returns the screen,
        // so the fetch asks for that id.
        DataManager.sharedManager().currentRegion.content_id = "404";
        MyArticleView a = next(r, MyArticleView.class);
        // A font press made before any article has arrived reloads nothing. After 500 ms the
        // screen is still open, its loading dialog is still showing and the WebView has never been
        // given data.
        a.findViewById(R.id.font_increase).performClick();
        network(a, true);
        Thread.sleep(500);
        idle(100);
        assertFalse(a.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        WebView web = (WebView) ((android.widget.LinearLayout) a.findViewById(R.id.article_big_view)).getChildAt(0);
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());
    }
}
