/*
 * Process-wide singleton that holds the app's shared state (publications, issues, search results,
 * current issue and page) and loads an issue's pages and tappable regions from JSON files under
 * the app's external files directory. Screens register their Context through setIssueTableContext
 * and setIssueContext before calling getIssuesList or prepareDataForCurrentIssue, because both
 * read those fields. getIssuesList does its network fetch on a background thread and reports back
 * to the issue table activity on the UI thread. setTracker must run before trackEvent so the
 * analytics instance exists.
 */
package com.selvimex.npaper.data_manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.selvimex.npaper.IssueTableActivity;
import com.selvimex.npaper.config.Config;
import com.selvimex.npaper.curl.CurlActivity;
import com.selvimex.npaper.download_manager.DownloadManager;
import com.selvimex.npaper.internet_connection.NetworkStateReceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataManager {
    public String host = "";

    public NetworkStateReceiver networkReceiver = new NetworkStateReceiver();
    public boolean hasInternet;
    /**
     * Single shared instance, created lazily on the first sharedManager call.
     */
    private static DataManager dataManager;
    public Context searchContext;
    public ArrayList<File> current_array = new ArrayList<>();
    public ArrayList<Integer> current_array_selected = new ArrayList<>();
    public SharedPreferences prefManager;
    public ArrayList<Video> videosArray;
    public ArrayList<Publication> publications = new ArrayList<>();
    public ArrayList<Issue> issueArrayList = new ArrayList<>();
    public Typeface appFont;
    private FirebaseAnalytics mFirebaseAnalytics;
    public SharedPreferences saveCurrentPagePosition;
    public Page selectedPage = new Page();
    public CurlActivity curlActivity;
    public ArrayList<String> snippetList;
    public SearchHistory selectedHistory = new SearchHistory();
    public ArrayList<SearchResults> searchResultsList = new ArrayList<>();
    public SearchResults searchResult = new SearchResults();
    public ArrayList<String> searchUniqueId = new ArrayList<>();
    public ArrayList<SearchResults> tempSearchResults = new ArrayList<>();
    public ArrayList<ArticleSearch> snippetArray = new ArrayList<>();
    public ArticleSearch currentSnippet = new ArticleSearch();

    public Region currentRegion;
    public Issue currentIssue;

    /**
     * Must be called before trackEvent, which uses the analytics instance set here.
     */
    public void setTracker(Context context){
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void trackView(String name){
    }

    /**
     * Logs a select_content event with category, action and label as bundle parameters.
     */
    public void trackEvent(String category, String action, String label, long value){
        Bundle bundle = new Bundle();
        bundle.putString("object", category);
        bundle.putString("action", action);
        bundle.putString("title", label);
        mFirebaseAnalytics.logEvent("select_content", bundle);
    }

    /**
     * Seeds the publication list with one entry keyed by Config.key, so publications starts
     * non-empty.
     */
    protected DataManager()
    {
        Publication first_publication = new Publication();
        first_publication.groupid = "ASD";
        first_publication.paperkey = Config.key;

        publications.add(first_publication);
    }

    /**
     * Creates the instance on first use and returns the same one on every later call.
     */
    public static DataManager sharedManager()
    {
        if(dataManager == null)
        {
            dataManager = new DataManager();

        }
        return dataManager;
    }

    /**
     * Must be an IssueTableActivity, because getIssuesList casts it to post refresh and failure
     * callbacks, and Issue.isDownloaded reads its external files directory.
     */
    public Context issue_table_context;
    /**
     * Fetches the issue list for paperKey on a new thread, but only when Wi-Fi or mobile data is
     * connected; afterwards it posts refresh() to the issue table on the UI thread, and on an
     * exception it posts downloadFailed() first.
     */
    public void getIssuesList(final String paperKey){
        Thread parsingThread = new Thread()
        {
            public void run()
            {
                // Any exception here, including one from the download, leads to downloadFailed()
                // and then refresh().
                try{
                    ConnectivityManager connManager = (ConnectivityManager) DataManager.this.issue_table_context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                    // With no connection nothing is fetched, but refresh() below still runs.
                    if (mWifi.isConnected()|| mMobile.isConnected()) {
                        DownloadManager dwn = new DownloadManager();
                        dwn.getIssuesList(paperKey);
                    }

                }
                catch (final Exception e){
                    ((Activity) DataManager.this.issue_table_context).runOnUiThread(new Runnable(){
                        public void run(){
                            ((IssueTableActivity) DataManager.this.issue_table_context).downloadFailed();
                        }
                    });
                }
                ((Activity) DataManager.this.issue_table_context).runOnUiThread(new Runnable(){
                    // Reached after success, after no connection, or after a handled failure, so
                    // the table redraws from whatever data is stored.
                    public void run(){
                        ((IssueTableActivity) DataManager.this.issue_table_context).refresh();
                    }
                });
            }
        };
        parsingThread.start();
    }

    public void setIssueTableContext(Context ctx)
    {
        issue_table_context = ctx;
    }

    /**
     * Used by prepareDataForCurrentIssue to locate the issue's directory.
     */
    public Context issue_context;

    public void setIssueContext(Context ctx)
    {
        issue_context = ctx;
    }

    /**
     * Rebuilds currentIssue.pages from publication_list.json, then attaches regions from
     * regions_list.json by matching each page to the key "page-" plus its id. currentIssue and
     * issue_context must be set first.
     */
    public void prepareDataForCurrentIssue()
    {
        // Reset before parsing, so a failed parse leaves only the pages added before the error and
        // none from an earlier issue.
        currentIssue.pages = new ArrayList<>();

        try {
            // For example, issue_id 123 gives <external files dir>/123/publication_list.json.
            String dir_path = issue_context.getExternalFilesDir("") + "/" + currentIssue.issue_id + "/";
            String pages_path = dir_path + "publication_list.json";
            // A missing or unreadable file yields no text, so the JSON parse below fails and the
            // catch ends the method with pages empty.
            String pages_json = fromFile(pages_path);
            JSONObject publication = new JSONObject(pages_json);
            JSONObject npaper = publication.getJSONObject("npaper");
            JSONObject app = npaper.getJSONObject("data");
            JSONArray pages = app.getJSONArray("pages");

            String regions_dir_path = issue_context.getExternalFilesDir("") + "/" + currentIssue.issue_id + "/";
            String regions_path = regions_dir_path + "regions_list.json";
            String regions_json = fromFile(regions_path);

            // Each page entry needs all eleven keys; getString throws on a missing one, which
            // aborts the remaining pages and all region parsing.
            for(int i=0; i<pages.length(); i++)
            {
                JSONObject e = pages.getJSONObject(i);
                Page p = new Page();
                p.page_id = e.getString("id");
                p.image_url = e.getString("image");
                p.page_num = e.getString("page-num");
                p.page_num_string = e.getString("pages-in");
                p.date_modified = e.getString("date-modified");
                p.hd = e.getString("hd");
                p.height = e.getString("height");
                p.width = e.getString("width");
                p.size_p = e.getString("size-p");
                p.page_name = e.getString("page-name");
                p.pdfPath = e.getString("pdf_path");
                p.regions = new ArrayList<>();
                // Persists the page through ActiveAndroid before its regions are filled in further
                // down.
                p.save();
                currentIssue.pages.add(p);

            }

            JSONObject regions_pub = new JSONObject(regions_json);
            JSONObject np = regions_pub.getJSONObject("npaper");
            JSONObject app_np = np.getJSONObject("data");
            // optJSONObject returns null when "pages" is absent or is not an object; regions are
            // then skipped for every page.
            JSONObject regions = app_np.optJSONObject("pages");
            for(int i=0; i<currentIssue.pages.size(); i++)
            {
                Page currp = currentIssue.pages.get(i);
                // For example, page_id 45 looks up the key page-45.
                String key = "page-" + currp.page_id;
                if(regions != null && regions.has(key)) {
                    JSONArray regions_array = regions.optJSONArray(key);
                    for (int rj = 0; rj < regions_array.length(); rj++) {
                        JSONObject e = regions_array.getJSONObject(rj);
                        Region reg = new Region();
                        reg.action_name = e.getString("action-name");
                        reg.action = e.getString("action");
                        reg.id = e.getString("id");
                        // Position and size are read as doubles, and getDouble throws if any is
                        // missing, which stops parsing of the remaining regions.
                        reg.pos_x = e.getDouble("pos-x");
                        reg.pos_y = e.getDouble("pos-y");
                        reg.width = e.getDouble("width");
                        reg.height = e.getDouble("height");
                        // action-data is optional, and each of its four fields is copied only when
                        // present, leaving the others null.
                        JSONObject ac = e.optJSONObject("action-data");
                        if(ac != null)
                        {
                            if(ac.has("page-num"))
                                reg.page_num = ac.getString("page-num");
                            if(ac.has("content-id"))
                            reg.content_id = ac.getString("content-id");
                            if(ac.has("image-id"))
                            reg.image_id = ac.getString("image-id");
                            if(ac.has("url"))
                            reg.url = ac.getString("url");
                        }

                        currp.regions.add(reg);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Failures are swallowed; currentIssue.pages keeps whatever pages and regions were
            // parsed before the error.
            e.printStackTrace();
        }
    }

    /**
     * Reads the file as text and joins its lines without newline characters. On any error it
     * returns what was read so far, which may be nothing.
     */
    public String fromFile(String path)
    {
        StringBuilder myData = new StringBuilder();
        try{
            File myFile = new File(path);
            FileInputStream fIn = new FileInputStream(myFile);
            BufferedReader myReader = new BufferedReader(
                    new InputStreamReader(fIn));

            String line;
            while ((line = myReader.readLine())!= null)
                myData.append(line);

            myReader.close();
            fIn.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return myData.toString();
    }
    /**
     * Static receiver that runs updateDeviceDetails on a new thread whenever it receives a
     * broadcast, keeping the network work off the main thread, where onReceive runs.
     */
    public static BroadcastReceiver updateDevice = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

           new Thread(new Runnable() {

                @Override
                public void run() {
                    DownloadManager dm = new DownloadManager();
                    dm.updateDeviceDetails();
                }
            }).start();

        }
    };

    /**
     * Deletes recursively only when the path exists and is a directory; a plain file or a missing
     * path is left alone.
     */
    public void deleteFiles(String path)
    {
        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            deleteRecursive(file);

        }
    }

    // Renames before deleting so a re-created directory with the same name is not affected
    private void deleteRecursive (File fileOrDirectory) {
        // Children are removed first, because a directory must be empty before its delete
        // succeeds.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        // Appends the current millisecond count to the path, so a directory named 12 becomes 12
        // followed by that number.
        File to = new File(fileOrDirectory.getPath()+System.currentTimeMillis());
        // If the rename fails, the entry is left in place and not deleted.
        if (fileOrDirectory.renameTo(to)) {
            to.delete();
        }

    }

}
