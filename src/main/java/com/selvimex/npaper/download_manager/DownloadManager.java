/*
 * Fetches publication data from the server's JSON API and turns it into app objects. getIssuesList
 * syncs the issue table for one publication on the calling thread, while getArticleDetails,
 * searchDetails and updateDeviceDetails each start their own background thread. Request URLs are
 * built from DataManager's shared host plus a publication key and a method query, which is first
 * written into the shared api field. Search outcomes go to whichever screens are held in the
 * static context and fragment fields, so callers set those before calling searchDetails; article
 * results go straight to the view that is passed in.
 */
package com.selvimex.npaper.download_manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.selvimex.npaper.SearchActivity;
import com.selvimex.npaper.SearchPageActivity;
import com.selvimex.npaper.config.Config;
import com.selvimex.npaper.data_manager.Article;
import com.selvimex.npaper.data_manager.ArticleSearch;
import com.selvimex.npaper.data_manager.DataManager;
import com.selvimex.npaper.data_manager.Issue;
import com.selvimex.npaper.data_manager.SearchResults;
import com.selvimex.npaper.fragments.SearchFragment;
import com.selvimex.npaper.smallviews.MyArticleView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager {
    /**
     * Query suffix naming the API method; each request method overwrites it just before building
     * its URL, so its value only reflects the latest call.
     */
    public String api;
    /**
     * Screen that receives searchDetails callbacks; only SearchActivity and SearchPageActivity
     * instances are notified, and any other value receives nothing.
     */
    public static Context context;
    /**
     * Extra receiver for search callbacks, notified only when it is a SearchFragment and context
     * is a SearchActivity.
     */
    public static Fragment fragment;
    /**
     * Runs on the caller's thread and blocks on the network. It upserts every issue in the listing
     * for paperKey into the Issue table, then deletes this publication's stored issues that the
     * listing no longer contains, so the table mirrors the server's list.
     */
    public void getIssuesList(final String paperKey) {
        api = "&method=publication.list&output=json&sort-by=date";
        final String url = DataManager.sharedManager().host + paperKey + api;
        try {
            JSONObject jObj = JSONfunctions.getJSONfromURL(url);
            JSONObject jObjects = jObj.getJSONObject("npaper");
            JSONArray array = jObjects.getJSONArray("data");
            ArrayList<String> ids = new ArrayList<String>();
            for(int i = 0; i < array.length(); i++){
                JSONObject e = array.getJSONObject(i);

                String issue_id = e.getString("id");
                // Looks up an existing row by server id so a re-listed issue is updated in place
                // rather than stored twice; a missing id yields a new Issue carrying that id.
                List<Issue> issue_array = new Select().from(Issue.class).where("issue_id = ?", issue_id).execute();

                Issue issue;

                if(issue_array.size() > 0){
                    issue = issue_array.get(0);
                }else{
                    issue = new Issue();
                    issue.issue_id = issue_id;
                }

                issue.name = e.getString("name");
                issue.number_pages = e.getString("pages");
                issue.data_added = e.getString("date-added");
                issue.url = e.getString("npaper-url");
                issue.pub_date = e.getString("pub-date");
                issue.htm_version = e.getString("npaper-html-version");
                issue.thumb = e.getString("thumb");
                issue.bigthumb = e.getString("edit");
                // Tagging the row with paperKey is what limits the cleanup delete below to this
                // publication's rows.
                issue.publication_key = paperKey;
                issue.data_modified = e.getString("date-modified");
                issue.save();

                ids.add(issue_id);
            }

            // remove stored issues of this publication that are no longer in the list
            String placeholders = TextUtils.join(",", Collections.nCopies(ids.size(), "?"));
            // Bind values are the kept ids followed by paperKey, matching the order of the ?
            // marks; e.g. ids [7, 9] give "issue_id NOT IN (?,?) AND publication_key = ?" with
            // args [7, 9, paperKey].
            ArrayList<Object> args = new ArrayList<Object>(ids);
            args.add(paperKey);
            new Delete().from(Issue.class).where("issue_id NOT IN ("+placeholders + ") AND publication_key = ?", args.toArray()).execute();

        }
        catch (Exception e) {
            e.printStackTrace();
            // DataManager.getIssuesList reports the failure
            throw new RuntimeException(e);
        }
    }

    /**
     * Fetches one article on a new thread, using the publication key of DataManager's current
     * issue, which must be set before the call. The built Article goes to target, which must be a
     * MyArticleView, and articleComplete runs on that background thread, not the UI thread.
     */
    public void getArticleDetails(final String article_id, final Object target) {
        api = "&method=article.get&output=json&content-id="+article_id;
        String bURL = DataManager.sharedManager().host + DataManager.sharedManager().currentIssue.publication_key ;
        final String url = bURL + api;

        Thread parsingThread = new Thread() {
            @Override
            public void run() {
                    // The fetch blocks this worker thread; JSON errors are only logged, so in that
                    // case target receives nothing.
                    JSONObject jObj = JSONfunctions.getJSONfromURL(url);
                    try {
                        JSONObject jObjects = jObj.getJSONObject("npaper");
                        JSONObject jobj = jObjects.getJSONObject("data");
                        Article article = new Article(article_id);
                        article.content_html = jobj.getString("content-html");
                        article.title = jobj.getString("title");
                        article.npaper_url = jobj.getString("npaper-url");
                        article.thumb = jobj.getString("thumb");

                        // With a null target the download still happens, but its result is
                        // discarded.
                        if(target != null) {
                            ((MyArticleView) target).articleComplete(article);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }
        };
        // the magic: "start()", not "run()"
        parsingThread.start();

    }



    /**
     * Runs a full-text search over the Config.key publication on a new thread. Results are posted
     * into DataManager, and then the screens held in context and fragment are notified on the UI
     * thread.
     */
    public void searchDetails(final String textString) {
        Thread parsingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The query text is URL-encoded as UTF-8 so spaces and symbols survive in the
                    // query string; e.g. "red car" becomes red+car.
                    api = "&method=search.mobile&q="+URLEncoder.encode(textString, "UTF-8")+"&output=json";
                    String bURL = DataManager.sharedManager().host + Config.key;
                    final String url = bURL + api;

                    URL obj = new URL(url);
                    HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                    // The search parameters travel in the URL query even though the method is
                    // POST; no request body is written.
                    con.setRequestMethod("POST");

                    con.setDoInput(true);
                    con.setDoOutput(true);
                    // getResponseCode sends the request and waits for the status, so everything
                    // below runs only after the server has answered.
                    int responseCode = con.getResponseCode();

                    // Any status other than 200 counts as a failure: the screens get
                    // downloadFailed and the thread returns before reaching the success path.
                    if(responseCode != 200){
                        InputStream is = new BufferedInputStream(con.getErrorStream());

                        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                        StringBuilder sb = new StringBuilder();

                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        is.close();
                        if(context instanceof SearchActivity){
                            ((SearchActivity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((SearchActivity) context).downloadFailed();
                                }
                            });
                        }
                        if(context instanceof SearchActivity){
                            if(fragment != null && fragment instanceof SearchFragment) {
                                ((SearchActivity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((SearchFragment) fragment).downloadFailed();
                                    }
                                });
                            }
                            return;
                        }
                        else if(context instanceof SearchPageActivity){
                            ((SearchPageActivity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((SearchPageActivity) context).downloadFailed();
                                }
                            });
                            return;
                        }
                    }

                    InputStream is = new BufferedInputStream(con.getInputStream());
                    String result = "";

                    // Bytes are decoded as ISO-8859-1, which maps each byte to exactly one char,
                    // before the text is handed to the JSON parser.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();

                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    is.close();

                    //This is The JsonSting Will Parse it
                    result = sb.toString();

                    // Expected shape: npaper.data.results is an array of page hits, each holding
                    // its own nested results array of snippets; a missing key throws and takes the
                    // failure path below.
                    JSONObject rootObject = new JSONObject(result);
                    JSONObject npaper = rootObject.getJSONObject("npaper");
                    JSONObject data = npaper.getJSONObject("data");
                    JSONArray results = data.getJSONArray("results");
                    // Filled here and handed to DataManager on the main thread, so a list that
                    // shows the last results never changes under it.
                    final ArrayList<SearchResults> searchResultsList = new ArrayList<SearchResults>();

                    for(int i = 0; i < results.length(); i++){
                        JSONObject e = results.getJSONObject(i);
                        SearchResults searchResults = new SearchResults();
                        searchResults.page_num = e.getString("page_num");
                        searchResults.issue_id = e.getString("issue_id");
                        searchResults.issue_name = e.getString("issue_name");
                        searchResults.pub_date = e.getString("pub_date");
                        searchResults.edit = e.getString("edit");

                        // Each snippet copies the page number, issue id and edition of its
                        // enclosing page hit, so a snippet can be opened without its parent.
                        JSONArray resultsArr = e.getJSONArray("results");
                        for(int j = 0 ; j < resultsArr.length() ; j++){
                            JSONObject s = resultsArr.getJSONObject(j);
                            ArticleSearch article = new ArticleSearch();
                            article.snippet = s.getString("s");
                            article.page_num = e.getString("page_num");
                            article.issue_id = e.getString("issue_id");
                            article.edit = e.getString("edit");

                            searchResults.snippet.add(article);
                        }

                        searchResultsList.add(searchResults);
                    }

                    //remove dubs
                    final ArrayList<SearchResults> tempItemsArray = new ArrayList<SearchResults>();

                    // Keeps the first hit for each issue, in original order, using isSameItem;
                    // e.g. hits for issues A, B, A give [A (first), B]. The inner scan makes this
                    // quadratic in the number of hits.
                    for (int i = 0; i < searchResultsList.size(); i++) {

                        SearchResults temp = searchResultsList.get(i);

                        boolean containedInFileds = false;

                        for (int j = 0; j < tempItemsArray.size(); j++) {
                            SearchResults organized = tempItemsArray.get(j);
                            //here is where we define when an object is the same
                            if (isSameItem(temp,organized)){
                                containedInFileds = true;
                                break;
                            }
                        }

                        if (!containedInFileds) {
                            tempItemsArray.add(temp);
                        }
                    }

                    // Both lists are handed over on the main looper. The finishDownload calls
                    // below are queued on that same main thread afterwards, so receivers already
                    // see the new lists when they are notified.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            DataManager.sharedManager().searchResultsList = searchResultsList;
                            DataManager.sharedManager().tempSearchResults = tempItemsArray;
                        }
                    });


                    // A SearchActivity is notified first and then its SearchFragment, if one is
                    // held; otherwise a SearchPageActivity is notified on its own.
                    if(context instanceof SearchActivity){
                        ((SearchActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((SearchActivity) context).finishDownload();
                            }
                        });
                    }
                    if(context instanceof SearchActivity){
                        if(fragment != null && fragment instanceof SearchFragment) {
                            ((SearchActivity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((SearchFragment) fragment).finishDownload();
                                }
                            });
                        }
                    }
                    if(context instanceof SearchPageActivity){
                        ((SearchPageActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((SearchPageActivity) context).finishDownload();
                            }
                        });
                    }
                }
                catch (Exception e) {
                    // Any exception here, such as bad JSON or a network error, sends the same
                    // downloadFailed notifications as a non-200 status.
                    e.printStackTrace();
                    if(context instanceof SearchActivity){
                        ((SearchActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((SearchActivity) context).downloadFailed();
                            }
                        });
                    }
                    if(context instanceof SearchActivity){
                        if(fragment != null && fragment instanceof SearchFragment) {
                            ((SearchActivity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((SearchFragment) fragment).downloadFailed();
                                }
                            });
                        }
                        return;
                    }
                    else if(context instanceof SearchPageActivity){
                        ((SearchPageActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((SearchPageActivity) context).downloadFailed();
                            }
                        });
                        return;
                    }
                }
        }
        });
        // the magic: "start()", not "run()"
        parsingThread.start();
    }




    /**
     * Registers this device for push notifications on a background thread by POSTing the stored
     * push token, app name and API key as a form body to Config.pushUrl.
     */
    public void updateDeviceDetails() {
        Thread th = new Thread() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();

                    // An empty string is sent when no token has been stored under push_token.
                    String gPushToken = DataManager.sharedManager().prefManager.getString("push_token", "");

                    // The form body is built by plain concatenation in the order token, appname,
                    // gapi, so the values are sent exactly as stored.
                    String finalUrl = "token="+gPushToken+"&appname="+ Config.notificationApplicationName+"&gapi="+ Config.fcmApiKey+"" ;

                    MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded");
                    RequestBody body = RequestBody.create(mediaType, finalUrl);
                    Request request = new Request.Builder()
                            .url(Config.pushUrl)
                            .post(body)
                            .addHeader("content-type", "application/x-www-form-urlencoded")
                            .addHeader("cache-control", "no-cache")
                            .addHeader("postman-token", "<postman-token>")
                            .build();

                    // The response is closed at once without reading its status or body, and any
                    // failure is dropped by the empty catch.
                    client.newCall(request).execute().close();
                }
                catch (Exception e) {
                }
            }
        };

        th.start();
    }

    /**
     * Two hits count as the same only when their issue_id strings are equal; page numbers and
     * snippets are ignored, which is why the dedup keeps one hit per issue.
     */
    public boolean isSameItem(SearchResults o1, SearchResults o2) {
        boolean isSame = true;

        if(!o1.issue_id.equals(o2.issue_id)){
            isSame = false;
        }

        return isSame;
    }

}
