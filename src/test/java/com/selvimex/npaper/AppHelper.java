package com.selvimex.npaper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.selvimex.npaper.config.Config;

import java.io.File;
import java.util.concurrent.Callable;

import newsserver.NewsServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Shared by the screens' tests: the stand-in news server, the app's start, and waiting. */
public class AppHelper {
    public static NewsServer server;

    /** Starts the news server on a free port and points Config at it. */
    public static void startServer() throws Exception {
        server = new NewsServer(new File("stubs/server/data"));
        int port = server.start(0);
        Config.host = "http://127.0.0.1:" + port + "/api/?key=";
        Config.pushUrl = "http://127.0.0.1:" + port + "/pushnotifications/addfcmtoken";
    }

    public static void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    /** Idles the main looper until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Builds SplashActivity (it sets up the database and settings), then the store screen. */
    public static IssueTableActivity openStore() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        final IssueTableActivity store = Robolectric.buildActivity(IssueTableActivity.class).setup().get();
        waitFor(() -> store.issues_table.getAdapter() != null && store.findViewById(R.id.progress_bar_relative).getVisibility() == View.GONE);
        return store;
    }

    /** Builds the activity that was started last from the given one. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no " + type.getSimpleName() + " started", intent != null && intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }
}
