package com.selvimex.npaper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
        // the list is asked for on a background thread, which ends with refresh(); no server: empty
        ListView list = store.issues_table;
        for (int wait = 0; wait < 50 && list.getAdapter().getView(0, null, list).getTag() == null; wait++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== Store screen ==");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            Issue issue = (Issue) row.getTag();
            if (issue == null) {
                System.out.println(((TextView) row.findViewById(R.id.issue_title_view)).getText());
            } else {
                boolean read = row.findViewById(R.id.read_text_view).getVisibility() == View.VISIBLE;
                System.out.println((i + 1) + ". " + issue.name + "  " + issue.pub_date + (read ? "  [Read]" : ""));
            }
        }
    }
}
