package com.selvimex.npaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.selvimex.npaper.config.Config;
import com.selvimex.npaper.data_manager.DataManager;
import com.selvimex.npaper.data_manager.FavoritePages;
import com.selvimex.npaper.file_manager.Unzip;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import newsserver.NewsServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Shared by the screens' tests: the stand-in news server, the app's start, and waiting. */
public class AppHelper {
    public static NewsServer server;

    /** Starts the news server on a free port and points Config at it. */
    public static void startServer() throws Exception {
        resumed.clear();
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

    /**
     * Builds SplashActivity, which sets up the database and the settings, and waits for its timer
     * to ask for the store screen; returns that intent.
     */
    public static Intent splash() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    /** The start, then the store screen once it lists the server's two issues. */
    public static IssueTableActivity openStore() throws Exception {
        final IssueTableActivity store = launch(IssueTableActivity.class, splash());
        waitFor(() -> rows(store.issues_table) == 2);
        return store;
    }

    /** Runs the main looper for ms of clock time, so that animations end. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lays out an issue folder exactly as IssueDetails leaves it: the server's zip, unzipped. */
    public static void download(Context context, String id) throws Exception {
        File dir = new File(context.getExternalFilesDir(""), id);
        dir.mkdirs();
        File zip = new File(dir, id + ".zip");
        try (InputStream in = new URL(Config.host + Config.key + "&method=get.zip&pid=" + id).openStream()) {
            Files.copy(in, zip.toPath());
        }
        new Unzip(zip.getPath(), dir.getPath() + "/").unzip();
        zip.delete();
    }

    /** A saved page as the reader's add button writes it: a row and favoritePages/<page_id>. */
    public static FavoritePages savePage(Context context, String issueId, int pageNum) throws Exception {
        FavoritePages page = new FavoritePages();
        page.issue_id = issueId;
        page.page_id = issueId + pageNum;
        page.page_num = pageNum;
        page.pdfPath = "https://npaper.example/" + issueId + "/page-" + pageNum + ".pdf";
        page.save();
        Files.write(new File(context.getExternalFilesDir(""), "favoritePages/" + page.page_id).toPath(), new byte[]{1});
        return page;
    }

    /** The latest dialog's button, clicked. */
    public static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The connectivity change as Android delivers it: the network state is set, and the broadcast
     * (with extras) goes to the registered receiver with the resumed activity that registered it.
     */
    public static void network(Activity activity, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected);
        boolean registered = false;
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            registered |= w.broadcastReceiver == DataManager.sharedManager().networkReceiver;
        }
        assertTrue("network receiver not registered while " + activity + " is resumed", registered);
        DataManager.sharedManager().networkReceiver.onReceive(activity, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent inside the chooser that the activity started last. */
    public static Intent chosen(Activity from) {
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static final Map<Activity, ActivityController<?>> resumed = new HashMap<>();

    /** Builds, starts and resumes an activity, as Android does for an intent. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        resumed.put(controller.get(), controller);
        return controller.get();
    }

    /** Pauses the given activity and launches the one it started last, as Android does. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no " + type.getSimpleName() + " started", intent != null && intent.getComponent().getClassName().equals(type.getName()));
        ActivityController<?> controller = resumed.remove(from);
        if (controller != null) controller.pause();
        return launch(type, intent);
    }

    public static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }
}
