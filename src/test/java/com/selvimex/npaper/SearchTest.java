/*
 * Exercises the search screen opened from the store. A searched word is saved once in
 * SearchHistory and shown as one result row per issue, with one block per matching page, while a
 * two-letter word is rejected. search() types the word, taps the icon and polls until the progress
 * area is GONE, so later assertions see the finished state. results() reads the list inside
 * whatever fragment fills the results container, and returns null when there is none. A hit opens
 * the reader for a downloaded issue and a preview page for the others.
 */
package com.selvimex.npaper;

import static com.selvimex.npaper.AppHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.selvimex.npaper.curl.CurlActivity;
import com.selvimex.npaper.data_manager.SearchHistory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    IssueTableActivity store;

    @Before
    public void setUp() throws Exception {
        startServer();
        store = openStore();
    }

    @After
    public void tearDown() {
        stopServer();
    }

    private SearchActivity openSearch() {
        store.findViewById(R.id.search_button_layout).performClick();
        return next(store, SearchActivity.class);
    }

    private static View progress(SearchActivity s) {
        // The progress area goes GONE when a search ends, with or without results.
        return s.findViewById(R.id.search_bar_relative);
    }

    /** Types the word and taps the search icon; waits until the progress area closes. */
    private static void search(SearchActivity s, String word) throws Exception {
        ((EditText) s.findViewById(R.id.search_data_edit)).setText(word);
        s.findViewById(R.id.search_icon).performClick();
        waitFor(() -> progress(s).getVisibility() == View.GONE);
    }

    private static ListView results(SearchActivity s) {
        // The result is null when no fragment is in the container, as after a search with no hits,
        // or when the fragment has no view.
        View fragment = s.getSupportFragmentManager().findFragmentById(R.id.fragment_container_search) == null ? null
                : s.getSupportFragmentManager().findFragmentById(R.id.fragment_container_search).getView();
        return fragment == null ? null : (ListView) fragment.findViewById(R.id.list_view_search);
    }

    /** The first snippet of the given page block of a result row. */
    private static View snippet(View row, int page) {
        // Each result row holds one child per matching page in results_container. The page index
        // picks that block, and the first child of its snippet_container is the snippet read or
        // clicked.
        ViewGroup pages = row.findViewById(R.id.results_container);
        return ((ViewGroup) pages.getChildAt(page).findViewById(R.id.snippet_container)).getChildAt(0);
    }

    @Test
    public void searchStoresTheWordAndListsOneRowPerIssueWithBoldHits() throws Exception {
        SearchActivity s = openSearch();
        search(s, "harbour");
        ListView list = results(s);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("The Harbour Herald", ((TextView) row.findViewById(R.id.issue_title_text)).getText().toString());
        assertEquals("2026-12-15", ((TextView) row.findViewById(R.id.issue_date)).getText().toString());
        // "harbour" matches two pages of issue 101, which gives one row with "2 results" and two
        // page blocks.
        assertEquals("2 results", ((TextView) row.findViewById(R.id.issue_results)).getText().toString());
        assertEquals(2, ((ViewGroup) row.findViewById(R.id.results_container)).getChildCount());
        Spanned text = (Spanned) ((TextView) snippet(row, 0).findViewById(R.id.snippet_text_view)).getText();
        // The matched word is wrapped in a bold StyleSpan. Comparing in lower case accepts any
        // capitalisation in the source text.
        StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("harbour", text.subSequence(text.getSpanStart(bold), text.getSpanEnd(bold)).toString().toLowerCase());

        assertEquals("harbour", new Select().from(SearchHistory.class).<SearchHistory>executeSingle().word);
        // While the next word is searched, the shown list and its adapter keep the same rows.
        ((EditText) s.findViewById(R.id.search_data_edit)).setText("council");
        s.findViewById(R.id.search_icon).performClick();
        // Polls for up to 2 seconds for a moment when the list's count and its adapter's count
        // differ. A mismatch ends the loop early, and the assert then fails.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end && list.getCount() == list.getAdapter().getCount()) Thread.sleep(10);
        assertEquals(list.getCount(), list.getAdapter().getCount());
        waitFor(() -> progress(s).getVisibility() == View.GONE);
        assertEquals(2, results(s).getAdapter().getCount());
        // Repeating a word adds no history row, so the table holds exactly two words.
        search(s, "council");
        assertEquals(2, new Select().from(SearchHistory.class).execute().size());
    }

    @Test
    public void historyIsListedNotStoredTwiceSearchedAgainAndCleared() throws Exception {
        // "orchard" is searched from two separate screens, yet only one history row exists.
        search(openSearch(), "orchard");
        SearchActivity s = openSearch();
        search(s, "orchard");
        assertEquals(1, new Select().from(SearchHistory.class).execute().size());
        ListView history = s.findViewById(R.id.list_view_history);
        assertEquals("orchard", ((TextView) history.getAdapter().getView(0, null, history)).getText().toString());
        View row = history.getAdapter().getView(0, null, history);
        // Clicking a history row puts the word back in the field and runs the search again.
        row.performClick();
        waitFor(() -> progress(s).getVisibility() == View.GONE && results(s) != null);
        assertEquals("orchard", ((EditText) s.findViewById(R.id.search_data_edit)).getText().toString());
        assertEquals(1, results(s).getAdapter().getCount());

        // Clearing empties the table. The next screen gets no history adapter and hides the clear
        // button.
        s.findViewById(R.id.clear_history_recent).performClick();
        assertTrue(new Select().from(SearchHistory.class).execute().isEmpty());
        SearchActivity after = openSearch();
        assertNull(((ListView) after.findViewById(R.id.list_view_history)).getAdapter());
        assertEquals(View.GONE, after.findViewById(R.id.clear_history_recent).getVisibility());
    }

    @Test
    public void aHitInADownloadedIssueOpensTheReaderOnItsPage() throws Exception {
        // With 102 downloaded, the hit in its second page block stores position 3 under "102", and
        // the reader opens on page 4.
        download(store, "102");
        SearchActivity s = openSearch();
        search(s, "orchard");
        ListView list = results(s);
        snippet(list.getAdapter().getView(0, null, list), 1).performClick();
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(s).getInt("102", -1));
        CurlActivity reader = next(s, CurlActivity.class);
        idle(100);
        assertEquals("The Valley Courier , page: 4", ((TextView) reader.findViewById(R.id.details_text)).getText().toString());
    }

    @Test
    public void aHitInAnotherIssueShowsItsPageToShareOrDownload() throws Exception {
        SearchActivity s = openSearch();
        search(s, "ferry");
        ListView list = results(s);
        // Issue 101 is not downloaded here, so its hit opens SearchPageActivity. Its share sends
        // the page image's path as plain text.
        snippet(list.getAdapter().getView(0, null, list), 0).performClick();
        SearchPageActivity page = next(s, SearchPageActivity.class);
        page.findViewById(R.id.share_icon).performClick();
        Intent share = chosen(page);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/files/101/images/2.jpg"));
        // The download button leads to IssueDetails for the same issue.
        page.findViewById(R.id.download_details).performClick();
        IssueDetails details = next(page, IssueDetails.class);
        assertEquals("Title: The Harbour Herald", ((TextView) details.findViewById(R.id.issue_title_view)).getText().toString());
        page.findViewById(R.id.back_icon).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void clearTextAndBackIcons() {
        SearchActivity s = openSearch();
        EditText field = s.findViewById(R.id.search_data_edit);
        field.setText("abc");
        s.findViewById(R.id.delete_text_icon).performClick();
        assertEquals("", field.getText().toString());
        s.findViewById(R.id.back_icon).performClick();
        assertTrue(s.isFinishing());
    }

    @Test
    public void aShortWordIsNeitherSearchedNorStored() {
        SearchActivity s = openSearch();
        EditText field = s.findViewById(R.id.search_data_edit);
        // The field gets an animation, the progress area never shows and no history row is
        // written.
        field.setText("ab");
        s.findViewById(R.id.search_icon).performClick();
        assertNotNull(field.getAnimation());
        assertEquals(View.GONE, progress(s).getVisibility());
        assertTrue(new Select().from(SearchHistory.class).execute().isEmpty());
    }

    @Test
    public void noHitAndNoServerCloseTheProgressWithoutResults() throws Exception {
        SearchActivity s = openSearch();
        // A word with no hits leaves no results fragment. After stopServer, a word that did match
        // before ends the same way.
        search(s, "zeppelin");
        assertNull(results(s));
        stopServer();
        search(s, "harbour");
        assertNull(results(s));
    }
}
