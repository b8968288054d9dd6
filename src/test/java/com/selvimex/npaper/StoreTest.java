package com.selvimex.npaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.selvimex.npaper.data_manager.Issue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    @Before
    public void setUp() throws Exception {
        AppHelper.startServer();
    }

    @After
    public void tearDown() {
        AppHelper.stopServer();
    }

    @Test
    public void splashOpensStoreWithIssuesNewestFirst() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppHelper.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null && splash.isFinishing());
        IssueTableActivity store = AppHelper.next(splash, IssueTableActivity.class);
        AppHelper.waitFor(() -> store.issues_table.getAdapter() != null && AppHelper.rows(store.issues_table) == 2);
        Issue first = (Issue) store.issues_table.getAdapter().getView(0, null, store.issues_table).getTag();
        assertEquals("102", first.issue_id);
    }
}
