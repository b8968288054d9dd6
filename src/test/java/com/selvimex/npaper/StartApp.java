package com.selvimex.npaper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import com.selvimex.npaper.data_manager.Issue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the phone would (README: mvn -B test -Dtest=StartApp) and prints the store
 * screen. It talks to the news server at Config.host.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent intent = null;
        while (intent == null) {
            Thread.sleep(100);
            intent = shadowOf(splash).getNextStartedActivity();
        }
        IssueTableActivity store = Robolectric.buildActivity(IssueTableActivity.class, intent).setup().get();
        AppHelper.waitFor(() -> store.findViewById(R.id.progress_bar_relative).getVisibility() != android.view.View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter list = store.issues_table.getAdapter();
        System.out.println("== Store screen ==");
        if (IssueTableActivity.getAll().isEmpty()) {
            System.out.println("(empty) " + store.getString(R.string.no_issues_to_display));
        }
        for (Issue issue : IssueTableActivity.getAll()) {
            System.out.println(issue.name + "  " + issue.pub_date + (issue.isDownloaded(issue) ? "  [read]" : ""));
        }
        System.out.println("(" + list.getCount() + " rows)");
    }
}
